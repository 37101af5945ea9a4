// Stand-in for net.minecraft.world.level.chunk.ChunkSource: the host type the mod compiles and runs against.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
}
