/*
 * Both inputs are raised to at least 1 before dividing, and the quotient is rounded up. For
 * example, 250 blocks at 100 per second gives 3 seconds.
 */
package minelio.hundred_years_war.main.generation;

/**
 * Converts structure block counts into build time.
 */
public final class StructureGenerationRatePolicy {

    private StructureGenerationRatePolicy() {
    }

    public static long calculateBuildTimeSeconds(long totalBlocks,
                                                 double blocksPerSecond) {
        long clampedBlocks = Math.max(1L, totalBlocks);
        double clampedRate = Math.max(1.0D, blocksPerSecond);
        return Math.max(1L, (long) Math.ceil(clampedBlocks / clampedRate));
    }
}
