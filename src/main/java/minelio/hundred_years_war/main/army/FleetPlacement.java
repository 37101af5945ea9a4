/*
 * Finds where a stored ship may be put back on the water. A ship's body at a position is its hull
 * box moved there (bounds). The position is accepted when every chunk under that box is loaded,
 * every column under the hull has water at the waterline (the block just below the position), the
 * box above the waterline is free of terrain, and no other ship (apart from one being replaced)
 * overlaps it. find tries water surfaces on square rings around a centre, nearest first, within a
 * bounded number of checks.
 */
package minelio.hundred_years_war.main.army;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;

/** 舰船入水位置查找。 */
final class FleetPlacement {
    /** Ring step of the search, in blocks. */
    private static final int STEP = 2;
    private static final int MAX_CHECKS = 512;
    /** Heights above and below the centre searched for a water surface. */
    private static final int SURFACE_SCAN_UP = 8;
    private static final int SURFACE_SCAN_DOWN = 16;

    private FleetPlacement() {}

    /** True when every chunk the box covers is loaded with its entities. */
    static boolean loaded(ServerLevel level, AABB box) {
        for (int chunkX = Mth.floor(box.minX) >> 4; chunkX <= Mth.floor(box.maxX) >> 4; chunkX++) {
            for (int chunkZ = Mth.floor(box.minZ) >> 4; chunkZ <= Mth.floor(box.maxZ) >> 4; chunkZ++) {
                if (!ArmyChunkTickets.ready(level, new BlockPos(chunkX << 4, Mth.floor(box.minY), chunkZ << 4))) return false;
            }
        }
        return true;
    }

    /** The ship's hull box as it would stand at the position. */
    static AABB bounds(AbstractGalleyEntity ship, Vec3 position) {
        return NavyCollision.hullBounds(ship).move(position.subtract(ship.position()));
    }

    /**
     * Whether the ship fits on the water at the position; replaced is a ship about to leave that
     * spot and does not count as an obstacle.
     */
    static boolean accepts(ServerLevel level, AbstractGalleyEntity ship, Vec3 position, Entity replaced) {
        AABB box = bounds(ship, position);
        if (!loaded(level, box.inflate(1.0D))) return false;
        int waterline = Mth.floor(position.y) - 1;
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX - 1.0E-4); x++) {
            for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ - 1.0E-4); z++) {
                if (!level.getFluidState(new BlockPos(x, waterline, z)).is(FluidTags.WATER)) return false;
            }
        }
        AABB above = new AABB(box.minX, Math.max(box.minY, position.y), box.minZ, box.maxX, box.maxY, box.maxZ);
        for (int x = Mth.floor(above.minX); x <= Mth.floor(above.maxX - 1.0E-4); x++) {
            for (int y = Mth.floor(above.minY); y <= Mth.floor(above.maxY - 1.0E-4); y++) {
                for (int z = Mth.floor(above.minZ); z <= Mth.floor(above.maxZ - 1.0E-4); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return false;
                }
            }
        }
        return level.getEntities(ship, box, other -> other instanceof AbstractGalleyEntity && other != replaced
                && other.isAlive()).isEmpty();
    }

    /**
     * The nearest accepted water position within the radius (Chebyshev, in blocks) that the
     * caller also accepts; null when none is found within the check budget.
     */
    static Vec3 find(ServerLevel level, AbstractGalleyEntity ship, Vec3 center, int radius, Entity replaced,
                     Predicate<Vec3> acceptedSurface) {
        BlockPos origin = BlockPos.containing(center);
        int checks = 0;
        for (int ring = 0; ring <= Math.max(0, radius); ring += STEP) {
            for (int dx = -ring; dx <= ring; dx += STEP) {
                for (int dz = -ring; dz <= ring; dz += STEP) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    if (++checks > MAX_CHECKS) return null;
                    Vec3 candidate = surface(level, origin.getX() + dx, origin.getY(), origin.getZ() + dz);
                    if (candidate == null) continue;
                    if ((acceptedSurface == null || acceptedSurface.test(candidate))
                            && accepts(level, ship, candidate, replaced)) return candidate;
                }
            }
        }
        return null;
    }

    /** Centre of the column's water surface near y: on top of the highest water block with air over it. */
    private static Vec3 surface(ServerLevel level, int x, int y, int z) {
        BlockPos probe = new BlockPos(x, y, z);
        if (!ArmyChunkTickets.ready(level, probe)) return null;
        for (int dy = SURFACE_SCAN_UP; dy >= -SURFACE_SCAN_DOWN; dy--) {
            BlockPos water = new BlockPos(x, y + dy, z);
            if (level.getFluidState(water).is(FluidTags.WATER) && level.getFluidState(water.above()).isEmpty()
                    && level.getBlockState(water.above()).getCollisionShape(level, water.above()).isEmpty()) {
                return new Vec3(x + 0.5D, water.getY() + 1.0D, z + 0.5D);
            }
        }
        return null;
    }
}
