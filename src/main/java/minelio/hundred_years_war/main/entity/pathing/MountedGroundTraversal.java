/*
 * Checks that a mounted combat entity's downward moves keep the combined horse and march body
 * clear of collisions and resting on support at every stage. filter prunes a pathfinder's
 * neighbour array in place, and shortcutClear checks a single direct shortcut. Both call the
 * terrain-reading clearDrop, which gathers collision boxes around the move and hands them to the
 * purely geometric clearDrop. That method walks the path interval by interval as the feet fall
 * onto lower tops. Level moves and climbs always pass here; only descents are tested.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Restricts mounted drop-offs to a path clear for both the rider and the horse.
 */
public final class MountedGroundTraversal {
    /**
     * Height tolerance: a drop of this much or less counts as level.
     */
    private static final double EPSILON = 1.0E-4D;

    private MountedGroundTraversal() {
    }

    /**
     * Finds the horse whether the actor is a horse carrying a BaseCombatEntity or a
     * BaseCombatEntity riding a horse. It returns null otherwise, and the public checks then let
     * everything through.
     */
    private static AbstractHorse mount(Mob actor) {
        if (actor instanceof AbstractHorse horse && horse.getFirstPassenger() instanceof BaseCombatEntity) {
            return horse;
        }
        if (actor instanceof BaseCombatEntity && actor.getVehicle() instanceof AbstractHorse horse) {
            return horse;
        }
        return null;
    }

    public static boolean applies(Mob actor) {
        return mount(actor) != null;
    }

    /**
     * Moves kept nodes to the front of output and returns how many were kept. Rejected non-null
     * nodes go to rejectedNeighbor when one is given, and null entries are dropped without notice.
     * Feet sit at the centre of the width by height footprint, so width 2 at node x 10 gives foot
     * x 11.
     */
    public static int filter(BlockGetter terrain, Mob actor, Node from,
                             Node[] output, int count, int width, int height,
                             boolean opensDoors, ToDoubleFunction<Node> surfaceLevels,
                             PathTerrainDependencies dependencies,
                             Consumer<Node> rejectedNeighbor) {
        AbstractHorse horse = mount(actor);
        if (horse == null) return count;
        // A non-finite surface level makes clearDrop reject every neighbour of this node.
        double fromFloor = surfaceLevels.applyAsDouble(from);
        Vec3 fromFoot = new Vec3(from.x + width * 0.5D, fromFloor, from.z + height * 0.5D);
        int retained = 0;
        for (int index = 0; index < count; ++index) {
            Node to = output[index];
            if (to != null) {
                Vec3 toFoot = new Vec3(to.x + width * 0.5D,
                        surfaceLevels.applyAsDouble(to), to.z + height * 0.5D);
                if (clearDrop(terrain, actor, horse, fromFoot, toFoot, opensDoors, dependencies)) {
                    output[retained++] = to;
                } else if (rejectedNeighbor != null) {
                    rejectedNeighbor.accept(to);
                }
            }
        }
        return retained;
    }

    /**
     * Returns the highest floor level under a rectangular footprint.
     */
    public static double footprintFloor(Node node, int width, int height,
                                        ToDoubleFunction<BlockPos> floorLevel) {
        // Starts at negative infinity, so a footprint of zero width or height returns negative
        // infinity, which clearDrop then rejects.
        double highest = Double.NEGATIVE_INFINITY;
        for (int offsetX = 0; offsetX < width; ++offsetX) {
            for (int offsetZ = 0; offsetZ < height; ++offsetZ) {
                highest = Math.max(highest, floorLevel.applyAsDouble(
                        new BlockPos(node.x + offsetX, node.y, node.z + offsetZ)));
            }
        }
        return highest;
    }

    /**
     * Checks that a mounted shortcut to the target node lies in loaded chunks and
     * has a clear drop, using the formation width instead of the horse's own width.
     */
    public static boolean shortcutClear(Mob actor, Vec3 from, Node to, Vec3 target) {
        AbstractHorse horse = mount(actor);
        if (horse == null) return true;
        // The default width is the horse width plus one, floored; a horse width of 1.4 gives
        // floor(2.4) = 2.
        int width = MarchFollowConstraint.width(actor, Mth.floor(horse.getBbWidth() + 1.0F));
        if (actor.level() instanceof ServerLevel level) {
            // Checks the chunks from one block before the node to width blocks past it. Terrain
            // that is not a ServerLevel skips this check.
            int minX = (to.x - 1) >> 4;
            int maxX = (to.x + width) >> 4;
            int minZ = (to.z - 1) >> 4;
            int maxZ = (to.z + width) >> 4;
            for (int chunkX = minX; chunkX <= maxX; ++chunkX) {
                for (int chunkZ = minZ; chunkZ <= maxZ; ++chunkZ) {
                    if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return false;
                }
            }
        }
        // The foot height comes from the floor of the node footprint, while x and z stay at the
        // exact target.
        double floor = PathNodeSurfaceHelper.getFloorLevel(
                actor.level(), to.asBlockPos(), width);
        Vec3 targetFoot = new Vec3(target.x, floor, target.z);
        NodeEvaluator evaluator = actor.getNavigation().getNodeEvaluator();
        // Doors count as open only when the evaluator can both open and pass them.
        return clearDrop(actor.level(), actor, horse, from,
                targetFoot, evaluator.canOpenDoors() && evaluator.canPassDoors(), null);
    }

    private static boolean clearDrop(BlockGetter terrain, Mob actor, AbstractHorse horse,
                                     Vec3 from, Vec3 to, boolean opensDoors,
                                     PathTerrainDependencies dependencies) {
        // Non-finite heights fail. A level or upward move (a drop of EPSILON or less) passes at
        // once.
        if (!Double.isFinite(from.y) || !Double.isFinite(to.y)) return false;
        if (from.y - to.y <= EPSILON) return true;
        // Drops more than 8 blocks away horizontally (64 squared) or more than 64 blocks deep are
        // refused.
        if (from.subtract(to).horizontalDistanceSqr() > 64.0D || from.y - to.y > 64.0D) return false;

        BlockPos origin = BlockPos.containing(from);
        BlockPos destination = BlockPos.containing(to);
        // Every position read is reported to dependencies, starting with the two end blocks.
        if (dependencies != null) {
            dependencies.observe(origin);
            dependencies.observe(destination);
        }
        double width = horse.getBbWidth();
        double height = horse.getBbHeight();
        MarchTraversalProfile march = MarchFollowConstraint.profile(actor);
        // The body is the larger of the horse and the march profile in each dimension.
        if (march != null) { width = Math.max(width, march.physicalWidth()); height = Math.max(height, march.physicalHeight()); }
        double halfWidth = width * 0.5D;
        // The scanned block range covers the body at both ends plus a one-block margin, from below
        // the destination up to above the rider's head at the origin.
        int minX = Mth.floor(Math.min(from.x, to.x) - halfWidth) - 1;
        int maxX = Mth.floor(Math.max(from.x, to.x) + halfWidth) + 1;
        int minY = Mth.floor(to.y) - 1;
        int maxY = Mth.floor(from.y + height) + 1;
        int minZ = Mth.floor(Math.min(from.z, to.z) - halfWidth) - 1;
        int maxZ = Mth.floor(Math.max(from.z, to.z) + halfWidth) + 1;
        // Any unloaded chunk in the range fails the drop. This is checked only when the terrain is
        // a ServerLevel.
        if (terrain instanceof ServerLevel level) {
            for (int chunkX = minX >> 4; chunkX <= maxX >> 4; ++chunkX) {
                for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; ++chunkZ) {
                    if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return false;
                }
            }
        }
        // If either end block holds fluid, the drop passes without the geometric check.
        if (!terrain.getFluidState(origin).isEmpty() || !terrain.getFluidState(destination).isEmpty()) {
            return true;
        }

        List<AABB> shapes = new ArrayList<>();
        CollisionContext context = CollisionContext.of(horse);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int xi = minX; xi <= maxX; ++xi) {
            for (int zi = minZ; zi <= maxZ; ++zi) {
                for (int yi = minY; yi <= maxY; ++yi) {
                    pos.set(xi, yi, zi);
                    if (dependencies != null) dependencies.observe(pos);
                    BlockState state = terrain.getBlockState(pos);
                    // When doors can be opened, wooden doors add no collision boxes.
                    if (opensDoors && state.is(BlockTags.WOODEN_DOORS)) continue;
                    for (AABB shape : state.getCollisionShape(terrain, pos, context).toAabbs()) {
                        // Collision shapes are relative to their block, so they are moved to world
                        // coordinates.
                        shapes.add(shape.move(xi, yi, zi));
                    }
                }
            }
        }
        return clearDrop(from, to, width, height, shapes);
    }

    /**
     * The body travels in a straight horizontal line from from to to while its feet drop onto the
     * highest top between the current height and to.y. It passes only if the body starts exactly
     * on a top at from.y, every vertical and horizontal leg is clear, and it lands exactly at
     * to.y.
     */
    static boolean clearDrop(Vec3 from, Vec3 to, double width, double height, List<AABB> shapes) {
        if (from.y - to.y <= EPSILON) return true;
        double halfWidth = width * 0.5D;
        // Split the path at every obstacle edge so the support is constant within each interval.
        TreeSet<Double> boundaries = new TreeSet<>();
        // Boundaries are fractions of the path from 0 to 1.
        boundaries.add(0.0D);
        boundaries.add(1.0D);
        for (AABB shape : shapes) {
            // Only shapes whose tops lie within the drop range can bear the body, so only they add
            // cuts.
            if (shape.maxY > from.y + EPSILON || shape.maxY < to.y - EPSILON) continue;
            // A cut falls where the body's edge begins or stops overlapping a shape on that axis,
            // which is the shape grown by half the width.
            addCuts(boundaries, from.x, to.x - from.x, shape.minX - halfWidth, shape.maxX + halfWidth);
            addCuts(boundaries, from.z, to.z - from.z, shape.minZ - halfWidth, shape.maxZ + halfWidth);
        }

        double originSupport = support(from, from.y, to.y, halfWidth, shapes);
        // The origin must rest exactly on a top at from.y; otherwise the drop would start from
        // mid-air.
        if (Math.abs(originSupport - from.y) > EPSILON) return false;
        if (!clearSegment(from, from, width, height, shapes)) return false;

        double previous = 0.0D;
        double currentY = from.y;
        // In each interval the support is sampled at its midpoint. The body then falls straight
        // down at the interval start and moves across at the new height.
        for (double boundary : boundaries.tailSet(0.0D, false)) {
            Vec3 middle = from.lerp(to, (previous + boundary) * 0.5D);
            double supportY = support(middle, currentY, to.y, halfWidth, shapes);
            // No top between the current height and to.y means the body would fall past the
            // destination, so the drop fails.
            if (!Double.isFinite(supportY)) return false;
            Vec3 a = from.lerp(to, previous);
            Vec3 b = from.lerp(to, boundary);
            Vec3 fromFoot = new Vec3(a.x, currentY, a.z);
            Vec3 toFoot = new Vec3(a.x, supportY, a.z);
            Vec3 endFoot = new Vec3(b.x, supportY, b.z);
            if (!clearSegment(fromFoot, toFoot, width, height, shapes)
                    || !clearSegment(toFoot, endFoot, width, height, shapes)) {
                return false;
            }
            // Support is only searched at or below currentY, so the body never climbs during a
            // drop.
            currentY = supportY;
            previous = boundary;
        }
        // After the last interval the feet must come to rest at exactly to.y, and the final
        // vertical leg must be clear.
        double finalSupport = support(to, currentY, to.y, halfWidth, shapes);
        return Double.isFinite(finalSupport)
                && Math.abs(finalSupport - to.y) <= EPSILON
                && clearSegment(new Vec3(to.x, currentY, to.z), to, width, height, shapes);
    }

    private static void addCuts(TreeSet<Double> cuts, double origin, double delta,
                                double minimum, double maximum) {
        if (Math.abs(delta) < 1.0E-10D) return;
        // This solves origin + t * delta = bound for each bound. Going from x 0 to 2 past a block
        // spanning x 1 to 2 with half width 0.5 gives t = 0.25 and t = 1.25, and only 0.25 is
        // kept, since only values strictly between 0 and 1 count.
        double first = (minimum - origin) / delta;
        double second = (maximum - origin) / delta;
        if (first > 0.0D && first < 1.0D) cuts.add(first);
        if (second > 0.0D && second < 1.0D) cuts.add(second);
    }

    /**
     * Returns the highest top within endY to startY, give or take EPSILON, whose horizontal extent
     * strictly overlaps the body footprint at foot, or negative infinity if there is none.
     */
    private static double support(Vec3 foot, double startY, double endY,
                                  double halfWidth, List<AABB> shapes) {
        double highest = Double.NEGATIVE_INFINITY;
        for (AABB shape : shapes) {
            if (shape.maxY <= startY + EPSILON && shape.maxY >= endY - EPSILON
                    && foot.x + halfWidth > shape.minX && foot.x - halfWidth < shape.maxX
                    && foot.z + halfWidth > shape.minZ && foot.z - halfWidth < shape.maxZ) {
                highest = Math.max(highest, shape.maxY);
            }
        }
        return highest;
    }

    /**
     * True when the body moving from from to to hits none of the shapes, as judged by
     * MarchBodySweep.intersects.
     */
    private static boolean clearSegment(Vec3 from, Vec3 to, double width, double height,
                                        List<AABB> shapes) {
        for (AABB shape : shapes) {
            if (MarchBodySweep.intersects(from, to, shape, width, height)) return false;
        }
        return true;
    }
}
