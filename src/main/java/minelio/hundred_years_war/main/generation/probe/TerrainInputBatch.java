/*
 * Decides how many targets from an ordered list fit in one batch, where each target needs every
 * chunk within a radius, and which chunks the batch must newly fetch.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

final class TerrainInputBatch {
    /**
     * targets counts the accepted leading targets, and missing lists their new chunks in discovery
     * order.
     */
    record Plan(int targets, Set<Long> missing) {}

    // Takes targets in order while the chunks around them, plus those already inspected, stay within the limit.
    static Plan plan(List<Long> targets, Set<Long> inspected, int radius, int limit) {
        // Copied so that the caller's set stays unchanged. Inspected chunks count toward the limit
        // but never enter missing.
        Set<Long> retained = new HashSet<>(inspected);
        Set<Long> missing = new LinkedHashSet<>();
        int count = 0;
        for (long target : targets) {
            Set<Long> addition = new LinkedHashSet<>();
            int cx = ChunkPos.getX(target), cz = ChunkPos.getZ(target);
            boolean fits = true;
            // Long arithmetic lets edge coordinates be detected. For example, cx at
            // Integer.MAX_VALUE with radius 1 reaches MAX+1 and throws.
            for (long z = (long) cz - radius; z <= (long) cz + radius && fits; ++z)
                for (long x = (long) cx - radius; x <= (long) cx + radius; ++x) {
                    if (x < Integer.MIN_VALUE || x > Integer.MAX_VALUE
                            || z < Integer.MIN_VALUE || z > Integer.MAX_VALUE)
                        throw new IllegalArgumentException("Terrain dependency coordinates overflow");
                    long input = ChunkPos.asLong((int) x, (int) z);
                    if (!retained.contains(input)) addition.add(input);
                    // An overflowing target is dropped whole, and later targets are not tried even
                    // if they would fit.
                    if (retained.size() + addition.size() > limit) { fits = false; break; }
                }
            if (!fits) break;
            retained.addAll(addition);
            missing.addAll(addition);
            ++count;
        }
        return new Plan(count, Collections.unmodifiableSet(missing));
    }
}
