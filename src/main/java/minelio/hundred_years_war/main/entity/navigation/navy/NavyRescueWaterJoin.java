/*
 * Decides whether a swimming body can reach a nearby target by walking a straight line in sample
 * points about 0.15 apart. At each sample it picks a standing height and checks that the body is
 * held up by water or block ground. It also sweeps every body that moves with it between
 * consecutive points. Hard failures return false. A null result means only that the local pathing
 * budget refused the work. Block shapes and ship bounds are gathered once for a query box that
 * bounds all later sweeps.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipPart;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseEntity;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseObstacleIndex;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.navigation.WaterTraversalHelper;
import minelio.hundred_years_war.main.entity.pathing.PathingBudget;

/** Short swimmer rendezvous over water or ground. Liquid is accepted as support,
 * not as walkable ground; discovery visits bounded samples and also proves the
 * swept body path against blocks, gates, pavises, ships and entities. */
final class NavyRescueWaterJoin {
    /**
     * Shrinks boxes so that faces which only touch are not counted as overlap.
     */
    private static final double EPS = 1.0e-5;
    /**
     * Compared as a square: from 4 blocks away, the line is cut into ceil(4/0.15) = 27 samples.
     */
    private static final double MAX_DISTANCE = 4.0;
    private static final double SAMPLE_DISTANCE = 0.15;
    private NavyRescueWaterJoin() {}

    /**
     * Rejects bodies that are not swimming, are dead or removed, ride something, or are in another
     * level.
     */
    static Boolean connected(Mob mob, Entity body, Vec3 target) {
        if (!(body instanceof LivingEntity)
                || !WaterTraversalHelper.isUnitSwimmer(((LivingEntity)body))
                || !body.isInWater() || body.isInLava() || body.isRemoved()
                || !body.isAlive() || body.level() != mob.level()
                || body.isPassenger() || !finite(target)) return false;
        Vec3 from = body.position();
        if (!finite(from) || from.distanceToSqr(target) > MAX_DISTANCE * MAX_DISTANCE) return false;
        double width = body.getBbWidth(), height = body.getBbHeight();
        double step = DeckTraversal.step(mob);
        // Drop is capped at 1.25 whatever the mob's fall allowance.
        double drop = Math.min(1.25, DeckTraversal.fall(mob, false));
        if (width <= 0.0 || height <= 0.0 || step < 0 || drop < 0
                || !Double.isFinite(width + height + step + drop)) return false;
        // The bodies that move with the body, at both ends. Groups of more than eight, or groups
        // containing a player, are rejected.
        var start = FollowEntityGoal.predictTeleportBodies(body, from);
        var end = FollowEntityGoal.predictTeleportBodies(body, target);
        if (start == null || end == null || start.size() > 8
                || start.stream().anyMatch(member -> member.entity() instanceof Player)) return false;
        // The query box spans the body's start and end boxes and every group member's box. It is
        // then widened vertically by max(step, drop) + 0.05 so that height changes stay inside it.
        AABB query = body.getBoundingBox().minmax(body.getBoundingBox().move(target.subtract(from)));
        for (var member : start) query = query.minmax(member.targetBox());
        for (var member : end) query = query.minmax(member.targetBox());
        query = query.inflate(0.02, Math.max(step, drop) + 0.05, 0.02);
        double solidVolume = query.getXsize() * query.getYsize() * query.getZsize();
        // Volume cap, e.g. 16 × 16 × 16 = 4096.
        if (!Double.isFinite(solidVolume) || solidVolume > 4096.0) return false;
        int samples = Math.max(1, (int)Math.ceil(from.distanceTo(target) / SAMPLE_DISTANCE));
        try (var budget = PathingBudget.open(mob.level(), PathingBudget.Lane.LOCAL)) {
            // Cost is 8 + samples × 4 × group size + ceil(volume / 8). For example, 27 samples,
            // one body and a volume of 64 cost 8 + 108 + 8 = 124. A refusal returns null.
            if (!budget.take(8L + samples * 4L * start.size()
                    + (long)Math.ceil(solidVolume / 8.0))) return null;
        if (!NavyShore.loaded(body.level(), query)) return false;
        List<NavyBounds> blocks = NavyShore.shapes(body, query);
        List<NavyBounds> solids = new ArrayList<>();
        // Each ship costs 2 from the budget. Ships only add blocking solids for the sweeps, never
        // standing ground.
        List<AbstractGalleyEntity> ships = NavyIndex.query(
                body.level(), query.inflate(17.0));
        budget.charge(ships.size(), 2L);
        for (var ship : ships) solids.add(NavyCollision.preciseBounds(ship));
        // Only block shapes form the standing ground.
        NavyBounds ground = NavyBounds.union(blocks);

        // The starting position itself must be held up by water or ground.
        if (!supportedWater(body, from, width, height)
                && !supportedGround(ground, from, width, height)) return false;
        Vec3 previous = from;
        for (int i = 1; i <= samples; ++i) {
            Vec3 logical = from.lerp(target, i / (double)samples);
            // Land height is searched at the new column from the previous height, with 0.02 of
            // slack on step and drop.
            double land = NavySurfaceQuery.standingY(ground, new Vec3(
                    logical.x, previous.y, logical.z), width, height,
                    step + 0.02, drop + 0.02);
            boolean inWater = supportedWater(body, logical, width, height);
            // Staying in water keeps the interpolated height unless land lies at or above it. For
            // example, logical y 62.0 with land at 61.0 keeps 62.0, but land at 62.4 snaps to
            // 62.4.
            double y = inWater && (!Double.isFinite(land) || land < logical.y) ? logical.y : land;
            // With step 0.6, a rise of up to 0.62 passes; the same slack applies to drops.
            if (!Double.isFinite(y) || y - previous.y > step + 0.02
                    || previous.y - y > drop + 0.02) return false;
            Vec3 point = new Vec3(logical.x, y, logical.z);
            boolean pointInWater = supportedWater(body, point, width, height);
            if (!pointInWater && !supportedGround(ground, point, width, height)) return false;
            // A move from water to water is one direct sweep.
            if (supportedWater(body, previous, width, height) && pointInWater) {
                if (!clear(mob, body, previous, point, query, solids)) return false;
            } else {
                // Crossing 2e-5 above the higher endpoint keeps the level segment clear of the
                // surface it stands on.
                double crossY = Math.max(previous.y, point.y) + 2e-5;
                Vec3 rise = new Vec3(previous.x, crossY, previous.z);
                Vec3 walk = new Vec3(point.x, crossY, point.z);
                // Off water the body rises first, crosses level, then settles.
                if (!clear(mob, body, previous, rise, query, solids)
                        || !clear(mob, body, rise, walk, query, solids)
                        || !clear(mob, body, walk, point, query, solids)) return false;
            }
            previous = point;
        }
        // The last sample is at the target's x and z, so only a height gap of 0.05 or more can
        // fail here.
        return previous.distanceToSqr(target) < 0.05 * 0.05;
        }
    }

    private static boolean supportedGround(NavyBounds ground,
            Vec3 feet, double width, double height) {
        AABB body = NavySurfaceQuery.body(feet, width, height);
        // The body must rest on the ground without sinking into it once shrunk by EPS.
        return NavyCollision.supports(ground, body)
                && !ground.intersects(body.deflate(EPS));
    }

    /**
     * Every column under the footprint must hold water at the feet's block, with its surface above
     * the feet. Counting up to two more water blocks, the surface must be no more than the
     * envelope above the feet.
     */
    private static boolean supportedWater(Entity body, Vec3 feet,
            double width, double height) {
        AABB footprint = NavySurfaceQuery.body(feet, width, height).deflate(EPS);
        // For height 1.8, min(0.4, 0.54) + 0.2 = 0.6. For height 0.5, 0.15 + 0.2 = 0.35, which is
        // raised to 0.55.
        double envelope = Math.max(0.55, Math.min(0.4, height * 0.3) + 0.2);
        int y = (int)Math.floor(feet.y + EPS);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int)Math.floor(footprint.minX);
                x <= (int)Math.floor(footprint.maxX); ++x) {
            for (int z = (int)Math.floor(footprint.minZ);
                    z <= (int)Math.floor(footprint.maxZ); ++z) {
                pos.set(x, y, z);
                FluidState fluid = body.level().getFluidState(pos);
                if (!fluid.is(FluidTags.WATER)) return false;
                double surface = y + fluid.getHeight(body.level(), pos);
                if (surface <= feet.y + EPS) return false;
                // Stops at the first non-water block, so the surface is the top of a continuous
                // water column.
                for (int up = 1; up <= 2; ++up) {
                    pos.set(x, y + up, z);
                    FluidState upState = body.level().getFluidState(pos);
                    if (!upState.is(FluidTags.WATER)) break;
                    surface = y + up + upState.getHeight(body.level(), pos);
                }
                if (surface - feet.y > envelope + EPS) return false;
            }
        }
        return true;
    }

    /**
     * Checks every co-moving body's swept box. It must stay inside the query box, because blocks
     * and ships were only gathered there.
     */
    private static boolean clear(Mob mob, Entity root, Vec3 from, Vec3 to,
            AABB query, List<NavyBounds> solids) {
        var start = FollowEntityGoal.predictTeleportBodies(root, from);
        var end = FollowEntityGoal.predictTeleportBodies(root, to);
        // Both ends must give the same group, member by member.
        if (start == null || end == null || start.size() != end.size()) return false;
        Vec3 delta = to.subtract(from);
        for (int i = 0; i < start.size(); ++i) {
            Entity body = start.get(i).entity();
            AABB before = start.get(i).targetBox().deflate(EPS);
            AABB after = end.get(i).targetBox().deflate(EPS);
            // Sweep box: the start box stretched along the move, joined with the end box.
            AABB sweep = before.expandTowards(delta).minmax(after);
            if (!contains(query, sweep) || !NavyShore.loaded(body.level(), sweep)
                    || GateIndex.blocksPosition(mob, sweep, false)
                    || forbiddenFluid(body, sweep)) return false;
            for (var gate : GateIndex.query(body.level(), sweep)) {
                // Gate panels are tested at their current opening progress.
                var part = boxPart(gate.geometry().panel(gate.getProgress()));
                if (part.intersects(before) || part.intersects(after)
                        || part.sweepBody(before, delta) != null) return false;
            }
            for (PaviseBounds shield : PaviseObstacleIndex
                    .snapshot(body.level(), sweep)) {
                // A pavise blocks only if it refuses this mob and touches the sweep.
                if (!shield.allowsPassage(mob)
                        && shield.intersectsBox(sweep)) return false;
            }
            for (VoxelShape shape : body.level().getBlockCollisions(body, sweep)) {
                for (AABB box : shape.toAabbs()) {
                    var part = boxPart(box);
                    if (part.intersects(before) || part.intersects(after)
                            || part.sweepBody(before, delta) != null) return false;
                }
            }
            for (NavyBounds bounds : solids) {
                for (var part : bounds.queryParts(sweep)) {
                    if (part.intersects(before) || part.intersects(after)
                            || part.sweepBody(before, delta) != null) return false;
                }
            }
            // Ships, gates and pavises were tested above. The root and passengers of the root's
            // vehicle are skipped as well.
            for (Entity other : body.level().getEntities(root,
                    sweep.inflate(EPS), candidate -> candidate.isAlive()
                            && !candidate.isSpectator()
                            && (candidate instanceof LivingEntity
                            || candidate.canBeCollidedWith())
                            && !(candidate instanceof AbstractGalleyEntity)
                            && !(candidate instanceof CastleGateEntity)
                            && !(candidate instanceof PaviseEntity)
                            && !candidate.isPassengerOfSameVehicle(root))) {
                var part = boxPart(other.getBoundingBox());
                if (part.intersects(before) || part.intersects(after)
                        || part.sweepBody(before, delta) != null) return false;
            }
        }
        return true;
    }

    /**
     * Wraps an AABB as an axis-aligned part: its center, half of each size, and unit axes.
     */
    private static ShipPart boxPart(AABB box) {
        return new ShipPart(box.getCenter(),
                new Vec3(box.getXsize(), box.getYsize(), box.getZsize())
                        .scale(0.5), new Vec3(1, 0, 0),
                new Vec3(0, 1, 0), new Vec3(0, 0, 1));
    }

    /**
     * True when a fluid other than water rises above the bottom of the box.
     */
    private static boolean forbiddenFluid(Entity body, AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            FluidState fluid = body.level().getFluidState(pos);
            if (!fluid.isEmpty() && !fluid.is(FluidTags.WATER)
                    && pos.getY() + fluid.getHeight(body.level(), pos) > box.minY)
                return true;
        }
        return false;
    }

    /**
     * Inclusive on every face.
     */
    private static boolean contains(AABB outer, AABB inner) {
        return inner.minX >= outer.minX && inner.maxX <= outer.maxX
                && inner.minY >= outer.minY && inner.maxY <= outer.maxY
                && inner.minZ >= outer.minZ && inner.maxZ <= outer.maxZ;
    }

    /**
     * Null counts as not finite.
     */
    private static boolean finite(Vec3 point) {
        return point != null && Double.isFinite(point.x)
                && Double.isFinite(point.y) && Double.isFinite(point.z);
    }
}
