/*
 * Keeps a registry of pavise bounds for each level, keyed by UUID, so nearby shields can be listed
 * for an area. Levels are weak keys, so a level that is no longer referenced drops out with its
 * entries. All methods synchronize on the class, so puts, removals and snapshots never interleave.
 */
package minelio.hundred_years_war.main.entity.entities.pavise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Small per-level scan of pavise collision volumes. */
public final class PaviseObstacleIndex {
    private static final Map<Level, Map<UUID, PaviseBounds>> LEVELS = new WeakHashMap<>();

    private PaviseObstacleIndex() {
    }

    public static synchronized void put(Level level, UUID id, PaviseBounds bounds) {
        // A later put for the same id replaces the earlier bounds.
        LEVELS.computeIfAbsent(level, ignored -> new HashMap<>()).put(id, bounds);
    }

    public static synchronized void remove(Level level, UUID id) {
        Map<UUID, PaviseBounds> entries = LEVELS.get(level);
        if (entries != null) {
            entries.remove(id);
            // An emptied map is dropped, so the level is no longer held through it.
            if (entries.isEmpty()) {
                LEVELS.remove(level);
            }
        }
    }

    public static synchronized List<PaviseBounds> snapshot(Level level, AABB area) {
        Map<UUID, PaviseBounds> entries = LEVELS.get(level);
        if (entries == null) {
            return List.of();
        }
        List<PaviseBounds> result = new ArrayList<>();
        for (PaviseBounds bounds : entries.values()) {
            // This is only a broad-phase test against the enclosing box; callers still need a
            // narrow test such as intersectsBox.
            if (bounds.intersects(area)) {
                result.add(bounds);
            }
        }
        // Returns an unmodifiable copy, so callers can use it after the lock is released.
        return List.copyOf(result);
    }
}
