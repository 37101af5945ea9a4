/*
 * Answers whether a body can stand on world blocks next to a ship. The public entry points first
 * require every chunk under the query to be loaded and the query to lie inside the world border;
 * package-private overloads over a CollisionGetter then do the geometry. landing scans one block
 * column for the collision-box top closest to a proposed point that passes supported. supported
 * combines wadingMedium, a block-overlap test and four corner probes through hasSolidSupport,
 * while standingTarget and hasFloorBelow test an existing bounding box. No state is shared; every
 * method is static and reads the world afresh.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** World-anchored queries for ground and shallow water next to a ship's shore bridge. */
public final class NavyShore {
    // Deepest water a standing body may wade in, measured from its feet.
    private static final double MAX_WADING_DEPTH = 1.0;

    private NavyShore() {}

    /**
     * Chunk indices are floor(coordinate) >> 4, so each covers 16 blocks; e.g. minX -1 and maxX 17
     * give chunks -1 to 1, three columns along X. The loop returns false at the first chunk that
     * is missing.
     */
    public static boolean loaded(Level level, AABB query) {
        for (int chunkX = Mth.floor(query.minX) >> 4; chunkX <= Mth.floor(query.maxX) >> 4; chunkX++) {
            for (int chunkZ = Mth.floor(query.minZ) >> 4; chunkZ <= Mth.floor(query.maxZ) >> 4; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) return false;
            }
        }
        // Space outside the world border counts as not loaded.
        return level.getWorldBorder().isWithinBounds(query);
    }

    /**
     * Block collision boxes inside the query, each converted to an axis-aligned
     * ship part volume.
     */
    public static List<NavyBounds> shapes(Entity source, AABB query) {
        // An unloaded or out-of-border query yields an empty list, so callers see no block
        // obstacles there rather than a null.
        if (!loaded(source.level(), query)) return List.of();
        List<NavyBounds> result = new java.util.ArrayList<>();
        for (VoxelShape shape : source.level().getBlockCollisions(source, query)) {
            for (AABB box : shape.toAabbs()) {
                // Each box becomes one part with half its size as half extents and world X, Y and
                // Z as axes; a full block at the origin gives centre (0.5, 0.5, 0.5) and half
                // extents 0.5.
                result.add(NavyBounds.ofParts(List.of(new ShipPart(
                        box.getCenter(), new Vec3(box.getXsize(), box.getYsize(), box.getZsize()).scale(0.5),
                        new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)))));
            }
        }
        return result;
    }

    /// Nearest supported floor within `drop` below and `rise` above `next`.
    @Nullable public static Vec3 landing(Entity source, Vec3 next, double rise, double drop) {
        // Uses a fixed default body size of 0.9 by 1.95 instead of the source's own.
        return landing(source, next, rise, drop, .9, 1.95);
    }

    /// Nearest supported floor at a proposed point for the source's own body size.
    @Nullable public static Vec3 landingForBody(Entity source, Vec3 next, double rise, double drop) {
        // Same as landing, but the body size comes from the entity's own bounding box.
        return landing(source, next, rise, drop, source.getBbWidth(), source.getBbHeight());
    }

    @Nullable private static Vec3 landing(Entity source, Vec3 next, double rise, double drop,
            double fallbackWidth, double fallbackHeight) {
        Level level = source.level();
        // The passed sizes become the body size unchanged; nothing replaces them.
        double sourceWidth = fallbackWidth, sourceHeight = fallbackHeight;
        // The loaded region is a body box of at least width 1 and height 2 at next, grown up and
        // down by the larger of rise and drop plus one block, so the column scan and the support
        // probes stay inside it.
        AABB body = NavySurfaceQuery.body(next, Math.max(1, sourceWidth), Math.max(2, sourceHeight))
                .inflate(0, Math.max(rise, drop) + 1, 0);
        if (!loaded(level, body)) return null;
        return landing(level, source, next, rise, drop, sourceWidth, sourceHeight);
    }

    /// Support selection for a column of blocks under `next`, independent of
    /// chunk loading.
    @Nullable static Vec3 landing(CollisionGetter level, @Nullable Entity source, Vec3 next,
            double rise, double drop, double sourceWidth, double sourceHeight) {
        // Picks the supported block top closest to next.y, skipping liquid blocks.
        Vec3 floor = null;
        double distance = Double.POSITIVE_INFINITY;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The scan starts one block below next.y - drop so a block whose top sits exactly on the
        // lower limit is still read; e.g. next.y 64.0 and drop 1 start at y 62, whose top is 63.
        for (int y = Mth.floor(next.y - drop) - 1; y <= Mth.floor(next.y + rise); y++) {
            // Only the single block column containing next's X and Z is examined, not the whole
            // footprint.
            pos.set(Mth.floor(next.x), y, Mth.floor(next.z));
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof LiquidBlock) continue;
            // Without a source entity the empty collision context is used.
            for (AABB part : state.getCollisionShape(level, pos, source == null ? CollisionContext.empty()
                    : CollisionContext.of(source)).toAabbs()) {
                part = part.move(pos);
                // A box counts only if next's X and Z lie inside it, edges included, and its top
                // lies between next.y - drop and next.y + rise.
                if (next.x < part.minX || next.x > part.maxX
                        || next.z < part.minZ || next.z > part.maxZ
                        || part.maxY < next.y - drop || part.maxY > next.y + rise) continue;
                Vec3 candidate = new Vec3(next.x, part.maxY, next.z);
                // The strict comparison keeps the earlier, lower candidate on a tie; e.g. next.y
                // 64.3 with tops at 64.0 and 65.0 gives distances 0.3 and 0.7, so 64.0 wins.
                if (supported(level, source, candidate, sourceWidth, sourceHeight)
                        && Math.abs(candidate.y - next.y) < distance) {
                    floor = candidate;
                    distance = Math.abs(candidate.y - next.y);
                }
            }
        }
        // Null when no box top in range passes supported.
        return floor;
    }

    /// Whether a solid block top lies under the body's footprint, between `drop`
    /// below and `rise` above its feet. Fails when the area isn't loaded.
    static boolean hasFloorBelow(Entity source, double rise, double drop) {
        AABB current = source.getBoundingBox();
        // The loaded region is the current box grown vertically by the larger of rise and drop.
        if (!loaded(source.level(), current.inflate(0, Math.max(rise, drop), 0))) return false;
        return hasFloorBelow(source.level(), source, current, rise, drop);
    }

    private static boolean hasFloorBelow(CollisionGetter level, @Nullable Entity source,
            AABB current, double rise, double drop) {
        // The box is shrunk by 1.0e-5 on each side so blocks merely touching the body's sides
        // don't count, and spans from drop below the feet to rise above them.
        AABB support = new AABB(current.minX + 1.0e-5, current.minY - drop, current.minZ + 1.0e-5,
                current.maxX - 1.0e-5, current.minY + rise, current.maxZ - 1.0e-5);
        return hasSolidSupport(level, source, support, true);
    }

    /// Whether a non-liquid block collides with the footprint. When
    /// `splitTallSurfaces` is set, only collision boxes whose top lies inside the
    /// footprint count.
    private static boolean hasSolidSupport(CollisionGetter level, @Nullable Entity source,
            AABB footprint, boolean splitTallSurfaces) {
        BlockCollisions<Boolean> blocks = new BlockCollisions<>(level, source, footprint, false,
                (pos, shape) -> {
                    // Liquid blocks never count as support.
                    if (level.getBlockState(pos).getBlock() instanceof LiquidBlock) return false;
                    if (!splitTallSurfaces) return true;
                    for (AABB part : shape.toAabbs()) {
                        // With splitTallSurfaces, a box counts only if its top lies within the
                        // footprint's height range and it overlaps horizontally; a wall whose top
                        // rises past footprint.maxY is not a floor.
                        if (part.maxY >= footprint.minY && part.maxY <= footprint.maxY
                                && part.maxX > footprint.minX && part.minX < footprint.maxX
                                && part.maxZ > footprint.minZ && part.minZ < footprint.maxZ) return true;
                    }
                    return false;
                });
        while (blocks.hasNext()) if (blocks.next()) return true;
        // No qualifying block shape was found in the footprint.
        return false;
    }

    /// Whether a body of the given size can stand at `point`. Fails when the
    /// area isn't loaded.
    public static boolean supported(Entity source, Vec3 point, double width, double height) {
        // The body is raised by 0.0002 so a floor exactly at point.y is not read as a collision.
        Vec3 lift = point.add(0, .0002, 0);
        AABB footprint = NavySurfaceQuery.body(lift, width, height);
        // The 0.15 vertical margin covers the corner probes that reach slightly below the feet.
        return loaded(source.level(), footprint.inflate(0, .15, 0))
                && supported(source.level(), source, point, width, height);
    }

    /// The body may only overlap shallow water, must not collide with blocks,
    /// and needs solid ground under each corner of its footprint.
    static boolean supported(CollisionGetter level, @Nullable Entity source,
            Vec3 point, double width, double height) {
        // The lifted box is used for block collisions, while the fluid check below uses the box at
        // the exact feet.
        Vec3 lift = point.add(0, .0002, 0);
        AABB footprint = NavySurfaceQuery.body(lift, width, height);
        AABB medium = NavySurfaceQuery.body(point, width, height);
        // Fluids are tested first; the block-collision test runs only when the water is shallow
        // enough.
        if (wadingMedium(level, medium, MAX_WADING_DEPTH)
                && !level.getBlockCollisions(source, footprint.deflate(1.0e-5)).iterator().hasNext()) {
            // Each of the four corners needs solid ground just below it.
            double inset = width * .45;
            // Probes sit at plus or minus 0.45 of the width; e.g. width 0.6 gives offsets of 0.27,
            // just inside the 0.3 half-width edges.
            for (int x : new int[]{-1, 1}) for (int z : new int[]{-1, 1}) {
                Vec3 sole = point.add(x * inset, 0, z * inset);
                // Each probe is a thin box 0.04 wide and 0.08 tall set 0.06 below the corner; with
                // splitTallSurfaces off, any non-liquid collision there counts.
                AABB contact = NavySurfaceQuery.body(sole.add(0, -.06, 0), .04, .08);
                if (!hasSolidSupport(level, source, contact, false)) return false;
            }
            return true;
        }
        // Deep or non-water fluid, or a block overlapping the body, rules the point out.
        return false;
    }

    public static boolean standingTarget(Entity source) {
        // The current box is checked unchanged, with a 0.15 vertical margin for the loaded test.
        AABB current = source.getBoundingBox();
        return loaded(source.level(), current.inflate(0, .15, 0))
                && standingTarget(source.level(), source, current, source.getEyeHeight());
    }

    /// Whether the body stands on solid ground, is free of block collisions and
    /// overlaps at most water that stays below its eyes.
    static boolean standingTarget(CollisionGetter level, @Nullable Entity source,
            AABB current, double eyeHeight) {
        // A block top must lie between 0.08 below and 0.025 above the feet.
        if (!hasFloorBelow(level, source, current, .025, .08)) return false;
        // Allowed water depth is eye height minus 0.05, kept between 0 and MAX_WADING_DEPTH; e.g.
        // eye height 1.62 gives 1.0 and 0.5 gives 0.45.
        return !level.getBlockCollisions(source, current.move(0, .0002, 0).deflate(1.0e-5)).iterator().hasNext()
                && wadingMedium(level, current, Math.min(MAX_WADING_DEPTH, Math.max(0, eyeHeight - .05)));
    }

    /// Only water reaching no more than `maxDepth` above the footprint's bottom
    /// may overlap it; any other fluid rising above the bottom blocks.
    static boolean wadingMedium(BlockGetter level, AABB footprint, double maxDepth) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Cells run from floor(min + 1.0e-5) to floor(max - 1.0e-5), so a boundary exactly on a
        // block edge skips the neighbouring cell; e.g. minY 64.0 and maxY 66.0 scan y 64 and 65.
        for (int x = Mth.floor(footprint.minX + 1.0e-5); x <= Mth.floor(footprint.maxX - 1.0e-5); x++)
            for (int z = Mth.floor(footprint.minZ + 1.0e-5); z <= Mth.floor(footprint.maxZ - 1.0e-5); z++)
                for (int y = Mth.floor(footprint.minY + 1.0e-5); y <= Mth.floor(footprint.maxY - 1.0e-5); y++) {
            pos.set(x, y, z);
            FluidState fluid = level.getFluidState(pos);
            if (fluid.isEmpty()) continue;
            // The fluid surface is the cell's y plus the fluid height in that cell.
            double surface = y + fluid.getHeight(level, pos);
            // Fluid that ends at or below the footprint's bottom doesn't touch the body.
            if (surface <= footprint.minY + 1.0e-5) continue;
            boolean water = fluid.getType().isSame(Fluids.WATER) || fluid.is(FluidTags.WATER);
            // With minY 64.0 and maxDepth 1.0, water whose surface is 64.9 passes, but a full
            // water block at y 65, surface 66, fails.
            if (!water || surface > footprint.minY + maxDepth + 1.0e-5) return false;
        }
        return true;
    }
}
