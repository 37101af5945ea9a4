/*
 * Lets a mob on the ground leg of a hybrid path skip ahead to a later node when it stands on shore
 * ground and can walk straight there. `advance` checks that the body is grounded on land and finds
 * its floor, then `forwardIndex` picks candidates within six nodes and 4 blocks of path length,
 * testing the farthest first. Each candidate is verified by `connected`, which samples the
 * straight line for standable heights within the step and drop limits and tests every sampled
 * sweep against gates, pavises, ships and fluids. The path's next node index only moves forward
 * when a later node passes.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBoardingDebug;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseObstacleIndex;

final class NavyShorePathJoin {
    private static final int MAX_FORWARD_NODES = 6;

    /**
     * Returns the current index for paths that are not ground legs or are finished. Returns -1
     * when the body is removed, riding, in another level, in water or lava, or rising faster than
     * 0.1, or when no landing floor is found. Otherwise it returns the chosen index.
     */
    static int advance(Mob mob, Path path, boolean returnable) {
        int cursor = path.getNextNodeIndex();
        if (!(path instanceof NavyHybridPath.GroundLeg) || path.isDone()) {
            return cursor;
        }
        Entity body = DeckTraversal.body(mob);
        if (body.isRemoved() || body.isPassenger()
                || body.level() != mob.level()
                || body.isInWater() || body.isInLava()
                || body.getDeltaMovement().y > 0.1D) return -1;
        Vec3 floor = NavyShore.landingForBody(
                body, body.position(), 0.025D, 0.08D);
        if (floor == null) return -1;
        int next = forwardIndex(
                cursor,
                path.getNodeCount(),
                index -> path.getEntityPosAtNode(body, index),
                floor,
                target -> connected(
                        mob, body, floor, target, returnable)
        );
        if (next > cursor) {
            path.setNextNodeIndex(next);
            NavyBoardingDebug.event(mob, "shore_forward_join",
                    () -> "fromNode=" + cursor + " nextNode=" + next
                            + " floor=" + floor + " target="
                            + path.getEntityPosAtNode(body, next));
        }
        return next;
    }

    static int forwardIndex(
            int cursor,
            int count,
            IntFunction<Vec3> point,
            Vec3 floor,
            Predicate<Vec3> connected
    ) {
        // First pass walks forward, summing horizontal segment lengths until they exceed 4 or six
        // nodes are taken. With nodes 1.5 apart, the sums run 1.5, 3.0, 4.5, so `last` becomes
        // cursor+2.
        double reach = 4.0D;
        double along = 0D;
        int last = cursor;
        for (int i = cursor + 1;
                i < count && i <= cursor + MAX_FORWARD_NODES;
                i++) {
            along += Math.sqrt(point.apply(i)
                    .subtract(point.apply(i - 1))
                    .horizontalDistanceSqr());
            if (!Double.isFinite(along) || along > reach) break;
            last = i;
        }
        // Second pass tries the farthest node first and also requires its straight horizontal
        // distance from the floor to be within 4.
        for (int i = last; i > cursor; i--) {
            Vec3 target = point.apply(i);
            if (target.subtract(floor)
                    .horizontalDistanceSqr()
                    <= reach * reach
                    && connected.test(target)) return i;
        }
        return cursor;
    }

    static boolean connected(
            Mob mob,
            Entity body,
            Vec3 floor,
            Vec3 target,
            boolean returnable
    ) {
        // Drop is capped at 1.25. The query box joins the body boxes at floor and target, padded
        // vertically by the larger of step and drop plus 0.05. An unloaded region or an
        // unsupported target fails at once.
        double width = body.getBbWidth();
        double height = body.getBbHeight();
        double step = DeckTraversal.step(mob);
        double drop = Math.min(1.25D, DeckTraversal.fall(mob, returnable));
        AABB query = NavySurfaceQuery.body(floor, width, height)
                .minmax(NavySurfaceQuery.body(target, width, height))
                .inflate(0D, Math.max(step, drop) + 0.05D, 0D);
        if (!NavyShore.loaded(body.level(), query)
                || !NavyShore.supported(
                body, target, width, height)) {
            return false;
        }
        // Each sweep must also fit inside the query box; otherwise the shapes gathered for that
        // box would not cover it.
        return connection(
                NavyShore.shapes(body, query),
                floor,
                target,
                width,
                height,
                step,
                drop,
                sweep -> contains(query, sweep)
                        && environmentClear(mob, body, sweep)
        );
    }

    static boolean connection(
            List<NavyBounds> blocks,
            Vec3 floor,
            Vec3 target,
            double width,
            double height,
            double step,
            double drop,
            Predicate<AABB> externalClear
    ) {
        // Rejects non-finite or over-4 distances, and requires the floor itself to pass
        // `groundJoin` as a zero-length move.
        double distance = Math.sqrt(
                target.subtract(floor).horizontalDistanceSqr());
        if (!Double.isFinite(distance)
                || distance > 4.0D
                || !DeckTraversal.groundJoin(
                blocks,
                floor,
                floor,
                width,
                height,
                step,
                drop
        )) return false;
        Vec3 previous = floor;
        // Samples at least every 0.15 blocks; a distance of 1.0 gives ceil(6.67) = 7 samples, each
        // about 0.143 apart.
        int samples = Math.max(1,
                (int) Math.ceil(distance / 0.15D));
        for (int i = 1; i <= samples; i++) {
            Vec3 point = floor.lerp(
                    target, i / (double) samples);
            // Takes the highest standing height among all shapes, probed from the previous height
            // with 0.03 extra tolerance. NaN means there is nothing to stand on.
            double y = Double.NaN;
            for (NavyBounds shape : blocks) {
                double candidate =
                        NavySurfaceQuery.standingY(
                                shape,
                                new Vec3(
                                        point.x,
                                        previous.y,
                                        point.z
                                ),
                                width,
                                height,
                                step + 0.03D,
                                drop + 0.03D
                        );
                if (Double.isFinite(candidate)
                        && (!Double.isFinite(y)
                        || candidate > y)) y = candidate;
            }
            // The accepted rise and fall use a 0.02 tolerance, slightly tighter than the 0.03 used
            // when probing.
            if (!Double.isFinite(y)
                    || y - previous.y > step + 0.02D
                    || previous.y - y > drop + 0.02D) {
                return false;
            }
            Vec3 next = new Vec3(point.x, y, point.z);
            if (!DeckTraversal.groundJoin(
                    blocks,
                    previous,
                    next,
                    width,
                    height,
                    step,
                    drop
            )) return false;
            // Each sampled interval's body sweep must also pass the external check.
            AABB sweep = NavySurfaceQuery.body(previous, width, height)
                    .minmax(NavySurfaceQuery.body(next, width, height))
                    .deflate(1.0E-5D)
                    .expandTowards(0D, 2.0E-5D, 0D);
            if (!externalClear.test(sweep)) return false;
            previous = next;
        }
        // The walked line must end within 0.05 of the target's own height.
        return Math.abs(previous.y - target.y) < 0.05D;
    }

    /**
     * Rejects a sweep when its region is unloaded, a gate blocks it, a non-passable pavise touches
     * it, a ship's personnel bounds intersect it, or any fluid overlaps it.
     */
    private static boolean environmentClear(
            Mob mob,
            Entity body,
            AABB sweep
    ) {
        if (!NavyShore.loaded(body.level(), sweep)
                || GateIndex.blocksPosition(
                mob, sweep, false)) return false;
        for (PaviseBounds shield : PaviseObstacleIndex.snapshot(
                body.level(), sweep)) {
            if (!shield.allowsPassage(mob)
                    && shield.intersectsBox(sweep)) return false;
        }
        for (AbstractGalleyEntity ship : NavyIndex.query(
                body.level(), sweep)) {
            if (NavyCollision.personnelBounds(
                    body, ship, sweep).intersects(sweep)) return false;
        }
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(
                        sweep.minX, sweep.minY, sweep.minZ),
                BlockPos.containing(
                        sweep.maxX, sweep.maxY, sweep.maxZ))) {
            FluidState fluid = body.level().getFluidState(pos);
            // The fluid box rises only to the fluid's height, so a partly filled block blocks only
            // up to its surface.
            if (!fluid.isEmpty()
                    && new AABB(
                    pos.getX(), pos.getY(), pos.getZ(),
                    pos.getX() + 1D,
                    pos.getY() + fluid.getHeight(
                            body.level(), pos),
                    pos.getZ() + 1D).intersects(sweep)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Containment is inclusive on every face.
     */
    private static boolean contains(
            AABB outer,
            AABB inner
    ) {
        return inner.minX >= outer.minX
                && inner.maxX <= outer.maxX
                && inner.minY >= outer.minY
                && inner.maxY <= outer.maxY
                && inner.minZ >= outer.minZ
                && inner.maxZ <= outer.maxZ;
    }

    private NavyShorePathJoin() {}
}
