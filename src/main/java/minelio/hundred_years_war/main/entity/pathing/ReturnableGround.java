/*
 * Decides whether a unit's movement must avoid drops deeper than it can climb back up, and checks
 * straight segments and steering moves against that rule. Thread-local scopes (duringPursuit,
 * duringLocalSearch) record when a pursuit of the unit's own automatic target or a local path
 * query is running, and a weak map remembers which paths came from local searches. movementApplies
 * and applies read this state to decide whether any check runs at all. safeSegment samples the
 * terrain along a line and carries the floor height from one step to the next using nearbyFloor
 * and ladder cells, while edgeAllowed judges a single node-to-node drop. Each scope restores the
 * previous thread value on exit, so scopes can nest.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/** Ground checks that keep units from moving onto floors they cannot climb back up from. */
public final class ReturnableGround {
    private ReturnableGround() { }

    /** Implemented by navigations that know their pursuit target. */
    public interface MovementPolicy {
        LivingEntity hyw$returnablePursuitTarget();
    }

    /**
     * Pairs the unit with the target recorded for the current thread's pursuit scope.
     */
    private record Pursuit(BaseCombatEntity unit, LivingEntity target) {
    }

    /**
     * The active pursuit scope on this thread, or absent when no automatic pursuit is running.
     */
    private static final ThreadLocal<Pursuit> PURSUIT = new ThreadLocal<>();
    /**
     * The mob whose local path search is currently running on this thread.
     */
    private static final ThreadLocal<Mob> LOCAL_SEARCH = new ThreadLocal<>();
    /**
     * Paths produced by local searches; the keys are weak, so a path dropped everywhere else can
     * still be collected.
     */
    private static final Map<Path, Boolean> LOCAL_PATHS = new WeakHashMap<>();

    public static boolean isHywUnit(Mob mob) {
        // A mob counts as a unit when it is a BaseCombatEntity itself or carries one as its first
        // passenger, for example a mount ridden by a unit.
        return mob != null && unit(mob) != null;
    }

    /** Runs a path query as a local search and marks the resulting path as local. */
    public static Path duringLocalSearch(Mob mob, Supplier<Path> query) {
        // Non-units run the query as it is, and their path is never marked local.
        if (!isHywUnit(mob)) return query.get();
        Mob previous = LOCAL_SEARCH.get();
        LOCAL_SEARCH.set(mob);
        try {
            Path path = query.get();
            // The query may return null, which setLocalPath ignores.
            setLocalPath(path, true);
            return path;
        } finally {
            // Restoring the outer mob lets nested searches for different mobs unwind correctly.
            if (previous == null) LOCAL_SEARCH.remove();
            else LOCAL_SEARCH.set(previous);
        }
    }

    public static boolean isLocalPath(Path path) {
        return path != null && LOCAL_PATHS.containsKey(path);
    }

    public static void setLocalPath(Path path, boolean local) {
        if (path == null) return;
        if (local) LOCAL_PATHS.put(path, Boolean.TRUE);
        else LOCAL_PATHS.remove(path);
    }

    private static BaseCombatEntity unit(Mob mob) {
        return mob instanceof BaseCombatEntity combat ? combat
            : mob.getFirstPassenger() instanceof BaseCombatEntity rider ? rider : null;
    }

    private static boolean automaticTarget(BaseCombatEntity unit, LivingEntity target) {
        // A target is automatic only if it is the unit's current target, alive, not removed, in
        // the same level, and not a forced attack target. Forced targets are therefore never
        // subject to the returnable-ground limit.
        return unit != null && target != null && target == unit.getHywTarget()
            && target.isAlive() && !target.isRemoved() && target.level() == unit.level()
            && !unit.isCurrentForcedAttackTarget(target);
    }

    public static <T> T duringPursuit(Mob mob, LivingEntity target, Supplier<T> action) {
        Pursuit previous = PURSUIT.get();
        BaseCombatEntity unit = unit(mob);
        // A non-automatic target clears any outer pursuit, so the inner action sees no pursuit at
        // all rather than an outer one.
        if (automaticTarget(unit, target)) PURSUIT.set(new Pursuit(unit, target));
        else PURSUIT.remove();
        try {
            return action.get();
        } finally {
            if (previous == null) PURSUIT.remove();
            else PURSUIT.set(previous);
        }
    }

    public static LivingEntity pursuitTarget(Mob mob) {
        Pursuit pursuit = PURSUIT.get();
        // The scope counts only for the same unit, and the target is re-validated on every read,
        // so a target that dies mid-scope stops applying.
        return pursuit != null && pursuit.unit() == unit(mob)
            && automaticTarget(pursuit.unit(), pursuit.target()) ? pursuit.target() : null;
    }

    private static boolean movementApplies(Mob mob) {
        BaseCombatEntity unit = unit(mob);
        // Checks run in a fixed order: an active pursuit scope, then a local path on the mob's or
        // the unit's navigation, then a MovementPolicy target on either navigation, and finally
        // the unit's direct pursuit target.
        if (pursuitTarget(mob) != null
            || isLocalPath(mob.getNavigation().getPath())
            || unit != null && isLocalPath(unit.getNavigation().getPath())) return true;
        // Either the mob's or the unit's navigation may carry the pursuit target.
        if (mob.getNavigation() instanceof MovementPolicy policy
            && automaticTarget(unit, policy.hyw$returnablePursuitTarget())) {
            return true;
        }
        // When the mob is itself the unit, its navigation was already checked above.
        if (unit != null && unit != mob
            && unit.getNavigation() instanceof MovementPolicy policy
            && automaticTarget(unit, policy.hyw$returnablePursuitTarget())) {
            return true;
        }
        return unit != null && automaticTarget(unit, unit.getReturnableDirectPursuitTarget());
    }

    /**
     * Small per-thread cache of floor samples reused while checking one segment.
     * A busy instance is replaced by a fresh one for nested checks.
     */
    static final class SupportSamples {
        /**
         * Three parallel arrays with 32 slots. Slot i is keyed by a packed block position plus the
         * raw bits of the expected floor, and it holds the floor height resolved for them.
         */
        private final long[] positions = new long[32];
        private final long[] floors = new long[32];
        private final double[] values = new double[32];
        private int size;
        private boolean busy;

        int find(long position, double floor) {
            // Comparing raw bits makes the floor key match exactly and keeps NaN keys comparable.
            long bits = Double.doubleToLongBits(floor);
            for (int index = 0; index < size; index++) {
                if (positions[index] == position && floors[index] == bits) return index;
            }
            return -1;
        }

        double value(int index) { return values[index]; }

        void remember(long position, double floor, double support) {
            // Once all 32 slots are full, new samples are dropped. Lookups still work, but later
            // misses are recomputed.
            if (size == positions.length) return;
            positions[size] = position;
            floors[size] = Double.doubleToLongBits(floor);
            values[size++] = support;
        }

        void reset() { size = 0; }
    }

    private static final ThreadLocal<SupportSamples> SUPPORT_SAMPLES =
        ThreadLocal.withInitial(SupportSamples::new);

    static SupportSamples acquireSamples() {
        SupportSamples samples = SUPPORT_SAMPLES.get();
        // A nested check on the same thread gets a fresh unshared instance. The thread's shared
        // instance stays busy until the outer check releases it.
        if (samples.busy) samples = new SupportSamples();
        samples.busy = true;
        samples.reset();
        return samples;
    }

    static void releaseSamples(SupportSamples samples) {
        samples.reset();
        samples.busy = false;
    }

    public static boolean applies(Mob mob) {
        // This is narrower than movementApplies: it holds only for the mob of the running local
        // search or for a mob with an active pursuit scope.
        return mob != null && (LOCAL_SEARCH.get() == mob || pursuitTarget(mob) != null);
    }

    /** Height a unit can climb back up: its body's step height, but at least 1.125. */
    public static double returnHeight(Mob mob) {
        // For a unit, the height comes from the entity returned by getPathingPositionTarget,
        // falling back to the mob when that is null. For example, a step height of 0.6 yields
        // 1.125.
        Entity body = mob instanceof BaseCombatEntity unit ? unit.getPathingPositionTarget() : mob;
        return Math.max(1.125, (body == null ? mob : body).maxUpStep());
    }

    /** Only unmounted units that are not siege units may climb ladders. */
    public static boolean allowsClimbing(Mob mob) {
        return mob instanceof BaseCombatEntity && !mob.isPassenger() && !(mob instanceof SiegeUnit);
    }

    public static boolean edgeAllowed(BlockGetter terrain, BlockPos from, BlockPos to,
            double fromFloor, double toFloor, double returnHeight, boolean climbs) {
        // An infinite or NaN floor on either side rejects the edge.
        if (!Double.isFinite(fromFloor) || !Double.isFinite(toFloor)) return false;
        // Rises, and drops up to returnHeight plus a small tolerance, always pass. For example,
        // going from floor 70.0 to 68.5 with a returnHeight of 1.125 gives a drop of 1.5, which
        // exceeds 1.1251, so the remaining checks decide.
        if (fromFloor - toFloor <= returnHeight + 1.0E-4) return true;
        // Moving between two water cells is always allowed.
        if (terrain.getFluidState(from).is(FluidTags.WATER)
                && terrain.getFluidState(to).is(FluidTags.WATER)) return true;
        // Only moves of at most one block on each horizontal axis, diagonals included, can be
        // rescued by a ladder.
        if (!climbs || Math.abs(from.getX() - to.getX()) > 1
                || Math.abs(from.getZ() - to.getZ()) > 1) return false;
        // A larger drop is allowed next to a ladder column that leads back up.
        return ladderColumn(terrain, from, to.getY(), from.getY())
            || ladderColumn(terrain, to, to.getY(), from.getY());
    }

    private static boolean ladderColumn(BlockGetter terrain, BlockPos column, int bottom, int top) {
        // The column must span 1 to 16 blocks, and every cell from bottom up to top minus one must
        // be a ladder traversal cell. For example, bottom 64 and top 68 checks cells 64 through
        // 67.
        if (top <= bottom || top - bottom > 16) return false;
        for (int y = bottom; y < top; y++) {
            if (!VerticalTraversalHelper.isLadderTraversalCell(
                terrain, new BlockPos(column.getX(), y, column.getZ()))) return false;
        }
        return true;
    }

    /** Whether the target is further below the unit than the unit can climb back up. */
    public static boolean needsPursuitCheck(BaseCombatEntity unit, LivingEntity target) {
        // Forced targets and targets in another level never need the check.
        if (target == null || target.level() != unit.level()
            || unit.isCurrentForcedAttackTarget(target)) return false;
        Entity body = unit.getPathingPositionTarget();
        if (body == null) body = unit;
        // A mounted target is measured by its vehicle's height.
        Entity targetBody = target.getVehicle() == null ? target : target.getVehicle();
        // Bodies in water or lava, without gravity, or where either side is in a Sable sub-level
        // always report false.
        if (body.isInWater() || body.isInLava() || body.isNoGravity()
            || SableEntityRotationCompat.isInSableSubLevel(body)
            || SableEntityRotationCompat.isInSableSubLevel(targetBody)) return false;
        // For example, a body at Y 72 and a target at Y 70 with a returnHeight of 1.125 gives a
        // drop of 2, which exceeds 1.1251, so this returns true.
        return body.getY() - targetBody.getY() > returnHeight(unit) + 1.0E-4;
    }

    public static boolean safeSegment(Mob mob, Vec3 from, Vec3 to) {
        // Movement outside any pursuit or local-path context, or in a non-server level, always
        // passes.
        if (!movementApplies(mob) || !(mob.level() instanceof ServerLevel level)) return true;
        Entity body = mob instanceof BaseCombatEntity unit ? unit.getPathingPositionTarget() : mob;
        if (body == null) body = mob;
        // Swimming, gravity-free, climbing and Sable sub-level bodies pass without terrain
        // sampling.
        if (body.isInWater() || body.isInLava() || body.isNoGravity()
            || body instanceof LivingEntity living && living.onClimbable()
            || SableEntityRotationCompat.isInSableSubLevel(body)) return true;
        // The loaded predicate uses getChunkNow, so a segment that touches an unloaded chunk fails
        // instead of loading it. Body height is rounded up, so 1.95 becomes 2.
        return safeSegment(level, from, to, body.getBbWidth(), returnHeight(mob),
            allowsClimbing(mob), mob.getNavigation().canFloat(),
            (int) Math.ceil(body.getBbHeight()),
            pos -> level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null);
    }

    /** Walks the segment in 0.35-block steps and checks that every step has a reachable floor. */
    static boolean safeSegment(BlockGetter terrain, Vec3 from, Vec3 to, double width,
            double climb, boolean climbing, boolean floats, int bodyHeight,
            Predicate<BlockPos> loaded) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Zero-length segments pass, and segments longer than 8 blocks pass without being sampled.
        if (horizontal < 1.0E-4) return true;
        if (horizontal > 8.0) return true;
        // For example, a 1.0-block segment gives ceil(2.857) = 3 samples, taken at 1/3, 2/3 and
        // the end.
        int samples = Math.max(1, (int) Math.ceil(horizontal / 0.35));
        // The expected floor starts at from.y and then follows the highest floor found at each
        // sample, so heights chain along the segment.
        double expectedFloor = from.y;
        // The epsilon stops a body that sits exactly on a block edge from covering the
        // neighbouring column. For example, width 0.6 gives 0.2999, so at x 10.5 only column 10 is
        // covered.
        double halfWidth = Math.max(0.05, width * 0.5 - 1.0E-4);

        SupportSamples cache = acquireSamples();
        try {
            for (int i = 1; i <= samples; i++) {
                double x = from.x + dx * i / samples;
                double z = from.z + dz * i / samples;
                double best = Double.NEGATIVE_INFINITY;
                int minX = (int) Math.floor(x - halfWidth);
                int maxX = (int) Math.floor(x + halfWidth);
                int minZ = (int) Math.floor(z - halfWidth);
                int maxZ = (int) Math.floor(z + halfWidth);
                for (int sx = minX; sx <= maxX; sx++) {
                    for (int sz = minZ; sz <= maxZ; sz++) {
                        BlockPos base = new BlockPos(sx, (int) Math.floor(expectedFloor), sz);
                        // Any unloaded column fails the whole segment.
                        if (!loaded.test(base)) return false;
                        // The key includes the expected floor, because nearbyFloor's answer
                        // depends on it as well as on the column.
                        int cached = cache.find(base.asLong(), expectedFloor);
                        double floor;
                        if (cached >= 0) {
                            floor = cache.value(cached);
                        } else {
                            boolean ladderPosition = climbing && (
                                VerticalTraversalHelper.isLadderTraversalCell(terrain, base)
                                || VerticalTraversalHelper.isPassableLadderEntry(terrain, base, bodyHeight));
                            // On a ladder the expected floor carries over unchanged.
                            floor = ladderPosition
                                ? expectedFloor : nearbyFloor(terrain, base, expectedFloor, climb, floats);
                            cache.remember(base.asLong(), expectedFloor, floor);
                        }
                        // NaN results are skipped, and best keeps the highest reachable floor
                        // among the covered columns.
                        if (Double.isFinite(floor)) best = Math.max(best, floor);
                    }
                }
                // If no covered column has a reachable floor, the segment is unsafe.
                if (!Double.isFinite(best)) return false;
                expectedFloor = best;
            }
        } finally {
            // The samples are released on every exit, including the early returns inside the loop.
            releaseSamples(cache);
        }
        return true;
    }

    /**
     * Searches the column around the sample, alternating below and above, for the
     * floor closest to the expected one within the climb height; NaN if none.
     */
    private static double nearbyFloor(BlockGetter terrain, BlockPos base,
            double expectedFloor, double climb, boolean floats) {
        double best = Double.NaN;
        // For example, a climb of 1.125 gives ceil 2 plus 1, so 3 cells in each direction are
        // searched; the range is capped at 4.
        int range = Math.min(4, (int) Math.ceil(climb) + 1);
        for (int rank = 0; rank <= range * 2; rank++) {
            // Offsets alternate 0, -1, 1, -2, 2 and so on; rank 3 maps to -2 and rank 4 maps to 2.
            int offset = rank == 0 ? 0 : rank % 2 == 1 ? -(rank + 1) / 2 : rank / 2;
            BlockPos candidate = base.offset(0, offset, 0);
            double floor = PathSurfaceSupport.getSupportedFloorLevel(terrain, candidate);
            // For floating mobs, a finite water surface level replaces the solid floor.
            if (floats) {
                double water = PathNodeSurfaceHelper.waterFloorLevel(terrain, candidate);
                if (Double.isFinite(water)) floor = water;
            }
            // At equal distance, the candidate found earlier in the search order is kept.
            if (Double.isFinite(floor) && Math.abs(floor - expectedFloor) <= climb + 1.0E-4
                    && (!Double.isFinite(best) || Math.abs(floor - expectedFloor) < Math.abs(best - expectedFloor))) {
                best = floor;
                // An exact match ends the search early.
                if (Math.abs(best - expectedFloor) < 1.0E-4) return best;
            }
        }
        return best;
    }

    /** Checks up to one block of horizontal movement toward the desired point. */
    public static boolean safeSteering(Mob mob, Vec3 desired) {
        // Mobs in the air or riding something always pass.
        if (!movementApplies(mob) || !mob.onGround() || mob.isPassenger()) return true;
        Vec3 position = mob.position();
        Vec3 horizontal = desired.subtract(position).multiply(1.0, 0.0, 1.0);
        // Longer offsets are shortened to one block, and shorter ones are kept, so a desired point
        // 0.4 blocks away checks exactly 0.4 blocks.
        if (horizontal.lengthSqr() > 1.0) horizontal = horizontal.normalize();
        return safeSegment(mob, position, position.add(horizontal));
    }
}
