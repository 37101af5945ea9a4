// Stand-in for net.minecraft.world.level.chunk.storage.ChunkScanAccess: the host type the mod compiles and runs against.
package net.minecraft.world.level.chunk.storage;

public interface ChunkScanAccess {
}
