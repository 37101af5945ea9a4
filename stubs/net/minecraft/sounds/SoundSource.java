// Stand-in for net.minecraft.sounds.SoundSource: the host type the mod compiles and runs against.
package net.minecraft.sounds;

public enum SoundSource {
}
