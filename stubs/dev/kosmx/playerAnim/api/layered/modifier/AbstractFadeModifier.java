// Stand-in for dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier: the host type the mod compiles and runs against.
package dev.kosmx.playerAnim.api.layered.modifier;

public abstract class AbstractFadeModifier extends AbstractModifier {
}
