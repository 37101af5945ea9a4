// Stand-in for net.minecraft.world.level.chunk.status.ChunkStatus: the host type the mod compiles and runs against.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
