/*
 * Keeps one lease per marching column, indexed by queue id and by the target unit's UUID, that
 * binds the target to the combined movement limits of itself and its followers. publish must run
 * every game tick for a live column. tick ends any lease not republished within two game ticks,
 * which removes its speed modifier and stops navigation. While a lease lives, the pathfinding
 * hooks read its merged profile, representative followers and gate access. prepareTravel freezes
 * the target while its wait tracker reports too large a gap to the head.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class MarchFollowConstraint {
    /**
     * Identifies the slow-down modifier this class adds and removes; FORMATION_SPEED_ID is only
     * read here.
     */
    private static final UUID SPEED_ID = UUID.fromString("cb9a774a-b6f5-4ff0-a0a6-bd63aec9c3e2");
    private static final UUID FORMATION_SPEED_ID = UUID.fromString("550e8400-e29b-41d4-a716-446655440001");
    /**
     * Both maps always hold the same leases; clear and clearAll remove from both together.
     */
    private static final Map<UUID, Lease> BY_QUEUE = new HashMap<>();
    private static final Map<UUID, Lease> BY_TARGET = new HashMap<>();

    private MarchFollowConstraint() {}

    public static void publish(BaseCombatEntity target, UUID queueId, List<BaseCombatEntity> followers,
                               int preferredWidth, double routeGap, boolean routeConnected, Vec3 headPosition) {
        // A dead, removed or client-side target, no followers, or a target listed among its own
        // followers ends the queue's lease instead of publishing.
        if (target == null || target.isRemoved() || !target.isAlive() || target.level().isClientSide || followers.isEmpty()
                || followers.contains(target)) {
            clear(queueId);
            return;
        }
        Lease lease = BY_QUEUE.get(queueId);
        // A queue that switched targets drops its old lease first, releasing the old target's
        // speed modifier and path.
        if (lease != null && lease.target != target) {
            clear(queueId);
            lease = null;
        }
        Lease existing = BY_TARGET.get(target.getUUID());
        // Another queue's lease on this target is ended, so a target is bound by at most one
        // lease.
        if (existing != null && existing != lease) {
            clear(existing.queueId);
        }
        if (lease == null) {
            lease = new Lease(queueId, target);
            BY_QUEUE.put(queueId, lease);
            BY_TARGET.put(target.getUUID(), lease);
        }
        // Keyed by UUID to drop duplicates; insertion order keeps the caller's order, which
        // decides which unit represents each terrain key in refreshParticipants.
        Map<UUID, BaseCombatEntity> commonById = new LinkedHashMap<>();
        for (BaseCombatEntity follower : followers) {
            if (follower.isAlive() && !follower.isRemoved() && follower.level() == target.level()) {
                commonById.put(follower.getUUID(), follower);
            }
        }
        // Every follower is dead, removed or in another level, so there is nothing left to
        // constrain.
        if (commonById.isEmpty()) {
            clear(queueId);
            return;
        }
        // Followers that lead their own column pull that column's participants into this one.
        for (BaseCombatEntity follower : followers) {
            Lease upstream = lease(follower);
            if (upstream != null && upstream != lease) {
                for (BaseCombatEntity participant : upstream.participants) {
                    if (participant.isAlive() && !participant.isRemoved() && participant.level() == target.level()
                            && !participant.getUUID().equals(target.getUUID())) {
                        commonById.putIfAbsent(participant.getUUID(), participant);
                    }
                }
            }
        }
        commonById.put(target.getUUID(), target);
        List<BaseCombatEntity> common = new ArrayList<>(commonById.values());
        // Starts from every member's native abilities, then narrows by each follower's own lease
        // profile so a nested column inherits the outer column's limits; combine ignores followers
        // with no lease.
        MarchTraversalProfile profile = MarchPathSearch.nativeTraversalProfile(common);
        for (BaseCombatEntity follower : followers) {
            profile = combine(profile, profile(follower));
        }
        int preferred = Math.max(profile.width(), preferredWidth);
        // A change in profile or width resets the wait tracker and, once the speed is set, stops
        // the current path so the next search uses the new limits.
        boolean changed = !profile.equals(lease.profile) || preferred != lease.preferredWidth;
        lease.profile = profile;
        lease.refreshParticipants(common);
        lease.preferredWidth = preferred;
        // Refreshing lastTick keeps valid true; without a publish for more than two ticks, tick or
        // lease ends the lease.
        lease.lastTick = target.level().getGameTime();
        if (changed) {
            lease.followWait.reset();
        }
        Vec3 actualPosition = SableEntityRotationCompat.getLongDistancePathingPosition(target.getPathingPositionTarget());
        lease.waiting = lease.followWait.update(
                actualPosition, headPosition, routeGap, routeConnected
        );
        // The slowest formation speed among members, further capped by any follower's own lease
        // limit, which is infinity for a follower with no lease.
        double speed = common.stream().mapToDouble(FormationManager::getEntityFormationSpeed).min().orElse(0.01);
        for (BaseCombatEntity follower : followers) {
            speed = Math.min(speed, speedLimit(follower));
        }
        lease.baseSpeedLimit = speed;
        double columnSpeed = speed;
        // Each member rescales the column speed for slowdowns outside its formation basis, and the
        // smallest result becomes the target's cap.
        double effectiveSpeed = common.stream()
                .mapToDouble(unit -> effectiveColumnSpeed(unit, columnSpeed))
                .min()
                .orElse(speed);
        lease.applySpeed(effectiveSpeed);
        if (changed) {
            lease.invalidateNavigation();
        }
    }

    /**
     * Forces the target to stop at once; after reset the tracker is unverified, so the next
     * publish lets it move only if a connected route reports a gap of at most the wait distance.
     */
    public static void forgetConnection(UUID queueId) {
        Lease lease = BY_QUEUE.get(queueId);
        if (lease != null) {
            lease.followWait.reset();
            lease.waiting = true;
        }
    }

    /**
     * Does nothing for a queue with no lease.
     */
    public static void clear(UUID queueId) {
        Lease lease = BY_QUEUE.remove(queueId);
        if (lease == null) {
            return;
        }
        // The two-argument remove deletes the target entry only while it still maps to this lease.
        BY_TARGET.remove(lease.target.getUUID(), lease);
        lease.releaseSpeed();
        lease.invalidateNavigation();
    }

    public static void clearAll() {
        for (Lease lease : BY_QUEUE.values()) {
            lease.releaseSpeed();
            lease.invalidateNavigation();
        }
        BY_QUEUE.clear();
        BY_TARGET.clear();
    }

    public static void tick() {
        // Iterates a copy because clear removes entries from BY_QUEUE during the loop.
        for (Lease lease : List.copyOf(BY_QUEUE.values())) {
            if (!lease.valid()) {
                clear(lease.queueId);
            }
        }
    }

    private static Lease lease(Entity entity) {
        if (entity == null || entity.level().isClientSide) {
            return null;
        }
        // A unit answers for itself; any other entity answers through its first passenger, so a
        // horse reports its rider's lease.
        BaseCombatEntity target = entity instanceof BaseCombatEntity unit ? unit
                : entity.getFirstPassenger() instanceof BaseCombatEntity rider ? rider : null;
        if (target == null) {
            return null;
        }
        Lease lease = BY_TARGET.get(target.getUUID());
        // Stale leases are ended here on lookup, as is a lease whose stored target is a different
        // object with the same UUID.
        if (lease != null && (!lease.valid() || lease.target != target)) {
            clear(lease.queueId);
            return null;
        }
        return lease;
    }

    public static boolean isWaiting(Entity entity) {
        Lease lease = lease(entity);
        return lease != null && lease.waiting;
    }

    public static MarchTraversalProfile profile(Entity entity) {
        Lease lease = lease(entity);
        return lease == null ? null : lease.profile;
    }

    public static double speedLimit(Entity entity) {
        Lease lease = lease(entity);
        // Infinity leaves Math.min callers unchanged when no lease exists.
        return lease == null ? Double.POSITIVE_INFINITY : lease.baseSpeedLimit;
    }

    public static int preferredWidth(Entity entity, int nativeWidth) {
        Lease lease = lease(entity);
        // A lease can only widen the native value, never narrow it.
        return lease == null ? nativeWidth : Math.max(nativeWidth, lease.preferredWidth);
    }

    public static int width(Entity entity, int nativeWidth) {
        MarchTraversalProfile profile = profile(entity);
        return profile == null ? nativeWidth : Math.max(nativeWidth, profile.width());
    }

    public static int height(Entity entity, int nativeHeight) {
        MarchTraversalProfile profile = profile(entity);
        return profile == null ? nativeHeight : Math.max(nativeHeight, profile.height());
    }

    /**
     * Merges to the most restrictive profile: larger sizes, smaller step and fall limits,
     * abilities only if both have them, forbidden types united; a must not be null.
     */
    static MarchTraversalProfile combine(MarchTraversalProfile a, MarchTraversalProfile b) {
        if (b == null) {
            return a;
        }
        HashSet<String> forbidden = new HashSet<>(a.forbiddenTypes());
        forbidden.addAll(b.forbiddenTypes());
        return new MarchTraversalProfile(Math.max(a.width(), b.width()), Math.max(a.height(), b.height()),
                Math.max(a.physicalWidth(), b.physicalWidth()), Math.max(a.physicalHeight(), b.physicalHeight()),
                Math.min(a.stepHeight(), b.stepHeight()), Math.min(a.fallDistance(), b.fallDistance()),
                a.opensDoors() && b.opensDoors(), a.passesDoors() && b.passesDoors(), a.floats() && b.floats(), a.walksFences() && b.walksFences(),
                forbidden, a.breachesGates() && b.breachesGates());
    }

    public static boolean nativeOpensDoors(NodeEvaluator evaluator) {
        // A LadderAwareNodeEvaluator is asked for its native setting rather than through
        // canOpenDoors; other evaluators answer through the standard getter. The three methods
        // below follow the same rule.
        return evaluator instanceof LadderAwareNodeEvaluator ladder ? ladder.nativeCanOpenDoors() : evaluator.canOpenDoors();
    }

    public static boolean nativePassesDoors(NodeEvaluator evaluator) {
        return evaluator instanceof LadderAwareNodeEvaluator ladder ? ladder.nativeCanPassDoors() : evaluator.canPassDoors();
    }

    public static boolean nativeFloats(NodeEvaluator evaluator) {
        return evaluator instanceof LadderAwareNodeEvaluator ladder ? ladder.nativeCanFloat() : evaluator.canFloat();
    }

    public static boolean nativeWalksFences(NodeEvaluator evaluator) {
        return evaluator instanceof LadderAwareNodeEvaluator ladder ? ladder.nativeCanWalkOverFences() : evaluator.canWalkOverFences();
    }

    /**
     * Tests the anchor for one representative per terrain key and rejects it if any fails; with no
     * lease or a non-server level every anchor passes.
     */
    public static boolean standable(Entity entity, BlockPos anchor, int width, int height) {
        Lease lease = lease(entity);
        if (lease == null || !(entity.level() instanceof ServerLevel level)) {
            return true;
        }
        for (BaseCombatEntity follower : lease.followers) {
            if (!GroupPathingManager.isLoadedTerrainStandable(level, follower, anchor, width, height)) {
                return false;
            }
        }
        return true;
    }

    public static boolean blocksGateEdge(Entity entity, Vec3 from, Vec3 to, double radius, double height, boolean allowBreach) {
        Lease lease = lease(entity);
        // With a lease, gate checks use the access of the whole roster, and breaching is allowed
        // only when the caller permits it and every member's profile breaches gates.
        return lease == null
                ? GateIndex.blocksMovement(entity, from, to, radius, height, allowBreach)
                : lease.gates.blocksMovement(from, to, radius, height,
                allowBreach && lease.profile.breachesGates());
    }

    /**
     * Registers a terrain read over the wider preferred footprint, so cached paths are invalidated
     * when blocks in that corridor change, not just in the narrow one.
     */
    public static void observeCorridor(Entity entity, BlockPos anchor, int width, int height,
                                       PathTerrainDependencies reads) {
        if (reads == null) {
            return;
        }
        Lease lease = lease(entity);
        if (lease == null || lease.preferredWidth <= width) {
            return;
        }
        // Centres the wider footprint: preferred 5 over width 1 gives shift (5 - 1 + 1) / 2 = 2,
        // an area 6 wide starting two blocks back on x and z.
        int shift = (lease.preferredWidth - width + 1) / 2;
        reads.observeFootprint(anchor.offset(-shift, 0, -shift),
                lease.preferredWidth + 1, height + 1);
    }

    public static float corridorCost(Entity entity, BlockPos anchor, int width, int height) {
        Lease lease = lease(entity);
        if (lease == null || lease.preferredWidth <= width || !(entity.level() instanceof ServerLevel level)) {
            return 0;
        }
        // Adds a cost of 4 to nodes where no anchor fits the preferred width, steering the search
        // toward wide enough ground without forbidding narrow passages.
        return MarchPathSearch.preferredAnchor(level, lease.target, anchor, width, height,
                lease.preferredWidth) == null ? 4 : 0;
    }

    /**
     * Counts arrival only for a unit under a lease and only when its current reachable path ends
     * at the resolved command target.
     */
    public static boolean reachedDestination(BaseCombatEntity unit, BlockPos command, double tolerance) {
        if (profile(unit) == null || command == null) {
            return false;
        }
        PathNavigation navigation = unit.getNavigation();
        Path path = navigation.getPath();
        BlockPos expected = unit.resolveNavigationTarget(command);
        if (path == null || !path.canReach() || path.getNodeCount() == 0 || expected == null
                || !expected.equals(path.getTarget())) {
            return false;
        }
        Vec3 end = path.getEntityPosAtNode(unit, path.getNodeCount() - 1);
        Vec3 position = SableEntityRotationCompat.getLongDistancePathingPosition(unit.getPathingPositionTarget());
        // The horizontal range never drops below 0.25: a tolerance of 0.1 still accepts a squared
        // distance up to 0.0625; height must differ by under one block.
        double range = Math.max(0.25, tolerance);
        return Math.abs(position.y - end.y) < 1
                && position.subtract(end).multiply(1, 0, 1).lengthSqr() <= range * range;
    }

    /**
     * Called with the movement input; while the lease waits, it returns zero input and halts the
     * entity.
     */
    public static Vec3 prepareTravel(LivingEntity entity, Vec3 input) {
        if (!isWaiting(entity)) {
            return input;
        }
        Vec3 velocity = entity.getDeltaMovement();
        // Vertical velocity is kept so gravity and falls still apply.
        entity.setDeltaMovement(0, velocity.y, 0);
        entity.setSpeed(0);
        if (entity instanceof Mob mob) {
            mob.setZza(0);
            mob.setXxa(0);
        }
        return Vec3.ZERO;
    }

    // Scales the column speed by how far this unit's current speed deviates from its own formation basis.
    private static double effectiveColumnSpeed(BaseCombatEntity unit, double columnSpeed) {
        // A mounted unit's speed comes from its horse.
        LivingEntity body = unit.getVehicle() instanceof AbstractHorse horse ? horse : unit;
        AttributeInstance attribute = body.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute == null) {
            // No speed attribute means the unit is treated as nearly stopped, which caps the whole
            // column at a tiny speed.
            return 0.01;
        }
        double value = attribute.getValue();
        AttributeModifier follow = attribute.getModifier(AttributeModifierIdUtil.id(SPEED_ID));
        if (follow != null) {
            // Removes this class's own slow-down so the cap does not feed back on itself; the
            // 1.0E-6 floor avoids dividing by zero at amount -1.
            value /= Math.max(1.0E-6, 1 + follow.amount());
        }
        AttributeModifier formation = attribute.getModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_ID));
        // The basis is the speed the formation expects: base times the formation modifier, or the
        // formation speed when that modifier is absent.
        double basis = formation == null ? FormationManager.getEntityFormationSpeed(unit)
                : attribute.getBaseValue() * (1 + formation.amount());
        // Column speed 0.2 with value 0.15 against basis 0.3 (a unit slowed to half) gives 0.1; an
        // unslowed unit returns 0.2.
        return columnSpeed * value / Math.max(0.01, basis);
    }

    /**
     * Per-column state; participants is the full roster, followers one representative per terrain
     * key.
     */
    private static final class Lease {
        final UUID queueId;
        final BaseCombatEntity target;
        MarchTraversalProfile profile;
        List<BaseCombatEntity> followers = List.of();
        List<BaseCombatEntity> participants = List.of();
        List<TerrainKey> terrainKeys = List.of();
        GateIndex.FormationAccess gates = new GateIndex.FormationAccess(List.of());
        int preferredWidth;
        double baseSpeedLimit = Double.POSITIVE_INFINITY;
        long lastTick;
        boolean waiting;
        final MarchFollowWait followWait = new MarchFollowWait();
        /**
         * The body currently carrying the SPEED_ID modifier, kept so it can be removed after the
         * target mounts or dismounts.
         */
        LivingEntity speedTarget;

        Lease(UUID queueId, BaseCombatEntity target) {
            this.queueId = queueId;
            this.target = target;
        }

        /**
         * Recomputes terrain keys every publish but rebuilds the representative list and gate
         * access only when the keys or the roster changed.
         */
        void refreshParticipants(List<BaseCombatEntity> common) {
            List<TerrainKey> keys = new ArrayList<>(common.size());
            for (BaseCombatEntity participant : common) {
                Entity body = participant.getCollisionSizeTarget();
                // Falls back to the unit itself when it reports no separate collision body.
                if (body == null) {
                    body = participant;
                }
                // Units from other mods are keyed individually so they are always checked on their own.
                keys.add(new TerrainKey(
                        participant.getClass(),
                        body.getClass(),
                        body.getBbWidth(),
                        body.getBbHeight(),
                        nativeFloats(participant.getNavigation().getNodeEvaluator()),
                        body.isInWater(),
                        participant.getClass().getName().startsWith("minelio.hundred_years_war.")
                                ? null : participant.getUUID()
                ));
            }
            boolean rosterChanged = !participants.equals(common);
            // A changed water or floating state alone changes a key, so representatives are
            // re-chosen even when the roster is the same.
            if (rosterChanged || !terrainKeys.equals(keys)) {
                // One representative per distinct terrain key.
                Map<TerrainKey, BaseCombatEntity> unique = new LinkedHashMap<>();
                for (int index = 0; index < common.size(); index++) {
                    unique.putIfAbsent(keys.get(index), common.get(index));
                }
                followers = List.copyOf(unique.values());
                terrainKeys = List.copyOf(keys);
            }
            if (rosterChanged) {
                participants = List.copyOf(common);
                // Gate access is rebuilt only when the roster changed, not on a key change alone.
                gates = new GateIndex.FormationAccess(participants);
            }
        }

        boolean valid() {
            // Two ticks of slack allow one missed publish before the lease is dropped.
            return target.isAlive() && !target.isRemoved() && target.level().getGameTime() - lastTick <= 2;
        }

        void applySpeed(double speed) {
            // The modifier goes on the horse when mounted; moving to a new body first removes it
            // from the old one.
            LivingEntity next = target.getVehicle() instanceof AbstractHorse horse ? horse : target;
            if (speedTarget != next) {
                releaseSpeed();
                speedTarget = next;
            }
            AttributeInstance attribute = speedTarget.getAttribute(Attributes.MOVEMENT_SPEED);
            if (attribute == null || attribute.getBaseValue() <= 0) {
                return;
            }
            AttributeModifier current = attribute.getModifier(AttributeModifierIdUtil.id(SPEED_ID));
            // Divides out this class's current modifier to get the speed the body would have
            // without it.
            double nativeSpeed = attribute.getValue() / (current == null ? 1 : Math.max(1.0E-6, 1 + current.amount()));
            // Only ever slows the target down, never speeds it up.
            double multiplier = Math.min(0, Math.max(0.01, speed) / Math.max(0.01, nativeSpeed) - 1);
            // Speed 0.2 against native 0.3 gives multiplier -0.333, and ADD_MULTIPLIED_TOTAL
            // leaves 0.3 × 0.667 = 0.2; speed 0.4 gives min(0, 0.333) = 0 and no change. The
            // modifier is replaced only when the amount moves by 1.0E-6 or more.
            if (current == null || !(Math.abs(current.amount() - multiplier) < 1.0E-6)) {
                attribute.removeModifier(AttributeModifierIdUtil.id(SPEED_ID));
                attribute.addTransientModifier(new AttributeModifier(AttributeModifierIdUtil.id(SPEED_ID),
                        multiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }

        /**
         * Stops the target's and its mount's navigation so the next path is searched under the
         * current lease, or none.
         */
        void invalidateNavigation() {
            target.getNavigation().stop();
            PathfindingUtil.clearMovement(target);
            if (target.getVehicle() instanceof Mob mount) {
                mount.getNavigation().stop();
            }
        }

        /**
         * Removes the modifier and forgets the body; calling it again does nothing.
         */
        void releaseSpeed() {
            if (speedTarget == null) {
                return;
            }
            AttributeInstance attribute = speedTarget.getAttribute(Attributes.MOVEMENT_SPEED);
            if (attribute != null) {
                attribute.removeModifier(AttributeModifierIdUtil.id(SPEED_ID));
            }
            speedTarget = null;
        }
    }

    /**
     * Equal keys mean units with the same classes, box size, floating and water state share one
     * terrain check; a non-null customIdentity makes a key unique.
     */
    private record TerrainKey(Class<?> unitClass, Class<?> bodyClass, float width, float height, boolean floating,
                              boolean inWater, UUID customIdentity) {}
}
