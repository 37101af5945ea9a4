/*
 * Answers which structure a grid cell holds for one level, caching each answer so repeated
 * discovery passes over the same cells do not redraw them. The draws themselves come from
 * StructureLocationGenerator, which is deterministic, so a cached answer always equals a fresh
 * one; a new resolver is built whenever the template index changes. The cache is bounded and
 * thread-safe because locate workers share the resolver.
 */
package minelio.hundred_years_war.main.generation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/** Caching front of StructureLocationGenerator. */
public class StructurePositionResolver {
    private static final int MAX_CACHED_CELLS = 16384;

    private final StructureLocationGenerator generator;
    private final Map<Long, Optional<StructurePosition>> cache = Collections.synchronizedMap(
            new LinkedHashMap<>(256, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, Optional<StructurePosition>> eldest) {
                    return size() > MAX_CACHED_CELLS;
                }
            });

    public StructurePositionResolver(ServerLevel level) {
        this.generator = new StructureLocationGenerator(level);
    }

    /** The structure of the cell, or null when the cell stays empty. */
    public StructurePosition getStructureAt(int gridX, int gridZ) {
        long key = ((long) gridX << 32) | (gridZ & 0xFFFFFFFFL);
        Optional<StructurePosition> cached = cache.get(key);
        if (cached == null) {
            cached = Optional.ofNullable(generator.getStructureAt(gridX, gridZ));
            cache.put(key, cached);
        }
        return cached.orElse(null);
    }

    public boolean mayHaveStructureAt(int gridX, int gridZ) {
        return generator.mayHaveStructureAt(gridX, gridZ);
    }
}
