/*
 * Finds the height of the top surface under a square footprint in the client world. The public
 * entry points each set a Y window and pass it to findHeight, which scans every block column the
 * footprint touches and keeps the highest shape top inside the window. The surface variants use
 * visual shapes, with fluid shapes for liquids and an empty collision context. findStandingHeight
 * uses collision shapes with the entity's context. NaN means no surface was found or a chunk is
 * unloaded, and the callers then fall back to a fixed value.
 */
package minelio.hundred_years_war.client.utils;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GroundMarkerSurface {
    /**
     * Added to getTargetOffset's result so the marker sits just above the surface it finds.
     */
    public static final double SURFACE_OFFSET = 0.05;
    /**
     * Pulls the footprint edges inward so a footprint that only touches a neighbouring column does
     * not scan it, and widens the Y window by the same tolerance.
     */
    private static final double EPSILON = 1.0E-5;

    private GroundMarkerSurface() {
    }

    /**
     * Returns the surface height relative to targetPos.getY(), searching the block-centred
     * one-block footprint from one below to two above. Example: target y=64 with a full block
     * there gives top 65, so the result is 1.0 + 0.05 = 1.05. With no surface it assumes 1.0, the
     * top of a full block at the target.
     */
    public static double getTargetOffset(ClientLevel level, BlockPos targetPos) {
        double surfaceY = findSurfaceHeight(
                level,
                targetPos.getX() + 0.5,
                targetPos.getZ() + 0.5,
                0.5,
                targetPos.getY() - 1.0,
                targetPos.getY() + 2.0
        );
        return (Double.isNaN(surfaceY) ? 1.0 : surfaceY - targetPos.getY()) + SURFACE_OFFSET;
    }

    public static double findSurfaceHeight(ClientLevel level, double centerX, double centerZ, double radius, double minY, double maxY) {
        return findHeight(level, centerX, centerZ, radius, minY, maxY, CollisionContext.empty(), true);
    }

    public static double findStandingHeight(ClientLevel level, Entity entity, double centerX, double centerZ, double radius, double minY, double maxY) {
        CollisionContext collisionContext = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        return findHeight(level, centerX, centerZ, radius, minY, maxY, collisionContext, false);
    }

    /**
     * Searches only [fallbackY, fallbackY + 1] and returns fallbackY itself when nothing is found
     * there.
     */
    public static double getPreviewHeight(ClientLevel level, double centerX, double centerZ, double radius, double fallbackY) {
        double surfaceY = findSurfaceHeight(level, centerX, centerZ, radius, fallbackY, fallbackY + 1.0);
        return Double.isNaN(surfaceY) ? fallbackY : surfaceY;
    }

    // Returns the highest shape top within [minY, maxY] overlapping the square footprint, or NaN if none or a chunk is unloaded.
    private static double findHeight(ClientLevel level, double centerX, double centerZ, double radius, double minY, double maxY, CollisionContext collisionContext, boolean useVisualShape) {
        if (level == null) {
            return Double.NaN;
        }

        // With radius 0.5 around x + 0.5, the bounds become x + 0.00001 and x + 0.99999, so only
        // column x is scanned; without the shrink, maxX = x + 1 would also pull in column x + 1.
        double minX = centerX - radius + EPSILON;
        double maxX = centerX + radius - EPSILON;
        double minZ = centerZ - radius + EPSILON;
        double maxZ = centerZ + radius - EPSILON;
        // Starts one block below floor(minY) because a full block there has its top exactly at an
        // integer minY, and a shape taller than one block can reach into the window. Both bounds
        // are clamped to the build height.
        int scanMinY = Math.max(level.getMinBuildHeight(), Mth.floor(minY) - 1);
        int scanMaxY = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(maxY));
        double bestY = Double.NaN;
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

        for (int blockX = Mth.floor(minX); blockX <= Mth.floor(maxX); ++blockX) {
            for (int blockZ = Mth.floor(minZ); blockZ <= Mth.floor(maxZ); ++blockZ) {
                mutablePos.set(blockX, scanMinY, blockZ);
                // One unloaded column makes the whole result NaN rather than a height taken from
                // the loaded columns only.
                if (!level.hasChunkAt(mutablePos)) {
                    return Double.NaN;
                }

                for (int blockY = scanMinY; blockY <= scanMaxY; ++blockY) {
                    mutablePos.set(blockX, blockY, blockZ);
                    BlockState blockState = level.getBlockState(mutablePos);
                    VoxelShape voxelShape = useVisualShape
                            ? blockState.getVisualShape(level, mutablePos, collisionContext)
                            : blockState.getCollisionShape(level, mutablePos, collisionContext);

                    // For liquid blocks, the fluid state's shape is used in place of the visual
                    // shape, so the liquid's surface can count as the height.
                    if (useVisualShape && blockState.getBlock() instanceof LiquidBlock) {
                        voxelShape = blockState.getFluidState().getShape(level, mutablePos);
                    }

                    for (AABB localBox : voxelShape.toAabbs()) {
                        double topY = blockY + localBox.maxY;
                        // Only box tops inside the Y window, widened by EPSILON, are candidates.
                        if (topY < minY - EPSILON || topY > maxY + EPSILON) {
                            continue;
                        }
                        // Strict comparisons: a box that only touches the shrunken footprint edge
                        // does not count.
                        if (blockX + localBox.maxX <= minX
                                || blockX + localBox.minX >= maxX
                                || blockZ + localBox.maxZ <= minZ
                                || blockZ + localBox.minZ >= maxZ) {
                            continue;
                        }
                        if (Double.isNaN(bestY) || topY > bestY) {
                            bestY = topY;
                        }
                    }
                }
            }
        }

        return bestY;
    }
}
