/*
 * Moves groups of armies from a virtual, position-only state into the live world. Each group's
 * phase is derived from its armies' phases and only ever moves forward, through promote. tick
 * visits virtual groups in turns, stepping them toward their objectives while terrain admission
 * reports their chunks as ungenerated, and promotes them once it reports generated terrain.
 * prepare is called per army: it picks landing sites, deploys units with AI switched off, and when
 * the whole group is present it promotes the group to MATERIALIZED and restores AI. A per-group
 * Policy decides whether the group acts at all and whether it may move, and is told when sites are
 * chosen and when materialization finishes.
 */
package minelio.hundred_years_war.main.army;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.simulation.SimulationClock;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.utils.FreecamTrackingHelper;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class ArmyWorldSimulation {
    /**
     * At most this many groups are handled per tick. With 40 active groups, one tick handles 0..31
     * and leaves cursor at 32; the next handles 32..39 and then wraps to 0..23.
     */
    private static final int GROUP_BUDGET = 32;
    /**
     * Limit on the group's shared planning-tick count; when it is reached, prepare fails the
     * deployment with initial_planning_exhausted.
     */
    static final int INITIAL_PLANNING_TICKS = 1_200;

    /**
     * Hooks supplied per group: active gates tick and prepare, originReady is consulted only
     * before any army has departed, allowsVirtualMovement permits stepping in tick, and the two
     * callbacks fire after sites are assigned and after full materialization.
     */
    public interface Policy {
        boolean active();
        default boolean originReady() { return true; }
        default boolean allowsVirtualMovement() { return false; }
        default void sitesChosen(List<ArmyData.Army> armies) {}
        default void materialized() {}
    }

    /**
     * Per-group runtime state that is not saved with the armies. sitesReady is cleared whenever a
     * virtual step moves an army. preparedAt limits prepare to one pass per simulation tick, with
     * Long.MIN_VALUE meaning not yet prepared. nextDebugAt throttles the debug report.
     */
    private static final class Group {
        final UUID id;
        final List<ArmyData.Army> armies;
        final Vec3 origin;
        final Policy policy;
        boolean sitesReady;
        long preparedAt = Long.MIN_VALUE;
        long nextDebugAt;
        Group(UUID id, List<ArmyData.Army> armies, Vec3 origin, Policy policy) {
            this.id = id; this.armies = List.copyOf(armies); this.origin = origin; this.policy = policy;
        }
    }

    private final ArmyManager manager;
    /**
     * Insertion order keeps the round-robin order in tick stable; registering an existing id
     * replaces its group.
     */
    private final Map<UUID, Group> groups = new LinkedHashMap<>();
    private final ArmyTerrainAdmission terrain = new ArmyTerrainAdmission();
    /**
     * Start offset into tick's list of active groups, carried between ticks.
     */
    private int cursor;

    ArmyWorldSimulation(ArmyManager manager) {
        this.manager = manager;
    }

    /**
     * An empty army list is ignored, so a stored group always has at least one army. Any saved
     * unit with world history lifts virtual armies to MATERIALIZING before the usual reconcile
     * runs.
     */
    public void registerGroup(UUID id, List<ArmyData.Army> armies, Vec3 origin, Policy policy) {
        if (armies.isEmpty()) return;
        for (ArmyData.Army army : armies) army.worldGroup = id;
        Group group = new Group(id, armies, origin, policy);
        groups.put(id, group);
        Set<UUID> armyIds = armies.stream().map(a -> a.id).collect(Collectors.toSet());
        if (manager.data.units.values().stream().filter(u -> armyIds.contains(u.army)).anyMatch(ArmyWorldSimulation::hasWorldHistory)) {
            promote(group, reconcilePhase(phase(group), true));
        }
        reconcile(group);
        // A group that is already fully materialized when registered gets its world units flagged
        // so their AI is switched back on when their entities load.
        if (phase(group) == ArmyData.WorldPhase.MATERIALIZED) {
            for (ArmyData.Army army : armies) for (ArmyData.Unit unit : manager.members(army)) if (unit.presence == ArmyData.Presence.WORLD) {
                // Units already in the world get their AI back once they load.
                unit.previousNoAi = false; unit.previousMountNoAi = false; unit.restoreAiOnLoad = true;
            }
        }
        manager.data.setDirty();
    }

    /**
     * Returns null for a null army or an army whose worldGroup is not registered; callers treat
     * null as an ungrouped army.
     */
    private Group group(ArmyData.Army army) { return army == null ? null : groups.get(army.worldGroup); }
    private List<ArmyData.Unit> members(Group group) { return group.armies.stream().flatMap(a -> manager.members(a).stream()).toList(); }

    private ArmyData.WorldPhase phase(Group group) {
        return groupPhase(group.armies.stream().map(a -> a.worldPhase).toList());
    }

    /**
     * Example: [MATERIALIZED, VIRTUAL] yields MATERIALIZING, and [VIRTUAL, VIRTUAL] yields
     * VIRTUAL. An empty collection yields MATERIALIZED, because allMatch holds on no elements.
     */
    static ArmyData.WorldPhase groupPhase(Collection<ArmyData.WorldPhase> phases) {
        if (phases.stream().allMatch(p -> p == ArmyData.WorldPhase.MATERIALIZED)) return ArmyData.WorldPhase.MATERIALIZED;
        return phases.stream().anyMatch(p -> p != ArmyData.WorldPhase.VIRTUAL) ? ArmyData.WorldPhase.MATERIALIZING : ArmyData.WorldPhase.VIRTUAL;
    }
    /**
     * Only lifts VIRTUAL to MATERIALIZING, and only once some unit has entered the world; it never
     * lowers a phase.
     */
    static ArmyData.WorldPhase reconcilePhase(ArmyData.WorldPhase phase, boolean enteredWorld) {
        return enteredWorld && phase == ArmyData.WorldPhase.VIRTUAL ? ArmyData.WorldPhase.MATERIALIZING : phase;
    }

    /**
     * Raises each army whose phase ordinal is below next's and leaves the others alone, so passing
     * an earlier phase does nothing.
     */
    private void promote(Group group, ArmyData.WorldPhase next) {
        for (ArmyData.Army army : group.armies) if (army.worldPhase.ordinal() < next.ordinal()) {
            army.worldPhase = next; army.worldPhaseKnown = true; manager.data.setDirty();
        }
    }
    /**
     * True for a unit that has ever been in the world, is mid-operation there, or is currently
     * present or possessed.
     */
    static boolean hasWorldHistory(ArmyData.Unit unit) {
        return unit.enteredWorld || unit.worldOperation != null
                || unit.presence == ArmyData.Presence.WORLD || unit.presence == ArmyData.Presence.POSSESSED;
    }
    private void reconcile(Group group) { boolean entered = members(group).stream().anyMatch(ArmyWorldSimulation::hasWorldHistory); promote(group, reconcilePhase(phase(group), entered)); }

    /**
     * Only grouped armies can be frozen; an ungrouped army never is.
     */
    boolean frozen(ArmyData.Army army) {
        Group group = group(army); return group != null && army.worldPhase != ArmyData.WorldPhase.MATERIALIZED;
    }

    /**
     * The checks run in order and the first match decides. An ungrouped army follows its own
     * phase. A recorded failure blocks the whole group. Reconciling first lets world history count
     * as started. Past that, a virtual group needs an active policy, at least one unarchived army,
     * a ready origin unless it has departed, no pending building under any army, and an observer
     * near its anchor.
     */
    boolean shouldMaterialize(ArmyData.Army army) {
        Group group = group(army);
        if (group == null) return army.worldPhase == ArmyData.WorldPhase.MATERIALIZED;
        if (group.armies.stream().anyMatch(a -> !a.worldDeploymentFailure.isEmpty())) return false;
        reconcile(group);
        if (phase(group) != ArmyData.WorldPhase.VIRTUAL) return true;
        if (!group.policy.active() || group.armies.stream().allMatch(a -> a.archived)) return false;
        if (!departed(group) && !group.policy.originReady()) return false;
        ServerLevel level = manager.level(army.dimension);
        if (level == null) return false;
        for (ArmyData.Army member : group.armies) if (pendingBuilding(level, member.position)) return false;
        return observedNear(level, anchor(group));
    }

    private boolean departed(Group group) { return group.armies.stream().anyMatch(a -> a.worldDeparted); }
    /**
     * Once any army has departed, the first army's position replaces the registration origin.
     */
    private Vec3 anchor(Group group) { return departed(group) ? group.armies.get(0).position : group.origin; }

    /**
     * 25_600 is 160 squared, measured horizontally from either the player or the freecam tracking
     * position; spectators and dead players are skipped. If no player qualifies, it falls back to
     * hasWorldArmyNear with a range argument of 64.
     */
    private boolean observedNear(ServerLevel level, Vec3 point) {
        for (ServerPlayer player : level.players()) if (!player.isSpectator() && player.isAlive() && (ArmyManager.horizontalDistanceSquared(player.position(), point) <= 25_600.0
                || ArmyManager.horizontalDistanceSquared(FreecamTrackingHelper.getTrackingPosition(player), point) <= 25_600.0)) return true;
        BlockPos position = BlockPos.containing(point);
        return manager.hasWorldArmyNear(level, position, position, 64);
    }

    /**
     * Searches only the registry entries for the chunk that contains point. Adding 1.0 makes the
     * max block inclusive, so a footprint with x from 10 to 12 covers 10.0 <= x < 13.0.
     */
    private boolean pendingBuilding(ServerLevel level, Vec3 point) {
        SimulatedBuildingRegistry registry = SimulatedBuildingRegistry.get(level);
        BlockPos position = BlockPos.containing(point);
        for (SimulatedBuildingRecord building : registry.getByChunk(new ChunkPos(position).toLong())) {
            if (building.materializationState() == SimulatedBuildingStates.MaterializationState.MATERIALIZED) continue;
            SimulatedBuildingPlacement placement = building.placement();
            if (point.x >= placement.minPos().getX() && point.x < placement.maxPos().getX() + 1.0
                    && point.z >= placement.minPos().getZ() && point.z < placement.maxPos().getZ() + 1.0) return true;
        }
        return false;
    }

    /**
     * Virtual movement is allowed only in the VIRTUAL phase, with policy consent, and before any
     * member has entered the world.
     */
    static boolean mayMove(ArmyData.WorldPhase phase, boolean policyAllows, boolean hasEnteredMember) {
        return phase == ArmyData.WorldPhase.VIRTUAL && policyAllows && !hasEnteredMember;
    }

    // Moves at most 0.1 blocks horizontally toward the target, stopping stopDistance short of it.
    static Vec3 strategicStep(Vec3 from, Vec3 target, double stopDistance) {
        // Example: from x=0 toward x=100 with stopDistance 64: the distance is 100, factor =
        // min(0.1, 36)/100 = 0.001, so the army moves 0.1 in x. At a distance of 64.05 the step
        // becomes 0.05 and lands exactly 64 short. Y is scaled by the same factor.
        double dx = target.x - from.x, dz = target.z - from.z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        // The 1.0E-3 floor avoids dividing by a near-zero distance.
        if (distance <= stopDistance || distance < 1.0E-3D) return from;
        double factor = Math.min(8.0D * 0.0125D, distance - stopDistance) / distance;
        return from.add(dx * factor, (target.y - from.y) * factor, dz * factor);
    }

    /**
     * Returns every chunk in the x/z bounding rectangle of the move; y is ignored. Flooring before
     * >> 4 keeps negative coordinates right, so x=-0.5 lands in chunk -1.
     */
    static Set<ChunkPos> sweptChunks(Vec3 from, Vec3 to) {
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        int minX = (int) Math.floor(Math.min(from.x, to.x)) >> 4, maxX = (int) Math.floor(Math.max(from.x, to.x)) >> 4;
        int minZ = (int) Math.floor(Math.min(from.z, to.z)) >> 4, maxZ = (int) Math.floor(Math.max(from.z, to.z)) >> 4;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) chunks.add(new ChunkPos(x, z));
        return chunks;
    }

    void tick() {
        // Groups whose armies are all archived are dropped, and their terrain admission state is
        // released.
        groups.values().removeIf(group -> {
            if (group.armies.stream().anyMatch(a -> !a.archived)) return false;
            terrain.forget(group.id);
            return true;
        });
        // Only active groups with no recorded failure and at least one unarchived virtual army
        // take part.
        List<Group> active = groups.values().stream().filter(g -> g.policy.active() && g.armies.stream().allMatch(a -> a.worldDeploymentFailure.isEmpty())
                && g.armies.stream().anyMatch(a -> !a.archived && a.worldPhase == ArmyData.WorldPhase.VIRTUAL)).toList();
        // Resets cursor so that a later non-empty list starts from its first group.
        if (active.isEmpty()) { cursor = 0; return; }
        int count = Math.min(GROUP_BUDGET, active.size());
        for (int i = 0; i < count; i++) {
            Group group = active.get((cursor + i) % active.size());
            // Reconcile can promote the group here, and then it is no longer stepped.
            reconcile(group);
            if (phase(group) != ArmyData.WorldPhase.VIRTUAL) continue;
            ServerLevel level = manager.level(group.armies.get(0).dimension);
            if (level == null) continue;
            List<ArmyData.Unit> units = members(group);
            // Counts any unit that is not STORED as blocking. Groups already due to materialize,
            // because they are observed and ready, stop moving so they land where they are.
            boolean moving = mayMove(phase(group), group.policy.allowsVirtualMovement(),
                    units.stream().anyMatch(u -> u.enteredWorld || u.presence != ArmyData.Presence.STORED)) && !shouldMaterialize(group.armies.get(0));
            Map<ArmyData.Army, Vec3> next = new LinkedHashMap<>();
            Set<ChunkPos> chunks = new LinkedHashSet<>();
            for (ArmyData.Army army : group.armies) {
                // An army standing inside a pending building walks all the way to its objective;
                // otherwise it halts 64 blocks short.
                Vec3 target = moving && !army.archived && !army.defending && army.objective != null
                        ? strategicStep(army.position, Vec3.atBottomCenterOf(army.objective), pendingBuilding(level, army.position) ? 0.0D : 64.0D)
                        : army.position;
                // Chunks are gathered for every army, so one admission query covers the whole
                // group's move.
                next.put(army, target); chunks.addAll(sweptChunks(army.position, target));
            }
            // Moves are committed only on UNGENERATED. GENERATED starts materialization and
            // releases the admission state. Any other result leaves the group unmoved for this
            // tick.
            ArmyTerrainAdmission.Result admission = terrain.query(group.id, level, chunks, SimulationClock.now(manager.server));
            if (admission == ArmyTerrainAdmission.Result.GENERATED) { promote(group, ArmyData.WorldPhase.MATERIALIZING); terrain.forget(group.id); continue; }
            if (admission != ArmyTerrainAdmission.Result.UNGENERATED) continue;
            boolean moved = false;
            for (var entry : next.entrySet()) {
                ArmyData.Army army = entry.getKey();
                if (entry.getValue().equals(army.position)) continue;
                // Units follow their army's position. worldDeparted switches the group anchor to
                // the army position and enables backgroundMarching.
                army.position = entry.getValue(); army.destination = army.objective; army.worldDeparted = true;
                for (ArmyData.Unit unit : manager.members(army)) unit.position = army.position;
                moved = true;
            }
            // Sites chosen for the old positions no longer apply, so landing waits for prepare to
            // run again.
            if (moved) { group.sitesReady = false; manager.data.setDirty(); }
        }
        // Advances past the groups handled this tick, wrapping within the current active list.
        cursor = (cursor + count) % active.size();
    }

    void close() { terrain.close(); }

    /**
     * True for an active group's departed, non-defending army that is still virtual, allowed to
     * move, and has no entered members.
     */
    boolean backgroundMarching(ArmyData.Army army) {
        Group group = group(army);
        return group != null && group.policy.active() && army.worldDeparted && !army.defending
                && mayMove(army.worldPhase, group.policy.allowsVirtualMovement(), members(group).stream().anyMatch(u -> u.enteredWorld));
    }

    boolean initialLandingAllowed(ArmyData.Army army, Vec3 position) {
        Group group = group(army);
        // Landing needs both the group's sites and this army's anchor, unless the army is already
        // materialized.
        return army.worldPhase == ArmyData.WorldPhase.MATERIALIZED || group != null && group.sitesReady && army.worldAnchorReady;
    }

    /**
     * Applies only to grouped, not-yet-materialized armies, and only to non-reserve units that
     * have never entered the world.
     */
    boolean initialDeployment(ArmyData.Army army, ArmyData.Unit unit) {
        return group(army) != null && army.worldPhase != ArmyData.WorldPhase.MATERIALIZED
                && unit.role != ArmyData.Role.RESERVE && !unit.enteredWorld;
    }

    /**
     * Only the first failure in a group is recorded. Promoting to MATERIALIZING and setting the
     * failure both remove the group from tick, and stored non-reserve units show the reason as
     * their problem.
     */
    void failDeployment(ArmyData.Army army, String reason) {
        Group group = group(army);
        if (group == null || group.armies.stream().anyMatch(a -> !a.worldDeploymentFailure.isEmpty())) return;
        promote(group, ArmyData.WorldPhase.MATERIALIZING);
        for (ArmyData.Army member : group.armies) {
            member.worldDeploymentFailure = reason;
            manager.deploymentPlanner.forget(member);
            for (ArmyData.Unit unit : manager.members(member)) if (unit.presence == ArmyData.Presence.STORED && unit.role != ArmyData.Role.RESERVE) unit.problem = reason;
        }
        manager.data.setDirty();
        HywLogger.LOGGER.warn("ArmyMaterialize stopped | group={} reason={} retry=/hyw_army_world retry_deployment {}", group.id, reason, army.id);
    }

    /**
     * Refuses unless the group is active, not materialized, has a recorded failure, and every army
     * is unarchived with a living general. Resetting preparedAt lets prepare run again within the
     * same tick.
     */
    boolean retryDeployment(UUID armyId) {
        Group group = group(manager.data.armies.get(armyId));
        if (group == null || !group.policy.active() || phase(group) == ArmyData.WorldPhase.MATERIALIZED
                || group.armies.stream().noneMatch(a -> !a.worldDeploymentFailure.isEmpty())) return false;
        for (ArmyData.Army army : group.armies) {
            ArmyData.Unit general = manager.data.units.get(army.general);
            if (army.archived || general == null || !general.alive()) return false;
        }
        for (ArmyData.Army army : group.armies) {
            army.worldDeploymentFailure = ""; army.worldPlanningTicks = 0;
            manager.deploymentPlanner.forget(army);
            for (ArmyData.Unit unit : manager.members(army)) if (unit.presence == ArmyData.Presence.STORED && !unit.enteredWorld) {
                unit.initialLandingStage = 0; unit.initialAddFailures = 0; unit.problem = "";
            }
        }
        group.preparedAt = Long.MIN_VALUE;
        manager.data.setDirty();
        return true;
    }

    /**
     * Returns true while the army is still waiting or landing, and false once it is materialized,
     * including in the call that completes it. The first pass in a simulation tick does the work;
     * later passes in the same tick report it still pending.
     */
    boolean prepare(ArmyData.Army army) {
        Group group = group(army);
        if (army.worldPhase == ArmyData.WorldPhase.MATERIALIZED) return false;
        if (group == null || !group.policy.active() || !shouldMaterialize(army)) return true;
        long now = SimulationClock.now(manager.server);
        if (group.preparedAt == now) return army.worldPhase != ArmyData.WorldPhase.MATERIALIZED;
        group.preparedAt = now;
        reportMaterialization(group, now, false);
        // Sites count as fixed once any anchor is ready or any unit has entered the world or has
        // an operation, and then planning is skipped.
        boolean fixed = group.armies.stream().anyMatch(a -> a.worldAnchorReady)
                || members(group).stream().anyMatch(u -> u.enteredWorld || u.worldOperation != null);
        if (!fixed) {
            String key = "initial:world:" + group.id;
            // Planning ticks are shared by the group; the highest count among its armies applies.
            int used = group.armies.stream().mapToInt(a -> a.worldPlanningTicks).max().orElse(0);
            if (used >= INITIAL_PLANNING_TICKS) { failDeployment(army, "initial_planning_exhausted"); return true; }
            if (manager.deploymentPlanner.initialPlanningWorking(key)) {
                for (ArmyData.Army member : group.armies) member.worldPlanningTicks = used + 1;
                manager.data.setDirty();
            }
            // null means the planner is still working, so wait; an empty list means it gave up.
            // Sites are matched to armies by index.
            List<Vec3> sites = manager.deploymentPlanner.initialSites(key, group.armies, anchor(group), false);
            if (sites == null) return true;
            if (sites.isEmpty()) { failDeployment(army, "initial_planning_exhausted"); return true; }
            for (int i = 0; i < group.armies.size(); i++) { group.armies.get(i).position = sites.get(i); group.armies.get(i).worldAnchorReady = true; }
            group.policy.sitesChosen(group.armies);
            group.armies.forEach(manager.deploymentPlanner::forget);
        }
        // Requests area tickets with argument 10 around each army's site before any units are
        // deployed.
        for (ArmyData.Army member : group.armies) {
            member.worldAnchorReady = true;
            manager.tickets.requestArea(member.dimension, BlockPos.containing(member.position), 10);
        }
        group.sitesReady = true;
        promote(group, ArmyData.WorldPhase.MATERIALIZING);
        boolean complete = true;
        // Generals are deployed first; deployed units stay without AI until the whole group is in the world.
        for (ArmyData.Army member : group.armies) for (ArmyData.Unit unit : manager.members(member).stream()
                .sorted(Comparator.comparingInt(u -> u.role == ArmyData.Role.GENERAL ? 0 : 1)).toList()) {
            // A failure raised during deployment stops this pass at once, leaving the group
            // MATERIALIZING with its failure recorded.
            if (!member.worldDeploymentFailure.isEmpty()) return true;
            if (unit.role == ArmyData.Role.RESERVE) continue;
            if (unit.presence == ArmyData.Presence.STORED) {
                unit.position = member.position; manager.deployUnit(unit, member);
            }
            // The dead count as done, so losses during landing do not block completion; reserves
            // are skipped above.
            complete &= unit.presence == ArmyData.Presence.WORLD || unit.presence == ArmyData.Presence.POSSESSED
                    || unit.presence == ArmyData.Presence.DEAD;
            var entity = manager.entity(unit);
            if (entity != null) { entity.setNoAi(true); if (entity.getVehicle() instanceof Mob mount) mount.setNoAi(true); }
        }
        // Completion also waits for the world handoff batch of every army in the group to be durable.
        if (!complete || !group.armies.stream().allMatch(manager.worldHandoff::batchDurable)) return true;
        promote(group, ArmyData.WorldPhase.MATERIALIZED);
        resume(group);
        group.policy.materialized();
        reportMaterialization(group, now, true);
        manager.data.setDirty();
        return false;
    }

    /**
     * Runs only with deployment debug enabled, at most every 100 ticks unless forced.
     */
    private void reportMaterialization(Group group, long now, boolean force) {
        if (!HywLogger.ENABLE_ARMY_DEPLOYMENT_DEBUG || !force && now < group.nextDebugAt) return;
        group.nextDebugAt = now + 100L;
        List<ArmyData.Unit> initial = members(group).stream().filter(unit -> unit.role != ArmyData.Role.RESERVE).toList();
        long present = initial.stream().filter(unit -> unit.presence == ArmyData.Presence.WORLD
                || unit.presence == ArmyData.Presence.POSSESSED).count();
        Map<String, Long> problems = initial.stream().filter(unit -> !unit.problem.isEmpty())
                .collect(Collectors.groupingBy(unit -> unit.problem, Collectors.counting()));
        HywLogger.LOGGER.info("ArmyMaterialize | group={} phase={} sitesChosen={} anchorsReady={} landingMode=bounded_live present={}/{} problems={} armies={}",
                group.id, phase(group), group.sitesReady, group.armies.stream().filter(a -> a.worldAnchorReady).count(),
                present, initial.size(), problems, group.armies.stream().map(a -> a.name).toList());
    }

    /**
     * An empty collection cannot be replanned; every unit must be known never to have entered,
     * must be stored, and must be idle.
     */
    static boolean canReplanUnentered(Collection<ArmyData.Unit> units) {
        return !units.isEmpty() && units.stream().allMatch(unit -> unit.enteredWorldKnown && !hasWorldHistory(unit)
                && unit.presence == ArmyData.Presence.STORED && unit.operation == ArmyData.Operation.NONE);
    }

    /**
     * Refuses if any unit still has handoff records or a live entity in any level. Armies that
     * never departed are moved back so the first army sits at the origin while keeping their
     * offsets. Example: origin x=100 with the first army at x=110 gives a shift of -10 for every
     * army. Anchors and failures are then cleared, so prepare picks sites again.
     */
    boolean replanUnentered(UUID armyId) {
        Group group = group(manager.data.armies.get(armyId));
        if (group == null || !group.policy.active() || phase(group) == ArmyData.WorldPhase.MATERIALIZED
                || group.armies.stream().anyMatch(a -> a.archived || a.deployment != ArmyData.Deployment.IDLE)) return false;
        Set<UUID> ids = group.armies.stream().map(a -> a.id).collect(Collectors.toSet());
        List<ArmyData.Unit> units = manager.data.units.values().stream().filter(u -> ids.contains(u.army)).toList();
        if (!canReplanUnentered(units) || manager.worldHandoff.hasRecordsForArmies(ids)) return false;
        for (ArmyData.Unit unit : units) for (ServerLevel level : manager.server.getAllLevels())
            if (level.getEntity(unit.id) != null) return false;
        Vec3 shift = departed(group) ? Vec3.ZERO : group.origin.subtract(group.armies.get(0).position);
        for (ArmyData.Army member : group.armies) {
            manager.deploymentPlanner.forget(member); member.position = member.position.add(shift);
            member.worldAnchorReady = false; member.worldDeploymentFailure = ""; member.worldPlanningTicks = 0;
        }
        for (ArmyData.Unit unit : units) {
            unit.position = manager.data.armies.get(unit.army).position; unit.problem = ""; unit.initialLandingStage = 0; unit.initialAddFailures = 0;
        }
        group.sitesReady = false; group.preparedAt = Long.MIN_VALUE;
        promote(group, ArmyData.WorldPhase.MATERIALIZING);
        manager.data.setDirty();
        return true;
    }

    /**
     * Armies that are not defending resume toward their objective. Loaded entities and their
     * mounts regain AI at once, and world units whose entities are not loaded are flagged to
     * regain it on load.
     */
    private void resume(Group group) {
        for (ArmyData.Army army : group.armies) {
            if (!army.defending) army.destination = army.objective;
            for (ArmyData.Unit unit : manager.members(army)) {
                unit.previousNoAi = false; unit.previousMountNoAi = false;
                var entity = manager.entity(unit);
                if (entity != null) {
                    entity.setNoAi(false);
                    if (entity.getVehicle() instanceof Mob mount) mount.setNoAi(false);
                } else if (unit.presence == ArmyData.Presence.WORLD) {
                    unit.restoreAiOnLoad = true;
                }
            }
        }
    }
}
