/*
 * Decides where a marching body can stand. surfacePosition snaps a centre to a nearby supporting
 * collision top within small step limits, standableAtSurface and standable check a path node and
 * its gate clearance, and fits tests whether a body at a given centre is supported, inside the
 * world border, in loaded chunks and free of collisions. Terrain support comes from
 * GroupPathingManager and MarchStartConnection, and each check returns on its first failure.
 * Positions in unloaded chunks are left unchanged by surfacePosition and rejected by fits.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;

final class MarchClearance {
    private MarchClearance() {
    }

    static Vec3 surfacePosition(ServerLevel level, BaseCombatEntity entity, Vec3 center,
                                double footprint, double bodyHeight) {
        // Default step limits are 1/16 block up and down.
        return surfacePosition(level, entity, center, footprint, bodyHeight, 0.0625D, 0.0625D);
    }

    static Vec3 surfacePosition(ServerLevel level, BaseCombatEntity entity, Vec3 center,
                                double footprint, double bodyHeight,
                                double stepUp, double stepDown) {
        if (MarchStartConnection.supportedBody(level, entity, center, footprint, bodyHeight)) {
            return center;
        }
        // The probe is shrunk by a tiny margin so blocks that only touch the footprint's edge are
        // not collected.
        double half = footprint * 0.5D - 0.0001D;
        AABB probe = new AABB(center.x - half, center.y - stepDown - 0.0001D, center.z - half,
                center.x + half, center.y + stepUp + 0.0001D, center.z + half);
        // Any unloaded chunk within one block of the probe leaves the centre unchanged, so the
        // collision query below only covers loaded chunks.
        for (int x = Mth.floor(probe.minX - 1.0D) >> 4; x <= Mth.floor(probe.maxX + 1.0D) >> 4; x++) {
            for (int z = Mth.floor(probe.minZ - 1.0D) >> 4; z <= Mth.floor(probe.maxZ + 1.0D) >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return center;
                }
            }
        }
        // Orders candidate heights by distance from center.y, lower height first on ties, and
        // drops duplicates; with center.y 64.5 and step 0.0625, tops at 64.4375 and 64.5625 are
        // tried lower first.
        Set<Double> surfaces = new TreeSet<>(Comparator.comparingDouble(
                (Double y) -> Math.abs(y.doubleValue() - center.y)).thenComparingDouble(Double::doubleValue));
        for (VoxelShape shape : level.getBlockCollisions(entity, probe)) {
            for (AABB raw : shape.toAabbs()) {
                // Boxes that only touch the probe horizontally are skipped.
                if (raw.maxX <= probe.minX || raw.minX >= probe.maxX ||
                        raw.maxZ <= probe.minZ || raw.minZ >= probe.maxZ) {
                    continue;
                }
                if (raw.maxY >= center.y - stepDown - 0.0001D &&
                        raw.maxY <= center.y + stepUp + 0.0001D) {
                    surfaces.add(raw.maxY);
                }
            }
        }
        for (double surface : surfaces) {
            Vec3 candidate = new Vec3(center.x, surface, center.z);
            if (MarchStartConnection.supportedBody(level, entity, candidate, footprint, bodyHeight)) {
                return candidate;
            }
        }
        // If no candidate supports the body, the centre is returned as given.
        return center;
    }

    static boolean standableAtSurface(ServerLevel level, BaseCombatEntity entity, Vec3 surface,
                                      int clearanceWidth, int clearanceHeight) {
        BlockPos anchor = MarchPathSearch.anchor(surface, clearanceWidth);
        // Tries the anchor node and the one above it, accepting the first whose floor level
        // matches the surface within 0.0001.
        for (int upper = 0; upper <= 1; upper++) {
            BlockPos node = anchor.above(upper);
            if (!standable(level, entity, node, clearanceWidth, clearanceHeight)) {
                continue;
            }
            if (Math.abs(PathNodeSurfaceHelper.getFloorLevel(level, node, clearanceWidth) - surface.y) < 0.0001D) {
                return true;
            }
        }
        return false;
    }

    static boolean standable(ServerLevel level, BaseCombatEntity entity, BlockPos node,
                             int clearanceWidth, int clearanceHeight) {
        if (!GroupPathingManager.isLoadedTerrainStandable(level, entity, node, clearanceWidth, clearanceHeight)) {
            return false;
        }
        Entity bounds = entity.getCollisionSizeTarget();
        if (bounds == null) {
            bounds = entity;
        }
        // A clearance wider or taller than the entity's own resolved clearance is used as the body
        // size; otherwise the bounding box of the collision-size target, or of the entity itself,
        // is used.
        double width = clearanceWidth > GroupPathingManager.resolveClearanceWidth(entity) ?
                (double) clearanceWidth : bounds.getBbWidth();
        double height = clearanceHeight > GroupPathingManager.resolveClearanceHeight(entity) ?
                (double) clearanceHeight : bounds.getBbHeight();
        double floor = PathNodeSurfaceHelper.getFloorLevel(level, node, clearanceWidth);
        double centerX = node.getX() + clearanceWidth * 0.5D;
        double centerZ = node.getZ() + clearanceWidth * 0.5D;
        // The body sits on the node's floor level and is centred on the node's clearance square.
        AABB body = new AABB(centerX - width * 0.5D, floor, centerZ - width * 0.5D,
                centerX + width * 0.5D, floor + height, centerZ + width * 0.5D);
        return !GateIndex.frameBlocksPosition(level, body);
    }

    static boolean fits(ServerLevel level, BaseCombatEntity entity, Vec3 center,
                        int clearanceWidth, int clearanceHeight, double footprint, double bodyHeight) {
        BlockPos anchor = MarchPathSearch.anchor(center, clearanceWidth);
        // A body that MarchStartConnection already accepts passes without further checks.
        if (MarchStartConnection.supportedBody(level, entity, center, footprint, bodyHeight)) {
            return true;
        }
        if (!supported(level, entity, anchor, clearanceWidth, clearanceHeight, center.y)) {
            return false;
        }
        double half = footprint * 0.5D;
        // The box starts 0.05 above the feet so the floor it rests on does not count as a
        // collision.
        AABB body = new AABB(center.x - half, center.y + 0.05D, center.z - half,
                center.x + half, center.y + bodyHeight, center.z + half);
        // Only the two horizontal corners are tested against the world border.
        if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(body.minX, center.y, body.minZ)) ||
                !level.getWorldBorder().isWithinBounds(BlockPos.containing(body.maxX, center.y, body.maxZ))) {
            return false;
        }
        for (int x = Mth.floor(body.minX) >> 4; x <= Mth.floor(body.maxX) >> 4; x++) {
            for (int z = Mth.floor(body.minZ) >> 4; z <= Mth.floor(body.maxZ) >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        // Every block column touched by the footprint must be supported on its own at width 1, so
        // a wide body cannot overhang a gap; the margin leaves out columns touched only at an
        // edge.
        for (int x = Mth.floor(body.minX + 0.0001D); x <= Mth.floor(body.maxX - 0.0001D); x++) {
            for (int z = Mth.floor(body.minZ + 0.0001D); z <= Mth.floor(body.maxZ - 0.0001D); z++) {
                if (!supported(level, entity, BlockPos.containing(x, center.y, z),
                        1, clearanceHeight, center.y)) {
                    return false;
                }
            }
        }
        // Finally, a gate frame or any block collision inside the body rejects the position.
        return !GateIndex.frameBlocksPosition(level, body) &&
                !level.getBlockCollisions(entity, body).iterator().hasNext();
    }

    private static boolean supported(ServerLevel level, BaseCombatEntity entity, BlockPos anchor,
                                     int width, int height, double y) {
        // At a fractional height the node above is also tried; y 64.5 checks the anchor and then
        // the node one block up.
        return GroupPathingManager.isLoadedTerrainStandable(level, entity, anchor, width, height) ||
                Math.abs(y - Math.rint(y)) > 0.0001D &&
                GroupPathingManager.isLoadedTerrainStandable(level, entity, anchor.above(), width, height);
    }
}
