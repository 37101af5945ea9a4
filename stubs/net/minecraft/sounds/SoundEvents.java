// Stand-in for net.minecraft.sounds.SoundEvents: the host type the mod compiles and runs against.
package net.minecraft.sounds;

public class SoundEvents {
}
