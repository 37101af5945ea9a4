/*
 * Keeps a per-level grid that maps chunk keys to the UUIDs of galleys whose hull envelope covers
 * them, so nearby ships can be found without scanning all. Each Entry holds a weak ship reference,
 * the envelope, the last frame and its chunk keys. update must run when a ship moves, and both
 * update and query drop removed or collected ships. revision rises on every add, removal, move or
 * frame change, and all public methods lock the class.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

/** Weak per-level ship grid keyed by chunk. */
public final class NavyIndex {
    /**
     * Weak level keys drop a level's index once the level is no longer referenced.
     */
    private static final Map<Level, Index> LEVELS = new WeakHashMap<>();

    private static final class Entry {
        final WeakReference<AbstractGalleyEntity> ship;
        AABB bounds;
        NavyFrame frame;
        final int minChunkX;
        final int minChunkZ;
        final int maxChunkX;
        final int maxChunkZ;
        /**
         * Every chunk key covered at insertion, so remove can clear exactly those buckets.
         */
        final List<Long> chunks;

        Entry(AbstractGalleyEntity ship, AABB bounds, int minChunkX, int minChunkZ,
              int maxChunkX, int maxChunkZ, List<Long> chunks) {
            this.ship = new WeakReference<>(ship);
            this.bounds = bounds;
            this.frame = ship.getNavyFrame();
            this.minChunkX = minChunkX;
            this.minChunkZ = minChunkZ;
            this.maxChunkX = maxChunkX;
            this.maxChunkZ = maxChunkZ;
            this.chunks = chunks;
        }
    }
    private static final class Index {
        long revision;
        final Map<UUID, Entry> entries = new HashMap<>();
        final Map<Long, Set<UUID>> chunks = new HashMap<>();

        /**
         * Revision rises only when an entry existed, and emptied buckets are dropped so the map
         * holds only occupied chunks.
         */
        void remove(UUID id) {
            Entry entry = entries.remove(id);
            if (entry == null) return;
            revision++;
            for (long key : entry.chunks) {
                Set<UUID> bucket = chunks.get(key);
                if (bucket == null) continue;
                bucket.remove(id);
                if (bucket.isEmpty()) chunks.remove(key);
            }
        }
    }
    private NavyIndex() {}

    public static synchronized long revision(Level level) {
        Index index = LEVELS.get(level);
        return index == null ? 0L : index.revision;
    }

    /**
     * Null for an unknown id, a collected ship or a removed ship.
     */
    public static synchronized AbstractGalleyEntity get(Level level, UUID id) {
        Index index = LEVELS.get(level);
        Entry entry = index == null ? null : index.entries.get(id);
        AbstractGalleyEntity ship = entry == null ? null : entry.ship.get();
        return ship == null || ship.isRemoved() ? null : ship;
    }

    public static synchronized List<AbstractGalleyEntity> loaded(Level level) {
        Index index = LEVELS.get(level);
        if (index == null) return List.of();
        List<AbstractGalleyEntity> result = new ArrayList<>();
        for (Entry entry : index.entries.values()) {
            AbstractGalleyEntity ship = entry.ship.get();
            if (ship != null && !ship.isRemoved()) result.add(ship);
        }
        return result;
    }

    /**
     * x fills the high 32 bits and z is masked into the low 32 so a negative z cannot spread its
     * sign; for example, x=1, z=-1 gives 0x00000001FFFFFFFF.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    public static synchronized void remove(AbstractGalleyEntity ship) {
        Index index = LEVELS.get(ship.level());
        if (index != null) index.remove(ship.getUUID());
    }

    public static synchronized void update(AbstractGalleyEntity ship) {
        Index index = LEVELS.computeIfAbsent(ship.level(), ignored -> new Index());
        // A removed ship is dropped rather than indexed.
        if (ship.isRemoved()) {
            index.remove(ship.getUUID());
            return;
        }
        AABB b = ship.getHullEnvelope();
        Entry previous = index.entries.get(ship.getUUID());
        // Identical bounds with the same instance only refresh the frame; a different instance
        // under the same UUID falls through to a full rebuild.
        if (previous != null && previous.ship.get() == ship
                && previous.bounds.minX == b.minX && previous.bounds.minY == b.minY
                && previous.bounds.minZ == b.minZ && previous.bounds.maxX == b.maxX
                && previous.bounds.maxY == b.maxY && previous.bounds.maxZ == b.maxZ) {
            NavyFrame frame = ship.getNavyFrame();
            if (!frame.equals(previous.frame)) {
                previous.frame = frame;
                index.revision++;
            }
            return;
        }
        index.revision++;
        // Chunk index is floor(coordinate) >> 4; for example, minX -0.5 maps to chunk -1 and maxX
        // 31.9 maps to chunk 1.
        int minChunkX = Mth.floor(b.minX) >> 4;
        int maxChunkX = Mth.floor(b.maxX) >> 4;
        int minChunkZ = Mth.floor(b.minZ) >> 4;
        int maxChunkZ = Mth.floor(b.maxZ) >> 4;
        AABB envelope = new AABB(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        // Same chunk range: bounds and frame are updated in place, keeping the buckets.
        if (previous != null && previous.ship.get() == ship
                && previous.minChunkX == minChunkX && previous.maxChunkX == maxChunkX
                && previous.minChunkZ == minChunkZ && previous.maxChunkZ == maxChunkZ) {
            previous.bounds = envelope;
            previous.frame = ship.getNavyFrame();
            return;
        }
        // Different chunk range: the old buckets are cleared and the ship is re-added to every
        // chunk in the new range.
        index.remove(ship.getUUID());
        List<Long> chunks = new ArrayList<>();
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) chunks.add(key(x, z));
        }
        Entry entry = new Entry(ship, envelope, minChunkX, minChunkZ,
                maxChunkX, maxChunkZ, List.copyOf(chunks));
        index.entries.put(ship.getUUID(), entry);
        for (long key : chunks) index.chunks.computeIfAbsent(key, ignored -> new HashSet<>()).add(ship.getUUID());
    }

    public static synchronized List<AbstractGalleyEntity> query(Level level, AABB box) {
        Index index = LEVELS.get(level);
        if (index == null) return List.of();
        Set<UUID> ids = new HashSet<>();
        int x0 = Mth.floor(box.minX) >> 4, x1 = Mth.floor(box.maxX) >> 4;
        int z0 = Mth.floor(box.minZ) >> 4, z1 = Mth.floor(box.maxZ) >> 4;
        // Boxes covering more than 256 chunks (17×16 = 272 already does) take every entry instead
        // of walking buckets.
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 256L) {
            ids.addAll(index.entries.keySet());
        } else {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    Set<UUID> bucket = index.chunks.get(key(x, z));
                    if (bucket != null) ids.addAll(bucket);
                }
            }
        }
        List<AbstractGalleyEntity> result = new ArrayList<>();
        for (UUID id : ids) {
            Entry entry = index.entries.get(id);
            if (entry == null) continue;
            AbstractGalleyEntity ship = entry.ship.get();
            if (ship != null && !ship.isRemoved()) {
                // Buckets are coarse, so the exact envelope test filters them; stale ids are
                // removed here, which also raises the revision.
                if (entry.bounds.intersects(box)) result.add(ship);
            } else index.remove(id);
        }
        return result;
    }
}
