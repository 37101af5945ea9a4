// Stand-in for net.minecraft.client.sounds.SoundManager: the host type the mod compiles and runs against.
package net.minecraft.client.sounds;

public class SoundManager {
}
