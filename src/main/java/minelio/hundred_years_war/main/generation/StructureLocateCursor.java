/*
 * Yields the center first, then each square ring out to radius. Ring r has 8r cells, walked as
 * four sides of 2r cells each: the min-z edge with x increasing, the max-x edge with z increasing,
 * the max-z edge with x decreasing, then the min-x edge. Each corner is visited exactly once.
 * After the last ring, next returns null.
 */
package minelio.hundred_years_war.main.generation;

import net.minecraft.world.level.ChunkPos;

/**
 * Iterates a chunk-grid locate window from the center outward without materializing it.
 */
final class StructureLocateCursor {
    private final int centerX;
    private final int centerZ;
    private final int radius;
    private int ring;
    private int edgeIndex;

    StructureLocateCursor(int centerX, int centerZ, int radius) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = Math.max(0, radius);
    }

    ChunkPos next() {
        if (ring > radius) {
            return null;
        }
        if (ring == 0) {
            ring = 1;
            return new ChunkPos(centerX, centerZ);
        }

        int sideLength = ring * 2;
        // For example, on ring 1 the side length is 2, so edgeIndex 3 gives side 1, offset 1,
        // which is (centerX+1, centerZ).
        int side = edgeIndex / sideLength;
        int offset = edgeIndex % sideLength;
        ChunkPos pos = switch (side) {
            case 0 -> new ChunkPos(centerX - ring + offset, centerZ - ring);
            case 1 -> new ChunkPos(centerX + ring, centerZ - ring + offset);
            case 2 -> new ChunkPos(centerX + ring - offset, centerZ + ring);
            default -> new ChunkPos(centerX - ring, centerZ + ring - offset);
        };
        if (++edgeIndex == ring * 8) {
            ring++;
            edgeIndex = 0;
        }
        return pos;
    }
}
