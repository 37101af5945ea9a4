/*
 * Checks whether a group of combat entities can stand at, and step between, two positions using
 * block collisions, gate frames and chunk loading. clearBody tests that a slightly inset body box
 * is empty. supportedBody adds a ground, water-floor or climbable check on top of that. sweep
 * tests a straight move against every collision box it passes. connects combines these into a
 * rise, cross and descend route that every member must pass. Each check fails, rather than loading
 * anything, when the box is outside build height or the world border, or touches an unloaded
 * chunk.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;

final class MarchStartConnection {
    /**
     * Boxes are shrunk inward by this much so that a body resting exactly on or against a block
     * face does not count as touching it.
     */
    private static final double EPSILON = 1.0E-4;

    private MarchStartConnection() {}

    /**
     * True only when the box is loaded, no gate frame blocks it and no block collision overlaps
     * it. The box is width by height with its feet at position.y, inset by EPSILON on every side;
     * width 0.6 at x 10.5 spans 10.2001 to 10.7999.
     */
    static boolean clearBody(ServerLevel level, BaseCombatEntity actor, Vec3 position,
                             double width, double height) {
        double half = width * 0.5D;
        AABB bounds = new AABB(position.x - half + EPSILON, position.y + EPSILON,
                position.z - half + EPSILON, position.x + half - EPSILON,
                position.y + height - EPSILON, position.z + half - EPSILON);
        return loaded(level, bounds)
                && !GateIndex.frameBlocksPosition(level, bounds)
                && !level.getBlockCollisions(actor, bounds).iterator().hasNext();
    }

    /**
     * A body is supported only if it is clear and then passes one of three checks in turn: solid
     * ground, a nearby water floor, or a climbable feet block.
     */
    static boolean supportedBody(ServerLevel level, BaseCombatEntity actor, Vec3 position,
                                 double width, double height) {
        if (!clearBody(level, actor, position, width, height)) return false;
        double half = width * 0.5D - EPSILON;
        // This thin slab runs from 0.025 below the feet to just above them, so only blocks whose
        // top sits at or barely under position.y count as ground.
        AABB ground = new AABB(position.x - half, position.y - 0.025D, position.z - half,
                position.x + half, position.y + EPSILON, position.z + half);
        if (loaded(level, ground) && level.getBlockCollisions(actor, ground).iterator().hasNext()) return true;
        BlockPos feet = BlockPos.containing(position);
        // A finite water floor within one block of the feet counts only for members whose
        // navigation can float; a non-finite value skips this case.
        double floorY = PathNodeSurfaceHelper.waterFloorLevel(level, feet);
        if (Double.isFinite(floorY) && actor.getNavigation().canFloat()
                && Math.abs(position.y - floorY) <= 1.0D) return true;
        // Otherwise the feet block must be climbable, or a passable ladder entry checked over the
        // body height rounded up.
        return VerticalTraversalHelper.isPathfindingClimbable(level.getBlockState(feet))
                || VerticalTraversalHelper.isPassableLadderEntry(level, feet,
                (int) Math.ceil(height));
    }

    /**
     * The world border is checked only at the two lower corners. Chunks are looked up with
     * getChunkNow, which never loads them, so a missing chunk yields false.
     */
    private static boolean loaded(ServerLevel level, AABB bounds) {
        if (bounds.minY < level.getMinBuildHeight() || bounds.maxY >= level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ))
                || !level.getWorldBorder().isWithinBounds(BlockPos.containing(bounds.maxX, bounds.minY, bounds.maxZ))) {
            return false;
        }
        // The box is widened by one block before chunk coordinates are taken. For example, minX
        // 15.5 gives floor(14.5) >> 4 = 0 and maxX 16.2 gives floor(17.2) >> 4 = 1, so chunks 0
        // and 1 are checked.
        for (int chunkX = Mth.floor(bounds.minX - 1.0D) >> 4;
             chunkX <= Mth.floor(bounds.maxX + 1.0D) >> 4; chunkX++) {
            for (int chunkZ = Mth.floor(bounds.minZ - 1.0D) >> 4;
                 chunkZ <= Mth.floor(bounds.maxZ + 1.0D) >> 4; chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return false;
            }
        }
        return true;
    }

    static boolean connects(ServerLevel level, List<BaseCombatEntity> members,
                            Vec3 from, Vec3 to, double width, double height, double step, int fall) {
        // A move of almost zero length only needs every member to stand supported at from.
        if (from.distanceToSqr(to) < 1.0E-8D) {
            return members.stream().allMatch(member -> supportedBody(level, member, from, width, height));
        }
        // Climbs above step, drops beyond fall, and horizontal moves over 1.5 per axis are refused
        // before any world query. With step 0.6, going from y 64 to y 65 fails because 1 > 0.6001.
        if (to.y - from.y > step + EPSILON || from.y - to.y > fall + EPSILON
                || Math.abs(from.x - to.x) > 1.5D || Math.abs(from.z - to.z) > 1.5D) return false;

        // The route first moves straight up to the higher of the two heights, then across at that
        // height, then straight down. A climb therefore rises before crossing, and a drop crosses
        // before falling.
        double clearance = Math.max(from.y, to.y);
        Vec3 above = new Vec3(from.x, clearance, from.z);
        Vec3 lateral = new Vec3(to.x, clearance, to.z);
        for (BaseCombatEntity member : members) {
            if (!supportedBody(level, member, from, width, height)
                    || !supportedBody(level, member, to, width, height)
                    || !sweep(level, member, from, above, width, height)
                    || !sweep(level, member, above, lateral, width, height)
                    || !sweep(level, member, lateral, to, width, height)) return false;
        }
        return true;
    }

    /**
     * Both ends must be clear. Then every collision box in the region the move covers is tested
     * against the moving body with MarchBodySweep.intersects, and gate frames are tested along the
     * move.
     */
    static boolean sweep(ServerLevel level, BaseCombatEntity actor, Vec3 from, Vec3 to,
                         double width, double height) {
        // A move of almost zero length reduces to a single clearBody test at from.
        if (from.distanceToSqr(to) < 1.0E-8D) return clearBody(level, actor, from, width, height);
        if (!clearBody(level, actor, from, width, height) || !clearBody(level, actor, to, width, height)) return false;
        double half = width * 0.5D - EPSILON;
        // The region is the union of the body boxes at both ends, inset by EPSILON the same way
        // clearBody insets its box.
        AABB region = new AABB(Math.min(from.x, to.x) - half, Math.min(from.y, to.y) + EPSILON,
                Math.min(from.z, to.z) - half, Math.max(from.x, to.x) + half,
                Math.max(from.y, to.y) + height - EPSILON, Math.max(from.z, to.z) + half);
        if (!loaded(level, region)
                || GateIndex.frameBlocksMovement(level, from, to, width * 0.5D, height)) return false;
        for (VoxelShape collision : level.getBlockCollisions(actor, region)) {
            for (AABB box : collision.toAabbs()) {
                if (MarchBodySweep.intersects(from, to, box, width, height)) return false;
            }
        }
        return true;
    }
}
