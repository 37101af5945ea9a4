/*
 * Turns a block count into catch-up seconds by delegating to StructureGenerationRatePolicy, always
 * with the fixed throughput, so callers supply only the total.
 */
package minelio.hundred_years_war.main.generation;

/**
 * Converts a catch-up block count into a build time in seconds at a fixed throughput.
 */
public final class NearbyStructureGenerationBuildTimePolicy {
    /**
     * Fixed throughput in blocks per second used for catch-up.
     */
    static final double DEFAULT_BLOCKS_PER_SECOND = 50_000.0D;

    private NearbyStructureGenerationBuildTimePolicy() {
    }

    public static long calculateCatchUpBuildTimeSeconds(long totalBlocks) {
        return StructureGenerationRatePolicy.calculateBuildTimeSeconds(totalBlocks, DEFAULT_BLOCKS_PER_SECOND);
    }
}
