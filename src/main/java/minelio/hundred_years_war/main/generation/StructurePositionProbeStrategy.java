/*
 * Tells which chunks already exist as fully generated terrain. A chunk loaded on the server counts
 * as generated; any other chunk is looked up in the level's region files through the chunk scanner,
 * off the server thread, and counts as generated when its saved status is full. Natural generation
 * uses the answer to leave terrain that players may already have seen untouched, and armies use it
 * to decide where they can land.
 */
package minelio.hundred_years_war.main.generation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectToTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Saved-chunk eligibility scans. */
public final class StructurePositionProbeStrategy {
    private StructurePositionProbeStrategy() {
    }

    /**
     * Completes with one entry per distinct chunk key, true when that chunk exists fully
     * generated. A failed disk read fails the whole future, so callers can tell scan errors from
     * negative answers.
     */
    public static CompletableFuture<Map<Long, Boolean>> scanSavedGeneratedChunks(ServerLevel level,
                                                                                Collection<ChunkPos> chunks) {
        Map<Long, Boolean> result = new LinkedHashMap<>();
        if (level == null || chunks == null || chunks.isEmpty()) {
            return CompletableFuture.completedFuture(result);
        }
        boolean serverThread = level.getServer().isSameThread();
        Map<Long, CollectToTag> scans = new LinkedHashMap<>();
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (ChunkPos chunk : chunks) {
            if (chunk == null) continue;
            long key = chunk.toLong();
            if (result.containsKey(key) || scans.containsKey(key)) continue;
            // Loaded chunks can only be asked about on the server thread.
            if (serverThread && level.getChunkSource().getChunkNow(chunk.x, chunk.z) != null) {
                result.put(key, true);
                continue;
            }
            result.put(key, false);
            CollectToTag collector = new CollectToTag();
            scans.put(key, collector);
            futures.add(level.getChunkSource().chunkScanner().scanChunk(chunk, collector));
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(ignored -> {
            for (Map.Entry<Long, CollectToTag> scan : scans.entrySet()) {
                Tag tag = scan.getValue().getResult();
                result.put(scan.getKey(), tag instanceof CompoundTag compound && isFullStatus(compound));
            }
            return result;
        });
    }

    /** Saved chunks carry their generation status as "minecraft:full" (or "full" in older saves). */
    private static boolean isFullStatus(CompoundTag tag) {
        String status = tag.getString("Status");
        return "minecraft:full".equals(status) || "full".equals(status);
    }
}
