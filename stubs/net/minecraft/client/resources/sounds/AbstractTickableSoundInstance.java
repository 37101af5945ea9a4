// Stand-in for net.minecraft.client.resources.sounds.AbstractTickableSoundInstance: the host type the mod compiles and runs against.
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
}
