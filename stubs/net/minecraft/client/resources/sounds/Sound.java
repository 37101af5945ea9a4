// Stand-in for net.minecraft.client.resources.sounds.Sound: the host type the mod compiles and runs against.
package net.minecraft.client.resources.sounds;

public class Sound {
}
