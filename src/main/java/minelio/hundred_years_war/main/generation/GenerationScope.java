/*
 * Decides whether an action may change world blocks. The level must be the overworld, and the
 * chunk, block or box must be non-null and not touch any plot that SablePlotCompat reports.
 */
package minelio.hundred_years_war.main.generation;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.utils.SablePlotCompat;

/**
 * Shared predicate for actions that may physically modify the minecraft:overworld voxel space.
 * Do not remove the explicit overworld guard; generation must never affect Nether, End, or custom levels.
 */
public final class GenerationScope {
    private GenerationScope() {}

    public static boolean isGenerationDimension(ResourceKey<Level> dimension) {
        // Calling equals on the constant means a null dimension gives false instead of throwing.
        return Level.OVERWORLD.equals(dimension);
    }

    public static boolean isGenerationLevel(Level level) {
        return level != null && isGenerationDimension(level.dimension());
    }

    public static boolean shouldAffectWorldChunk(Level level, ChunkPos chunkPos) {
        // The null check comes after the dimension test, so SablePlotCompat is only asked about
        // non-null positions in an overworld level.
        return isGenerationLevel(level) && chunkPos != null && !SablePlotCompat.isInSablePlot(level, chunkPos);
    }

    public static boolean shouldAffectWorldChunk(Level level, long chunkKey) {
        // The packed long key is turned back into a ChunkPos, so both overloads share the same
        // rules.
        return shouldAffectWorldChunk(level, new ChunkPos(chunkKey));
    }

    public static boolean shouldAffectWorldBlock(Level level, BlockPos blockPos) {
        return isGenerationLevel(level) && blockPos != null && !SablePlotCompat.isInSablePlot(level, blockPos);
    }

    public static boolean shouldAffectWorldBounds(Level level, AABB bounds) {
        return isGenerationLevel(level) && bounds != null && !SablePlotCompat.intersectsSablePlot(level, bounds);
    }
}
