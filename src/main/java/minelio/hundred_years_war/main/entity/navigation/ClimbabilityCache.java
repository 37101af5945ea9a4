/*
 * Memoises whether block positions are climbable for pathfinding, keyed by packed position and
 * valid for one block source and one tick. begin must be called before at or below, because
 * lookups read from the source it stores; a different source or tick empties the cache.
 */
package minelio.hundred_years_war.main.entity.navigation;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

final class ClimbabilityCache {
    private static final int LIMIT = 16_384;
    private final Long2ByteOpenHashMap values = new Long2ByteOpenHashMap();
    private BlockGetter source;
    private Consumer<BlockPos> readObserver;

    /** Registers a callback that is notified of every position read through this cache. */
    void observeReads(Consumer<BlockPos> observer) {
        readObserver = observer;
    }
    private long tick = Long.MIN_VALUE;

    ClimbabilityCache() {
        // -1 marks an absent key, distinct from a cached 0 (not climbable) or 1 (climbable).
        values.defaultReturnValue((byte)-1);
    }

    void begin(BlockGetter source, long tick) {
        if (this.source == source && this.tick == tick) return;
        values.clear();
        this.source = source;
        this.tick = tick;
    }

    boolean at(BlockPos pos) {
        if (readObserver != null) readObserver.accept(pos);
        long key = pos.asLong();
        byte cached = values.get(key);
        if (cached != -1) return cached != 0;
        boolean result = VerticalTraversalHelper.isPathfindingClimbable(source.getBlockState(pos));
        // At 16,384 entries the whole map is emptied rather than evicting single entries.
        if (values.size() >= LIMIT) values.clear();
        values.put(key, (byte)(result ? 1 : 0));
        return result;
    }

    boolean below(BlockPos pos, int distance) {
        int minY = source.getMinBuildHeight();
        // A distance below 1 still checks one block down, and the scan stops at the minimum build
        // height.
        for (int drop = 1; drop <= Math.max(1, distance); drop++) {
            BlockPos candidate = pos.below(drop);
            if (candidate.getY() < minY) break;
            if (at(candidate)) return true;
        }
        return false;
    }

    void clear() {
        values.clear();
        source = null;
        tick = Long.MIN_VALUE;
    }
}
