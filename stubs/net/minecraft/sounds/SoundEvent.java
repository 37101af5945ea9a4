// Stand-in for net.minecraft.sounds.SoundEvent: the host type the mod compiles and runs against.
package net.minecraft.sounds;

public class SoundEvent {
}
