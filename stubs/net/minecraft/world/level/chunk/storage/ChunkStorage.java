// Stand-in for net.minecraft.world.level.chunk.storage.ChunkStorage: the host type the mod compiles and runs against.
package net.minecraft.world.level.chunk.storage;

public class ChunkStorage {
}
