// Stand-in for dev.kosmx.playerAnim.api.layered.ModifierLayer: the host type the mod compiles and runs against.
package dev.kosmx.playerAnim.api.layered;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
}
