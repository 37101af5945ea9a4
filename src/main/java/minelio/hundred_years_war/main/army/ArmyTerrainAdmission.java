/*
 * Answers, for a group id and a set of chunks, whether that terrain already exists, using loaded
 * chunks, chunk-full notifications and an asynchronous scan of saved chunk data. query keeps one
 * Request per group and reuses it while it matches the level, the chunk set and the freshness
 * rules. It also caps unfinished scans at eight per instance. onChunkBecameFull reaches every open
 * instance through the static LIVE set, and close takes the instance out of that set and cancels
 * its scans.
 */
package minelio.hundred_years_war.main.army;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.generation.StructurePositionProbeStrategy;

/** Bounded admission of a reinforcement footprint; it never triggers generation itself. */
public final class ArmyTerrainAdmission implements AutoCloseable {
    /**
     * UNGENERATED is reported only when every chunk is known to be absent from saved data; a
     * partial or unreadable answer is FAILED.
     */
    public enum Result { PENDING, GENERATED, UNGENERATED, FAILED }

    private static final Logger LOGGER = LoggerFactory.getLogger("ArmyTerrainAdmission");
    private static final int MAX_IN_FLIGHT = 8;
    /**
     * A FAILED result is reused for these 200 ticks before a new scan is started.
     */
    private static final long RETRY_TICKS = 20 * 10;
    private static final Set<ArmyTerrainAdmission> LIVE = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Request> requests = new ConcurrentHashMap<>();

    static final class Request {
        final ServerLevel level;
        final Set<ChunkPos> chunks;
        CompletableFuture<Map<Long, Boolean>> scan;
        /**
         * Volatile so that a flag set through onChunkBecameFull on another thread is seen by later
         * polls and queries.
         */
        volatile boolean generated;
        long completedAt = Long.MIN_VALUE;
        Result result = Result.PENDING;

        Request(ServerLevel level, Set<ChunkPos> chunks) { this.level = level; this.chunks = chunks; }

        /**
         * Converts a finished scan into a cached result once and records the tick in completedAt.
         * Any chunk saved as generated gives GENERATED, and every chunk mapped to false gives
         * UNGENERATED. A missing key or a scan exception gives FAILED. Example: a map with a and b
         * false but no entry for c yields FAILED.
         */
        Result poll(long now) {
            if (generated) return Result.GENERATED;
            if (result!=Result.PENDING || scan==null || !scan.isDone()) return result;
            completedAt = now;
            try {
                var saved = scan.join();
                if (chunks.stream().anyMatch(chunk -> Boolean.TRUE.equals(saved.get(chunk.toLong())))) {
                    generated = true;
                    return result = Result.GENERATED;
                }
                return result = chunks.stream().allMatch(chunk -> Boolean.FALSE.equals(saved.get(chunk.toLong())))
                        ? Result.UNGENERATED : Result.FAILED;
            } catch (RuntimeException failure) {
                return result = Result.FAILED;
            }
        }

        /**
         * UNGENERATED is reused only within the tick it was computed, so the next tick rescans.
         * FAILED is kept for RETRY_TICKS: completed at 1000, it is reused through 1199 and dropped
         * at 1200. The now >= completedAt check also drops it if time runs backwards.
         */
        boolean reusable(long now) {
            return result==Result.PENDING || generated
                    || result==Result.UNGENERATED && completedAt==now
                    || result==Result.FAILED && now >= completedAt && now - completedAt < RETRY_TICKS;
        }
    }

    public ArmyTerrainAdmission() { LIVE.add(this); }

    public Result query(UUID group, ServerLevel level, Collection<ChunkPos> footprint, long now) {
        if (level==null || footprint==null || footprint.isEmpty()) return Result.FAILED;
        // Deduplicates the footprint into an immutable set so requests compare by content
        // regardless of order or repeats.
        var chunks = Set.copyOf(new LinkedHashSet<>(footprint));
        var request = requests.get(group);
        if (request!=null && request.level==level && request.chunks.equals(chunks) && request.generated) return Result.GENERATED;
        // A request for another level, another footprint or a stale result is cancelled and
        // replaced.
        if (request!=null && (request.level!=level || !request.chunks.equals(chunks) || !request.reusable(now))) {
            forget(group);
            request = null;
        }
        if (request==null) {
            request = new Request(level, chunks);
            requests.put(group, request);
        }
        // Any currently loaded chunk settles the answer at once without scanning.
        for (var chunk : chunks) if (level.getChunkSource().getChunkNow(chunk.x, chunk.z)!=null) {
            request.generated = true;
            return Result.GENERATED;
        }
        if (request.generated) return Result.GENERATED;
        if (request.scan==null) {
            // Only unfinished scans of this instance count. At the cap the request stays PENDING
            // with no scan, and the scan is started on a later call.
            long inFlight = requests.values().stream()
                    .filter(value -> value.scan!=null && !value.scan.isDone())
                    .count();
            if (inFlight >= MAX_IN_FLIGHT) return Result.PENDING;
            try {
                request.scan = StructurePositionProbeStrategy.scanSavedGeneratedChunks(level, chunks);
            } catch (RuntimeException failure) {
                // A failure while starting the scan is stored as a failed future, so poll reports
                // FAILED and the retry window applies.
                request.scan = CompletableFuture.failedFuture(failure);
            }
        }
        var previous = request.result;
        var result = request.poll(now);
        // Warns only on the transition into FAILED, not on every call during the retry window.
        if (result==Result.FAILED && previous!=Result.FAILED) LOGGER.warn(
                "Army {} is waiting for a readable terrain boundary in {} ({} chunks); retry in {} ticks",
                group, level.dimension().location(), chunks.size(), RETRY_TICKS
        );
        // generated may have been set by onChunkBecameFull during polling, which overrides the
        // scan result.
        return request.generated ? Result.GENERATED : result;
    }

    public static void onChunkBecameFull(ServerLevel level, ChunkPos chunk) {
        for (var admission : LIVE) for (var request : admission.requests.values()) {
            if (request.level==level && request.chunks.contains(chunk)) request.generated = true;
        }
    }

    public void forget(UUID group) {
        var removed = requests.remove(group);
        if (removed!=null && removed.scan!=null && !removed.scan.isDone()) removed.scan.cancel(false);
    }

    @Override
    public void close() {
        LIVE.remove(this);
        for (var group : Set.copyOf(requests.keySet())) forget(group);
    }
}
