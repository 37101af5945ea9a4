// Stand-in for net.minecraft.client.resources.sounds.AbstractSoundInstance: the host type the mod compiles and runs against.
package net.minecraft.client.resources.sounds;

public abstract class AbstractSoundInstance implements SoundInstance {
}
