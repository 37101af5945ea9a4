// Stand-in for dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier: the host type the mod compiles and runs against.
package dev.kosmx.playerAnim.api.layered.modifier;

public class AdjustmentModifier extends AbstractModifier {
}
