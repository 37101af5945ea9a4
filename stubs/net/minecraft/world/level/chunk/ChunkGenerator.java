// Stand-in for net.minecraft.world.level.chunk.ChunkGenerator: the host type the mod compiles and runs against.
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {
}
