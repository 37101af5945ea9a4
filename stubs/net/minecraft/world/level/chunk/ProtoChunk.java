// Stand-in for net.minecraft.world.level.chunk.ProtoChunk: the host type the mod compiles and runs against.
package net.minecraft.world.level.chunk;

public class ProtoChunk extends ChunkAccess {
}
