// Stand-in for dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier: the host type the mod compiles and runs against.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.layered.IAnimation;

public abstract class AbstractModifier implements IAnimation {
}
