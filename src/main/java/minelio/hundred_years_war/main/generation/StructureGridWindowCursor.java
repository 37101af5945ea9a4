/*
 * Walks the square centerX±radius by centerZ±radius with z changing fastest. Bounds are computed
 * in long and clamped to the int range, so the casts in next never wrap. A negative radius yields
 * only the center.
 */
package minelio.hundred_years_war.main.generation;

import net.minecraft.world.level.ChunkPos;

/**
 * Iterates a clamped grid window in x-major order without materializing its positions.
 */
final class StructureGridWindowCursor {
    private final long minZ;
    private final long maxX;
    private final long maxZ;
    private long x;
    private long z;

    StructureGridWindowCursor(int centerX, int centerZ, int radius) {
        long extent = Math.max(0, radius);
        x = Math.max(Integer.MIN_VALUE, centerX - extent);
        minZ = Math.max(Integer.MIN_VALUE, centerZ - extent);
        z = minZ;
        maxX = Math.min(Integer.MAX_VALUE, centerX + extent);
        maxZ = Math.min(Integer.MAX_VALUE, centerZ + extent);
    }

    ChunkPos next() {
        // Once x passes maxX the walk is finished, and every later call also returns null.
        if (x > maxX) {
            return null;
        }
        ChunkPos result = new ChunkPos((int) x, (int) z);
        if (++z > maxZ) {
            z = minZ;
            x++;
        }
        return result;
    }
}
