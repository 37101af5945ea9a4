/*
 * Memoizes clearance, support and floor results for each server world, keyed by kind, packed
 * position and footprint size, with the caller supplying the computation. read decides whether the
 * cache may be used at all, and WorldCache stores results in an access-ordered map capped at
 * LIMIT. invalidate bumps a revision, so older entries are treated as misses without being
 * removed. A key is stored as cacheable only when its surrounding volume lies in loaded chunks and
 * holds only vanilla blocks without block entities or dynamic shapes. Otherwise the key is
 * remembered as uncacheable and recomputed on every call.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * Per-world cache of pathing terrain queries. Entries belong to a revision and
 * are ignored once the world's cache has been invalidated.
 */
final class SharedPathTerrainCache {
    /**
     * Past this size, the least recently accessed entry is evicted.
     */
    private static final int LIMIT = 32_768;

    enum Kind { CLEARANCE, SUPPORT, FLOOR }

    /**
     * Floor keys always use a 1x1 footprint, and support keys always use height 1.
     */
    record Key(Kind kind, long position, int width, int height) { }

    /**
     * The value is null for uncacheable entries, which only record that the key must be
     * recomputed.
     */
    private record Entry(long revision, boolean cacheable, Object value) { }

    /**
     * Weak keys let a level that is no longer referenced be collected together with its cache.
     */
    private static final Map<ServerLevel, WorldCache> WORLDS = new WeakHashMap<>();

    private SharedPathTerrainCache() { }

    static boolean clearance(ServerLevel level, BlockPos position, int width, int height,
                             BooleanSupplier compute) {
        return (Boolean) read(level,
            new Key(Kind.CLEARANCE, position.asLong(), width, height), compute::getAsBoolean);
    }

    static boolean support(ServerLevel level, BlockPos position, int width,
                           BooleanSupplier compute) {
        return (Boolean) read(level,
            new Key(Kind.SUPPORT, position.asLong(), width, 1), compute::getAsBoolean);
    }

    static double floor(ServerLevel level, BlockPos position, DoubleSupplier compute) {
        return (Double) read(level,
            new Key(Kind.FLOOR, position.asLong(), 1, 1), compute::getAsDouble);
    }

    private static Object read(ServerLevel level, Key key, Supplier<?> compute) {
        // Only the server thread uses the cache; other threads and oversized keys compute directly.
        if (!level.getServer().isSameThread()
                || key.width() < 1 || key.width() > 8
                || key.height() < 1 || key.height() > 16) return compute.get();
        WorldCache cache = WORLDS.computeIfAbsent(level, ignored -> new WorldCache());
        // The eligibility scan runs only on a miss, not on every read.
        Object value = cache.get(key, () -> stableLoadedTerrain(level, key), compute);
        // While debug is enabled, the counters are logged at most once every 200 game ticks per
        // world.
        if (MarchSearchDebug.isEnabled(level) && level.getGameTime() >= cache.nextReport) {
            cache.nextReport = level.getGameTime() + 200L;
            HywLogger.LOGGER.info(
                "SharedPathTerrain | dimension={} entries={} hits={} misses={} bypasses={} invalidations={}",
                level.dimension().location(), cache.entries.size(), cache.hits, cache.misses,
                cache.bypasses, cache.invalidations);
        }
        return value;
    }

    /** Whether the volume lies in loaded chunks and contains only plain vanilla blocks. */
    static boolean stableDeploymentVolume(ServerLevel level, BlockPos position,
                                          int width, int height) {
        if (width < 1 || width > 8 || height < 1 || height > 16) return false;
        return stableLoadedTerrain(level, new Key(Kind.CLEARANCE, position.asLong(), width, height));
    }

    private static boolean stableLoadedTerrain(ServerLevel level, Key key) {
        // The scan covers a one-block ring around the footprint. For example, width 2 at x 10
        // spans x 9 to 12, and the height range runs from one below position to height plus one
        // above it.
        BlockPos position = BlockPos.of(key.position());
        int minX = position.getX() - 1;
        int maxX = position.getX() + key.width();
        int minZ = position.getZ() - 1;
        int maxZ = position.getZ() + key.width();
        // Chunk coordinates come from shifting block coordinates by 4. getChunkNow does not load
        // chunks, so a missing chunk makes the key uncacheable.
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return false;
            }
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = position.getY() - 1;
                     y <= position.getY() + key.height() + 1; y++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    Block block = state.getBlock();
                    // Block entities, dynamic shapes and non-vanilla blocks make the area uncacheable.
                    if (state.hasBlockEntity() || block.hasDynamicShape()
                            || !"minecraft".equals(
                                BuiltInRegistries.BLOCK
                                    .getKey(block).getNamespace())) return false;
                }
            }
        }
        return true;
    }

    static void invalidate(ServerLevel level) {
        WorldCache cache = WORLDS.get(level);
        if (cache != null) cache.invalidate();
    }

    static void clearAll() {
        WORLDS.clear();
    }

    static final class WorldCache {
        private final Map<Key, Entry> entries =
            new LinkedHashMap<>(256, 0.75F, true);
        private long revision;
        private long hits;
        private long misses;
        private long bypasses;
        private long invalidations;
        private long nextReport;

        Object get(Key key, BooleanSupplier eligible, Supplier<?> compute) {
            Entry cached = entries.get(key);
            // Entries from an older revision fall through to the miss path and are overwritten.
            if (cached != null && cached.revision() == revision) {
                if (cached.cacheable()) {
                    hits++;
                    return cached.value();
                }
                // Keys already known to be uncacheable skip the eligibility scan and just
                // recompute.
                bypasses++;
                return compute.get();
            }

            misses++;
            // Nothing is stored if the cache was invalidated while computing.
            long startRevision = revision;
            // Eligibility is judged before computing, so the stored flag reflects the terrain seen
            // at lookup time.
            boolean cacheable = eligible.getAsBoolean();
            Object value = compute.get();
            if (!cacheable) bypasses++;
            if (revision != startRevision) return value;
            entries.put(key, new Entry(startRevision, cacheable,
                cacheable ? value : null));
            // For example, when a put raises the size to 32,769, the eldest entry is removed.
            if (entries.size() > LIMIT) {
                entries.remove(entries.keySet().iterator().next());
            }
            return value;
        }

        void invalidate() {
            // Entries are not cleared here; they become stale and are replaced on their next
            // access or evicted over time.
            revision++;
            invalidations++;
        }
    }
}
