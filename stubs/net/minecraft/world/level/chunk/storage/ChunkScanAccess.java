// Stand-in for net.minecraft.world.level.chunk.storage.ChunkScanAccess: reads saved chunk NBT through a visitor (nothing is saved here, so scans find nothing).
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

public interface ChunkScanAccess {
    CompletableFuture<Void> scanChunk(ChunkPos pos, StreamTagVisitor visitor);
}
