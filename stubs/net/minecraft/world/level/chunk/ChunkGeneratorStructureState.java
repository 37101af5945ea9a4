// Stand-in for net.minecraft.world.level.chunk.ChunkGeneratorStructureState: the host type the mod compiles and runs against.
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}
