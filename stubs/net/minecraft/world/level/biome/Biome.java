// Stand-in for net.minecraft.world.level.biome.Biome: the host type the mod compiles and runs against.
package net.minecraft.world.level.biome;

public class Biome {
}
