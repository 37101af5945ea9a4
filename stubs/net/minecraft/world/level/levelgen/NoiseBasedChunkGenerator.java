// Stand-in for net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: the host type the mod compiles and runs against.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
}
