/*
 * Reports whether a chunk, block or box lies in the plot region of a Sable sub-level container,
 * reaching those types only through reflection. getPlotBounds first checks a per-thread cache of
 * the last Level seen. Otherwise it calls sable$getPlotContainer on the level and turns the
 * container's log sizes and origin into a half-open chunk rectangle. Reflected Method handles are
 * resolved on first use and kept in static fields. Any reflective failure sets unavailable, after
 * which no container is looked up again and uncached levels answer false.
 */
package minelio.hundred_years_war.main.utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class SablePlotCompat {
    /**
     * The class is loaded without initialization via this class's loader; if it is absent, the
     * exception marks the integration unavailable.
     */
    private static final String HOLDER_CLASS =
            "dev.ryanhcode.sable.mixinterface.plot.SubLevelContainerHolder";
    /**
     * Kept per thread so the single-entry cache needs no locking; each thread remembers only its
     * own last level.
     */
    private static final ThreadLocal<LevelCache> LEVEL_CACHE =
            ThreadLocal.withInitial(LevelCache::new);

    private static Class<?> holderClass;
    private static Method getPlotContainerMethod;
    private static Method getLogPlotSizeMethod;
    private static Method getLogSideLengthMethod;
    private static Method getOriginMethod;
    private static Method getOriginXMethod;
    private static Method getOriginYMethod;
    /**
     * Once set it is never cleared, so a failure disables plot lookups for the rest of the run.
     */
    private static volatile boolean unavailable;

    private SablePlotCompat() {
    }

    public static boolean isInSablePlot(Level level, ChunkPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        PlotBounds plot = getPlotBounds(level);
        return plot != null && plot.contains(pos.x, pos.z);
    }

    public static boolean isInSablePlot(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        PlotBounds plot = getPlotBounds(level);
        // >> 4 turns block coordinates into chunk coordinates and floors negatives: block -1 is
        // chunk -1.
        return plot != null && plot.contains(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static boolean intersectsSablePlot(Level level, AABB bounds) {
        if (level == null || bounds == null) {
            return false;
        }

        PlotBounds plot = getPlotBounds(level);
        if (plot == null) {
            return false;
        }

        int minChunkX = Mth.floor(bounds.minX) >> 4;
        int minChunkZ = Mth.floor(bounds.minZ) >> 4;
        // The tiny offset makes a box ending exactly on a chunk edge, such as maxX = 16.0, count
        // only chunk 0 and not chunk 1.
        int maxChunkX = Mth.floor(bounds.maxX - 1.0E-7D) >> 4;
        int maxChunkZ = Mth.floor(bounds.maxZ - 1.0E-7D) >> 4;
        return plot.intersects(minChunkX, minChunkZ, maxChunkX, maxChunkZ);
    }

    private static PlotBounds getPlotBounds(Level level) {
        LevelCache cache = LEVEL_CACHE.get();
        // Compares the level by identity. A null result is cached too, so a level without a plot
        // is not queried again until the thread sees another level.
        if (cache.matches(level)) {
            return cache.plotBounds;
        }

        Object plotContainer = getPlotContainer(level);
        PlotBounds plot = plotContainer == null ? null : readPlotBounds(plotContainer);
        cache.update(level, plot);
        return plot;
    }

    private static PlotBounds readPlotBounds(Object plotContainer) {
        try {
            Method plotMethod = getLogPlotSizeMethod;
            Method sideMethod = getLogSideLengthMethod;
            Method originMethod = getOriginMethod;
            if (plotMethod == null || sideMethod == null || originMethod == null) {
                Class<?> plotClass = plotContainer.getClass();
                plotMethod = plotClass.getMethod("getLogPlotSize");
                sideMethod = plotClass.getMethod("getLogSideLength");
                originMethod = plotClass.getMethod("getOrigin");
                getLogPlotSizeMethod = plotMethod;
                getLogSideLengthMethod = sideMethod;
                getOriginMethod = originMethod;
            }
            int plotSize = ((Number) plotMethod.invoke(plotContainer)).intValue();
            int sideLength = ((Number) sideMethod.invoke(plotContainer)).intValue();
            Object origin = originMethod.invoke(plotContainer);
            // Exponents are capped at 30, so plotSize + sideLength is at most 60 and the long
            // shifts below stay in range. Out-of-range values go to the catch and mark the
            // integration unavailable.
            if (origin == null || plotSize < 0 || plotSize > 30 || sideLength < 0 || sideLength > 30) {
                throw new IllegalStateException("Invalid Sable plot bounds");
            }

            Method originXMethod = getOriginXMethod;
            Method originYMethod = getOriginYMethod;
            if (originXMethod == null || originYMethod == null) {
                Class<?> originClass = origin.getClass();
                originXMethod = originClass.getMethod("x");
                originYMethod = originClass.getMethod("y");
                getOriginXMethod = originXMethod;
                getOriginYMethod = originYMethod;
            }
            int originX = ((Number) originXMethod.invoke(origin)).intValue();
            int originY = ((Number) originYMethod.invoke(origin)).intValue();
            // Example: plotSize 2, sideLength 3 and origin (1, -1) give X in [4, 36) and Z in [-4,
            // 28), 32 chunks per side; the origin's y() is used as the Z axis.
            long minChunkX = (long) originX << plotSize;
            long minChunkZ = (long) originY << plotSize;
            long sideChunks = 1L << (plotSize + sideLength);
            return new PlotBounds(minChunkX, minChunkX + sideChunks, minChunkZ, minChunkZ + sideChunks);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            unavailable = true;
            return null;
        }
    }

    private static Object getPlotContainer(Level level) {
        if (unavailable || level == null) {
            return null;
        }

        try {
            Class<?> holder = holderClass;
            Method getter = getPlotContainerMethod;
            if (holder == null || getter == null) {
                holder = Class.forName(HOLDER_CLASS, false, SablePlotCompat.class.getClassLoader());
                getter = holder.getMethod("sable$getPlotContainer");
                holderClass = holder;
                getPlotContainerMethod = getter;
            }
            // A level that does not implement the holder type simply has no plot, and this is not
            // treated as a failure.
            if (!holder.isInstance(level)) {
                return null;
            }
            return getter.invoke(level);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            unavailable = true;
            return null;
        }
    }

    private record PlotBounds(long minChunkX, long maxChunkX, long minChunkZ, long maxChunkZ) {
        /**
         * Half-open: the min bounds are inclusive and the max bounds exclusive.
         */
        private boolean contains(int chunkX, int chunkZ) {
            return chunkX >= minChunkX && chunkX < maxChunkX
                    && chunkZ >= minChunkZ && chunkZ < maxChunkZ;
        }

        /**
         * The box max is inclusive while the plot max is exclusive, matching how
         * intersectsSablePlot derives the last chunk.
         */
        private boolean intersects(int minX, int minZ, int maxX, int maxZ) {
            return maxX >= minChunkX && minX < maxChunkX
                    && maxZ >= minChunkZ && minZ < maxChunkZ;
        }
    }

    private static final class LevelCache {
        /**
         * A weak reference, so the cache does not keep a level alive; once that level is
         * collected, get() is null and no live level matches.
         */
        private WeakReference<Level> level = new WeakReference<>(null);
        private PlotBounds plotBounds;

        private boolean matches(Level candidate) {
            return level.get() == candidate;
        }

        private void update(Level nextLevel, PlotBounds nextPlotBounds) {
            level = new WeakReference<>(nextLevel);
            plotBounds = nextPlotBounds;
        }
    }
}
