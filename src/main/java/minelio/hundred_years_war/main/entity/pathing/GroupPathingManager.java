/*
 * Keeps one manager per server level that groups combat units by formation UUID and hands each
 * unit a shared path assignment. Static entry points (tickWorld, the chunk and block-change hooks,
 * the collision query) look up the level's manager in INSTANCES and forward work to it.
 * registerEntity adds a unit to a GroupPathGroup, that group's tick runs the search, and
 * getAssignment reads the result back. Exhausted searches are kept as FailedQuery entries, both on
 * the unit's record and in a bounded shared list, so later lookups can find a still-valid failure
 * for the same unit, target and origin. Block and chunk updates that arrive off the server thread
 * are re-queued onto it before any shared state is touched.
 */
package minelio.hundred_years_war.main.entity.pathing;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyGroundClearance;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.FenceGatePathingHelper;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;
import minelio.hundred_years_war.main.entity.navigation.OpenTrapdoorCollision;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.navigation.TrapdoorPathingHelper;
import minelio.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyCombatTargets;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

// 组寻路总调度。
public final class GroupPathingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathingManager.class);
    /**
     * Static and shared by all levels. Turning it off through setEnabled disables every manager,
     * and most entry points return early while it is false.
     */
    private static boolean ENABLED = true;
    /**
     * Keyed by object identity, so each ServerLevel instance gets its own manager. Entries are
     * created lazily by get and are removed only by clearAll.
     */
    private static final Map<ServerLevel, GroupPathingManager> INSTANCES = new IdentityHashMap<>();

    /**
     * Every node built by buildNavigationPath is tagged with this type, so whatever reads node
     * types sees the same value along the whole group path.
     */
    private static final PathType GROUP_PATH_NODE_TYPE = PathType.WALKABLE_DOOR;
    private static final int MAX_CONNECT_PATH_CHECKS = 8;
    private static final int TARGET_REACH_RANGE = 0;
    private static final int RETRY_DELAY_TICKS = 40;
    private static final int MAX_CONNECT_RETRIES = 3;
    private static final int MAX_FOLLOW_RETRIES = 3;
    private static final double DEFAULT_ATTACH_RANGE = 64.0D;
    private static final double MAX_ATTACH_RANGE = 128.0D;
    private static final int OFF_PATH_REPATH_DELAY_TICKS = 20;
    private static final int REPATH_COOLDOWN_TICKS = 20;
    private static final int MAX_REPATH_BACKOFF_STEPS = 10;
    private static final double OFF_PATH_RANGE = 3.5D;
    private static final double CONNECT_COMPLETE_RANGE = 0.75D;
    private static final double FOLLOW_PROGRESS_RANGE = 0.75D;
    private static final int OFF_PATH_WINDOW = 16;
    private static final double AUTO_ATTACH_RANGE = 8.0D;
    private static final int OFF_PATH_VERTICAL_RANGE = 2;
    private static final int OFF_PATH_REPATH_DELAY_MOVING_TICKS = 20;
    private static final int MAX_RECONNECT_ATTEMPTS = 2;
    private static final int STUCK_RECONNECT_DELAY_TICKS = 20;
    private static final int MAX_SUPPORT_SCAN = 8;
    private static final int PATH_REMOVAL_DELAY_TICKS = 20;
    private static final int PARTIAL_PATH_REMOVAL_DELAY_TICKS = 100;
    private static final double MIN_PROGRESS_DISTANCE_SQ = 0.01D;
    private static final int GLOBAL_CACHE_MAX_PATHS = 128;
    private static final int GLOBAL_CACHE_MAX_NODES = 24000;
    private static final int GLOBAL_CACHE_MAX_AGE_TICKS = 12000;
    private static final int REUSE_CONNECT_RANGE = 16;
    private static final int REUSE_CONNECT_MAX_EXPANDED_NODES = 1600;
    private static final int REUSE_SCAN_STEPS_PER_TICK = 1024;
    private static final int MAX_TASKS_FINISHED_PER_TICK = 4;
    private static final int INITIAL_PATH_BATCH = 0;
    private static final double PARTIAL_CONTINUATION_DISTANCE = 32.0D;
    private static final double MIN_PATH_RECALCULATION_ORIGIN_DISTANCE_SQ = 25.0D;
    private static final int MAX_NAVIGATION_REGION_HORIZONTAL_SPAN = 1024;
    private static final int MAX_NAVIGATION_REGION_VERTICAL_SPAN = 384;
    private static final long MAX_NAVIGATION_REGION_VOLUME = 402653184L;
    private static final int BASE_PATHING_CLEARANCE_WIDTH = 1;
    private static final int BASE_PATHING_CLEARANCE_HEIGHT = 2;
    private static final long BASE_PATHING_CLEARANCE_VOLUME = 2L;
    private static final int TARGET_ADJUST_MIN_HORIZONTAL_RADIUS = 4;
    private static final int TARGET_ADJUST_MAX_HORIZONTAL_RADIUS = 12;
    private static final int TARGET_ADJUST_MIN_UPWARD_SCAN = 4;
    private static final int TARGET_ADJUST_MAX_UPWARD_SCAN = 16;
    private static final int TARGET_ADJUST_BASE_STEPS_PER_TICK = 12;

    /**
     * Supplies game time for failure and retry ticks, the debug-logging switch, and the world used
     * for node support checks.
     *
     * Supplies the current game time when a superseded path is handed to schedulePathRemoval.
     *
     * Supplies the game time used to stamp cached paths and is the world that route evidence and
     * ship checks are built against.
     *
     * Level this manager works in; each GroupPathTask also holds its own level reference, and its
     * code uses that one.
     */
    private final ServerLevel level;
    /**
     * Maps a formation UUID to its group. A group leaves this map once it reports itself
     * removable, or when its tick throws.
     *
     * Group id to group state; each group owns its own queue, shared paths and removal schedule.
     */
    private final Map<UUID, GroupPathGroup> groups = new HashMap<>();
    /**
     * Holds the UUIDs of players who receive debug path nodes. While this set is non-empty,
     * tickWorld marks the paths dirty every 10 game ticks.
     *
     * Player UUIDs that receive debug path nodes; broadcastDebugPaths prunes those who are offline
     * or in another level.
     */
    private final Set<UUID> debugPathViewers = new HashSet<>();
    /**
     * Only ever set while at least one viewer exists, so no snapshot work is queued when nobody is
     * watching.
     */
    private boolean debugPathsDirty = false;
    /**
     * Shared by every group of this manager; deliverTask adds each delivered main or access path
     * with the current tick, whether or not it ended up attached.
     *
     * One cache per manager, so every GroupPathTask of the same manager probes and borrows from
     * the same set of cached routes.
     */
    private final GlobalPathCache globalCache = new GlobalPathCache();
    /**
     * 路径耗尽的短期结果缓存上限：条目数与保留字节数。
     */
    private static final int FAILED_QUERY_LIMIT = 256;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes. retainFailure sums the retained bytes of every watch in
     * the list and checks the total against this limit.
     */
    private static final long FAILED_QUERY_BYTE_LIMIT = 8L * 1024L * 1024L;

    /**
     * Kept oldest first, because retainFailure appends new entries at the end and evicts from
     * index 0.
     */
    private final List<FailedQuery> failedQueries = new ArrayList<>();

    /**
     * Records one exhausted search: the unit, its target, the traversal profile it searched with,
     * the watch that decides whether the result still holds, and why the search stopped.
     *
     * Cached outcome of a failed search; its watch must be closed whenever the record drops or
     * replaces it, as register, remove and clearAll do.
     *
     * Snapshot of a search that stopped without a usable route. updateEntityStates keeps the
     * failure while the target, traversal profile and watch still match. The watch is closed
     * whenever the failure is discarded.
     *
     * Snapshot of a search that ended without a usable route. A record holding one is blocked from
     * retrying by canRetry, and its watch is what PathSearchPause retains for the record's target.
     *
     * Bundles what is known about a failed path query: the entity, target, traversal profile,
     * watch result and stop reason. It is stored on EntityRecord and as
     * SharedPath.terminalFailure.
     *
     * Describes a remembered failure: the querying entity, its target, the traversal profile at
     * search time, the terrain watch kept for it and why the search stopped.
     */
    private record FailedQuery(UUID entity, BlockPos target, MarchTraversalProfile profile,
                               ExhaustedPathResult watch, GroupPathfinder.StopReason reason) {}

    /**
     * Prefers the failure stored on the record while its watch is valid. Otherwise it scans the
     * shared list for an entry with the same unit UUID, the record's current target and the
     * current pathing origin, whose profile equals a freshly computed traversal profile and whose
     * watch still accepts this single unit. Returns null for a null record or entity, or when
     * nothing matches.
     */
    private FailedQuery cachedFailure(EntityRecord record) {
        if (record == null || record.entity == null) {
            return null;
        }
        if (record.failedQuery != null && record.failedQuery.watch.valid()) {
            return record.failedQuery;
        }
        for (FailedQuery query : this.failedQueries) {
            if (query.entity.equals(record.entity.getUUID())
                    && query.target.equals(record.targetPos)
                    && query.watch.matchesOrigin(getEntityPathingBlockPos(record.entity))
                    && query.profile.equals(MarchPathSearch.traversalProfile(java.util.List.of(record.entity)))
                    && query.watch.validFor(java.util.List.of(record.entity))) {
                return query;
            }
        }
        return null;
    }

    /**
     * Drops earlier entries for the same unit and target, and also any entry whose watch is no
     * longer valid, closing each dropped watch. It then appends the new query and evicts from the
     * oldest end until both the count limit and the byte limit are met.
     */
    private void retainFailure(FailedQuery query) {
        this.failedQueries.removeIf(old -> {
            // An old entry survives only if its watch is still valid and it belongs to a different
            // unit or a different target.
            if (old.watch.valid()
                    && (!old.entity.equals(query.entity) || !old.target.equals(query.target))) {
                return false;
            }
            old.watch.close();
            return true;
        });
        this.failedQueries.add(query);
        logDebug(this.level, "GroupPath | failure_cache_store entity={} reason={} bytes={}",
                query.entity, query.reason, query.watch.retainedBytes());
        // The byte total is recomputed on every pass. For example, with 257 entries the oldest one
        // is evicted even when the bytes are under the limit.
        while (this.failedQueries.size() > FAILED_QUERY_LIMIT
                || this.failedQueries.stream().mapToLong(q -> q.watch.retainedBytes()).sum()
                > FAILED_QUERY_BYTE_LIMIT) {
            this.failedQueries.remove(0).watch.releaseCache();
        }
    }

    /**
     * Chunk load-state changes can arrive off the server thread. Those calls are re-submitted as a
     * TickTask at the current tick count and handled when the server thread runs it. On the server
     * thread the method invalidates the level's shared terrain cache, then tells ship navigation,
     * the exhausted-result watches and deployment search about the chunk.
     */
    public static void chunkStatusChanged(ServerLevel level, ChunkPos pos, FullChunkStatus status) {
        if (!level.getServer().isSameThread()) {
            level.getServer().tell(new TickTask(level.getServer().getTickCount(),
                    () -> chunkStatusChanged(level, pos, status)));
            return;
        }
        SharedPathTerrainCache.invalidate(level);
        GroupPathingManager manager = INSTANCES.get(level);
        SurfaceShipNavigation.invalidateChunk(level, pos);
        ExhaustedPathResult.chunkChanged(level, pos, status);
        DeploymentSearch.chunkChanged(level, pos, status);
    }

    /**
     * Ships report their own pending search. Any other unit counts as searching only while pathing
     * is enabled, the unit is in a server level, and its record in the formation's group is
     * flagged pending.
     */
    public static boolean isSearching(BaseCombatEntity entity) {
        if (entity.getNavigation() instanceof SurfaceShipNavigation ship) return ship.isSearchPending();
        if (!(entity.level() instanceof ServerLevel world) || !ENABLED) return false;
        GroupPathingManager manager = INSTANCES.get(world);
        GroupPathGroup group = manager == null ? null : manager.groups.get(entity.getFormationUUID());
        EntityRecord record = group == null ? null : group.entities.get(entity.getUUID());
        return record != null && record.pending;
    }

    private GroupPathingManager(ServerLevel level) {
        this.level = level;
    }

    /**
     * Creates the level's manager on first use. A null level is rejected with an exception so it
     * never becomes a map key.
     */
    public static GroupPathingManager get(ServerLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("level == null");
        }
        return INSTANCES.computeIfAbsent(level, GroupPathingManager::new);
    }

    /**
     * Clears the static state of the related pathing subsystems, disables every manager, and then
     * drops them all, so the next call to get builds a fresh manager.
     */
    public static void clearAll() {
        SharedPathTerrainCache.clearAll();
        PathingBudget.clearAll();
        NavyCombatTargets.clearAll();
        BaseCombatNavigation.clearDebugPaths();
        SurfaceShipNavigation.clearAll();
        MarchFormationManager.clearAll();
        for (GroupPathingManager manager : INSTANCES.values()) {
            manager.disable();
        }
        INSTANCES.clear();
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * Does nothing when the flag is unchanged. Disabling clears every manager. Enabling only flips
     * the flag, and groups form again as units register.
     */
    public static void setEnabled(boolean enabled) {
        if (ENABLED == enabled) {
            return;
        }
        ENABLED = enabled;
        if (!enabled) {
            for (GroupPathingManager manager : INSTANCES.values()) {
                manager.disable();
            }
        }
    }

    /**
     * Four subsystem steps run every tick, but the first one rotates with game time. At time 6,
     * floorMod gives 2, so the order is march formations, ships, world tasks, then this manager.
     */
    public static void tickWorld(ServerLevel level) {
        // Every 20 ticks the owners of exhausted-result watches are pruned for this level.
        if (level.getGameTime() % 20L == 0L) ExhaustedPathResult.pruneOwners(level);
        GroupPathingManager manager = INSTANCES.get(level);
        if (manager != null
                && !manager.debugPathViewers.isEmpty()
                && level.getGameTime() % 10L == 0L) {
            manager.debugPathsDirty = true;
        }
        int first = Math.floorMod(level.getGameTime(), 4);
        for (int i = 0; i < 4; i++) switch ((first + i) % 4) {
            case 0 -> PathingTaskManagerRegistry.getInstance().executeWorldTasks(level);
            case 1 -> {
                // The manager is looked up again so that this step uses whichever manager is
                // registered when it runs.
                manager = INSTANCES.get(level);
                if (ENABLED && manager != null) manager.tick();
            }
            case 2 -> MarchFormationManager.tickWorld(level);
            case 3 -> SurfaceShipNavigation.tickWorld(level);
            default -> {}
        }
        MarchSearchDebug.tick(level);
        if (!ENABLED && manager != null && manager.debugPathsDirty) {
            manager.broadcastDebugPaths(level);
            manager.debugPathsDirty = false;
        }
    }

    /**
     * Calls with any null argument are ignored. Off-thread calls copy the position with
     * immutable(), because a mutable BlockPos passed in could change before the queued task runs.
     */
    public static void handleBlockStateChange(ServerLevel level, BlockPos pos, BlockState oldState,
                                              BlockState newState) {
        if (level == null || pos == null || oldState == null || newState == null) {
            return;
        }
        if (!level.getServer().isSameThread()) {
            BlockPos immutablePos = pos.immutable();
            level.getServer().tell(new TickTask(level.getServer().getTickCount(),
                    () -> handleBlockStateChangeOnServerThread(level, immutablePos, oldState, newState)));
            return;
        }
        handleBlockStateChangeOnServerThread(level, pos, oldState, newState);
    }

    /**
     * Caches are always invalidated first. The navigation-impact check is skipped when nothing
     * watches the level and no groups exist. Only changes that PathTerrainChange says affect
     * navigation reach deployment search and the exhausted-result watches, and, when pathing is
     * enabled and a manager exists, the groups.
     */
    private static void handleBlockStateChangeOnServerThread(ServerLevel level, BlockPos pos,
                                                            BlockState oldState, BlockState newState) {
        // 方块变化后先清空共享地形采样和水面航行缓存。
        SharedPathTerrainCache.invalidate(level);
        SurfaceShipNavigation.invalidateBlock(level, pos, oldState, newState);
        GroupPathingManager manager = INSTANCES.get(level);
        if (!DeploymentSearch.watching(level) && !ExhaustedPathResult.watching(level)
                && (manager == null || manager.groups.isEmpty())) {
            return;
        }
        if (!PathTerrainChange.affectsNavigation(level, pos, oldState, newState)) {
            return;
        }
        DeploymentSearch.blockChanged(level, pos, oldState, newState);
        ExhaustedPathResult.blockChanged(level, pos, oldState, newState);
        if (!ENABLED) return;
        if (manager == null) return;
        manager.onBlockStateChange(pos);
    }

    /**
     * 同组且非敌对的两个成员中，只有一方处于跟随路径时忽略二者的进入碰撞。
     */
    public static boolean ignoresEntryCollision(Entity first, Entity second) {
        // Both entities must be in the same server level and map to distinct, live combat units in
        // the same formation, and each unit needs a record in that formation's group. The result
        // is true only when exactly one of the two is on a following assignment and the two are
        // not enemies, so two followers or two non-followers still collide.
        if (!ENABLED || first == null || second == null || first == second || first.level() != second.level()
                || !(first.level() instanceof ServerLevel world)) {
            return false;
        }
        BaseCombatEntity firstMember = collisionMember(first);
        BaseCombatEntity secondMember = collisionMember(second);
        if (firstMember == null || secondMember == null || firstMember == secondMember
                || firstMember.isRemoved() || secondMember.isRemoved()) return false;
        UUID groupId = firstMember.getFormationUUID();
        if (groupId == null || !groupId.equals(secondMember.getFormationUUID())) return false;
        GroupPathingManager manager = INSTANCES.get(world);
        GroupPathGroup group = manager == null ? null : manager.groups.get(groupId);
        if (group == null) return false;
        EntityRecord firstRecord = group.entities.get(firstMember.getUUID());
        EntityRecord secondRecord = group.entities.get(secondMember.getUUID());
        if (firstRecord == null || secondRecord == null) return false;
        boolean firstFollowing = firstRecord.assignment != null && firstRecord.assignment.isFollowing();
        boolean secondFollowing = secondRecord.assignment != null && secondRecord.assignment.isFollowing();
        return firstFollowing != secondFollowing && !ServerRelationHelper.isEnemyRelation(firstMember, secondMember);
    }

    /**
     * 取碰撞体对应的作战单位：本身、控制它的乘客，或以它为碰撞目标的乘客。
     */
    private static BaseCombatEntity collisionMember(Entity body) {
        // A unit counts for a body only if its collision-size target is that body. The controlling
        // passenger is checked before the other passengers, and null is returned when no such unit
        // rides the body.
        if (body instanceof BaseCombatEntity unit) return unit;
        if (body.getControllingPassenger() instanceof BaseCombatEntity unit
                && unit.getCollisionSizeTarget() == body) {
            return unit;
        }
        for (Entity passenger : body.getPassengers()) {
            if (passenger instanceof BaseCombatEntity unit
                    && unit.getCollisionSizeTarget() == body) {
                return unit;
            }
        }
        return null;
    }

    public void registerEntity(UUID groupId, BlockPos targetPos, BaseCombatEntity entity) {
        // Units with a NavyDeckNavigator are skipped, and ship units register their route group
        // with their own navigation, both before any null checks. A unit must also support
        // independent navigation, and shouldUseLongDistancePathing must accept the target. The
        // group is created the first time its UUID is registered.
        if (entity != null && NavyDeckNavigator.of(entity) != null) return;
        if (entity != null && entity.getNavigation() instanceof SurfaceShipNavigation ship) {
            ship.registerRouteGroup(groupId);
            return;
        }
        if (groupId == null || targetPos == null || entity == null) {
            return;
        }
        if (!ENABLED) {
            return;
        }
        if (!entity.canUseIndependentNavigation()) {
            return;
        }
        if (!SableEntityRotationCompat.shouldUseLongDistancePathing(entity, targetPos)) {
            return;
        }
        GroupPathGroup group = groups.get(groupId);
        if (group == null) {
            group = new GroupPathGroup(groupId);
            groups.put(groupId, group);
            if (debugEnabled(this.level)) {
                LOGGER.info("GroupPath | create groupId={}", groupId);
            }
        }
        group.register(entity, targetPos);
    }

    public void unregisterEntity(UUID groupId, UUID entityId) {
        // Ship route groups are unregistered even when the ids are null or pathing is disabled. A
        // group that becomes removable here is dropped at once instead of waiting for the next
        // tick.
        SurfaceShipNavigation.unregisterRouteGroup(this.level, groupId, entityId);
        if (groupId == null || entityId == null) {
            return;
        }
        if (!ENABLED) {
            return;
        }
        GroupPathGroup group = groups.get(groupId);
        if (group == null) {
            return;
        }
        group.remove(entityId);
        if (group.isRemovable()) {
            groups.remove(groupId);
        }
    }

    public boolean isSearchPending(UUID groupId, UUID entityId) {
        if (groupId == null || entityId == null) return false;
        GroupPathGroup group = groups.get(groupId);
        EntityRecord record = group == null ? null : group.entities.get(entityId);
        // Also returns true while the group's current task is anchored on this unit's record, even
        // if the record's own pending flag is clear.
        return record != null && (record.pending || group.currentTask != null
                && group.currentTask.anchor == record);
    }

    public boolean hasTerminalFailure(UUID groupId, UUID entityId, BlockPos target) {
        if (groupId == null || entityId == null) return false;
        GroupPathGroup group = groups.get(groupId);
        EntityRecord record = group == null ? null : group.entities.get(entityId);
        // Only a failure stored on the record, whose watch is still valid, counts as terminal.
        // Objects.equals lets a null target match a null record target.
        return record != null && Objects.equals(target, record.targetPos)
                && record.failedQuery != null && record.failedQuery.watch.valid();
    }

    /**
     * Returns null when pathing is disabled, when the group or record is missing, when no
     * assignment exists yet, or when the assignment is inactive. The debug log lines show which of
     * these cases applied.
     */
    public PathAssignment getAssignment(UUID groupId, UUID entityId) {
        if (groupId == null || entityId == null) {
            return null;
        }
        if (!ENABLED) {
            return null;
        }
        GroupPathGroup group = groups.get(groupId);
        if (group == null) {
            if (debugEnabled(this.level)) {
                logDebug(this.level, "GroupPathDiag | assignment missing_group groupId={} entity={}", groupId, entityId);
            }
            return null;
        }
        EntityRecord record = group.entities.get(entityId);
        if (record == null || record.assignment == null) {
            if (debugEnabled(this.level) && record != null) {
                // 每个实体最多每 100 tick 输出一次等待分配的诊断。
                if (record.lastDiagnosticTick == Long.MIN_VALUE || this.level.getGameTime() - record.lastDiagnosticTick >= 100L) {
                    record.lastDiagnosticTick = this.level.getGameTime();
                    logDebug(this.level, "GroupPathDiag | assignment waiting groupId={} entity={} pending={} paused={} reason={}",
                            groupId, entityId, record.pending, record.failedQuery != null,
                            record.failedQuery == null ? "none" : record.failedQuery.reason);
                }
            }
            return null;
        }
        if (!record.assignment.isActive()) {
            if (debugEnabled(this.level)) {
                logDebug(this.level, "GroupPathDiag | assignment inactive groupId={} entity={}", groupId, entityId);
            }
            return null;
        }
        return record.assignment;
    }

    /**
     * 仅当记录的失败原因为搜索耗尽、目标与起点未变、单位已在路径终点附近（或无分配）
     * 且通行配置与观察结果仍有效时，才视为不可达。
     */
    public boolean isPathingUnreachable(UUID groupId, UUID entityId) {
        if (groupId == null || entityId == null || !ENABLED) return false;
        GroupPathGroup group = groups.get(groupId);
        if (group == null) return false;
        EntityRecord record = group.entities.get(entityId);
        FailedQuery query = record == null ? null : record.failedQuery;
        // hasNewOrigin is checked against the unit's current pathing block position, so a unit
        // that has moved since the failed search is not reported as unreachable.
        return query != null
                && query.reason == GroupPathfinder.StopReason.EXHAUSTED
                && query.target.equals(record.targetPos)
                && !query.watch.hasNewOrigin(getEntityPathingBlockPos(record.entity))
                && (record.assignment == null || record.assignment.isNearEndNode(record.entity, 2.0))
                && query.profile.equals(MarchPathSearch.traversalProfile(java.util.List.of(record.entity)))
                && query.watch.validFor(java.util.List.of(record.entity));
    }

    /**
     * Enabling sends the current snapshot of path nodes straight away. Disabling sends an empty
     * list with the flag off so the player's client clears its display.
     */
    public void setDebugPathsEnabled(ServerPlayer player, boolean enabled) {
        if (player == null) {
            return;
        }
        if (enabled) {
            this.debugPathViewers.add(player.getUUID());
            MarchSearchDebug.setViewer(this.level, player, true);
            ServerPacketHandler.sendGroupPathDebugNodes(player, true, getDebugPathPositionsSnapshot());
        } else {
            this.debugPathViewers.remove(player.getUUID());
            MarchSearchDebug.setViewer(this.level, player, false);
            ServerPacketHandler.sendGroupPathDebugNodes(player, false, Collections.emptyList());
        }
    }

    public boolean isDebugPathsEnabled(ServerPlayer player) {
        return player != null && this.debugPathViewers.contains(player.getUUID());
    }

    /**
     * Clears every group, notifies the debug viewers, empties the global cache and closes every
     * retained failure watch. The manager object stays in INSTANCES unless clearAll removes it.
     */
    private void disable() {
        for (GroupPathGroup group : this.groups.values()) {
            group.clearAll();
        }
        this.groups.clear();
        clearDebugViewers();
        this.globalCache.clear();
        this.failedQueries.forEach(query -> query.watch.close());
        this.failedQueries.clear();
        this.debugPathsDirty = false;

    }

    /**
     * Search debug state is cleared even when there are no viewers. Only players who are still
     * online get the empty packet; the rest are simply forgotten.
     */
    private void clearDebugViewers() {
        MarchSearchDebug.clear(this.level);
        if (this.debugPathViewers.isEmpty()) {
            return;
        }
        if (this.level != null) {
            Iterator<UUID> iterator = this.debugPathViewers.iterator();
            while (iterator.hasNext()) {
                UUID playerId = iterator.next();
                ServerPlayer player = this.level.getServer().getPlayerList().getPlayer(playerId);
                if (player != null) {
                    ServerPacketHandler.sendGroupPathDebugNodes(player, false, Collections.emptyList());
                }
            }
        }
        this.debugPathViewers.clear();
    }

    private void tick() {
        // 按游戏时间轮转遍历起点，避免总是同几组先执行。
        ArrayList<Map.Entry<UUID, GroupPathGroup>> scheduled = new ArrayList<>(this.groups.entrySet());
        if (!scheduled.isEmpty()) {
            Collections.rotate(scheduled, -Math.floorMod(this.level.getGameTime(), scheduled.size()));
        }
        Iterator<Map.Entry<UUID, GroupPathGroup>> iterator = scheduled.iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, GroupPathGroup> entry = iterator.next();
            GroupPathGroup group = entry.getValue();
            try {
                group.tick(this.level);
            } catch (RuntimeException | LinkageError e) {
                // 寻路出错时记录并移除整组，而不是每 tick 重复抛出。
                LOGGER.warn("GroupPath | removing group after pathing failure groupId={}", entry.getKey(), e);
                group.clearAll();
                markDebugPathsDirty();
                this.groups.remove(entry.getKey());
                continue;
            }
            if (group.isRemovable()) {
                if (debugEnabled(this.level)) {
                    LOGGER.info("GroupPath | remove groupId={}", entry.getKey());
                }
                markDebugPathsDirty();
                this.groups.remove(entry.getKey());
            }
        }
        // Debug nodes are broadcast at most once per tick, after all removals.
        if (this.debugPathsDirty) {
            broadcastDebugPaths(this.level);
            this.debugPathsDirty = false;
        }
        // Entries in the global path cache are aged against the current game time.
        this.globalCache.prune(this.level.getGameTime());
        // 释放已失效的失败缓存。
        this.failedQueries.removeIf(query -> {
            if (query.watch.valid()) return false;
            query.watch.close();
            return true;
        });
    }

    /**
     * Offers the changed position to every group at the same game time. One group throwing does
     * not stop the others, and a true result from any group marks the debug paths dirty for the
     * next broadcast.
     */
    private void onBlockStateChange(BlockPos pos) {
        if (this.groups.isEmpty()) {
            return;
        }
        long now = this.level.getGameTime();
        boolean removedAny = false;
        for (GroupPathGroup group : this.groups.values()) {
            try {
                if (group.handleBlockStateChange(pos, now)) {
                    removedAny = true;
                }
            } catch (RuntimeException e) {
                // 单组处理失败时仅记录警告，继续处理其余组。
                LOGGER.warn("GroupPath | ignored block-change path update at {} after incompatible or stale path state", pos, e);
            }
        }
        if (removedAny) {
            markDebugPathsDirty();
        }
    }

    /*
     * Decides whether a group-moving combat entity can stand at a block position and turns a commanded
     * destination into a reachable one. The checks stack in a fixed order: world border and loaded
     * chunks, then block headroom over a square footprint, then open trapdoors, gates and ground
     * clearance, then floor support from blocks, climbables or fluid. The command-target resolver
     * first tries the exact target and the block above it, then hands off to a bounded neighbourhood
     * search that it drives to completion. Finished block lists are wrapped as navigation paths whose
     * nodes all share one node type.
     */

    /**
     * Order matters: climbables pass before collision is checked, and cobweb is rejected before
     * the door and fence-gate exemptions. Any other block counts as blocking only when its
     * collision shape at this position is non-empty, so a null or air state never blocks.
     */
    private static boolean isBlockingState(ServerLevel level, BlockPos pos, BlockState state) {
        if (state == null || level == null || pos == null || state.isAir()) {
            return false;
        }
        if (VerticalTraversalHelper.isPathfindingClimbable(state)) {
            return false;
        }
        if (state.is(Blocks.COBWEB)) {
            return true;
        }
        if (isDoorUsableForNavigation(state) || FenceGatePathingHelper.isUsableFenceGate(state)) {
            return false;
        }
        return !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * A closed door still counts as usable when its type can be opened by hand, so only doors that
     * cannot be hand-opened and are shut fall through to the collision check.
     */
    private static boolean isDoorUsableForNavigation(BlockState state) {
        if (state.getBlock() instanceof DoorBlock doorBlock) {
            return state.getValue(DoorBlock.OPEN) || doorBlock.type().canOpenByHand();
        }
        return false;
    }

    /**
     * Checks that a width-by-width column, height blocks tall, is free above the base block. Width
     * and height below 1 are raised to 1, and any unloaded chunk in range makes the answer false.
     */
    private static boolean hasClearance(ServerLevel level, int baseX, int baseY, int baseZ, int clearanceWidth, int clearanceHeight) {
        if (level == null) {
            return false;
        }
        int width = Math.max(1, clearanceWidth);
        int height = Math.max(1, clearanceHeight);

        // The chunk scan reaches one block outside the footprint on every side. For baseX 15 and
        // width 2 it covers x 14 to 17, so chunk columns 0 and 1 must both be loaded.
        for (int x = (baseX - 1) >> 4; x <= (baseX + width) >> 4; x++) {
            for (int z = (baseZ - 1) >> 4; z <= (baseZ + width) >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }

        int worldMin = level.getMinBuildHeight();
        int worldMax = level.getMaxBuildHeight() - 1;
        if (baseY < worldMin || baseY > worldMax) {
            return false;
        }

        // A raised floor inside the base block needs one extra block of headroom.
        double floor = PathNodeSurfaceHelper.getFloorLevel(level, new BlockPos(baseX, baseY, baseZ), width);
        // For example, a half-slab floor at baseY + 0.5 with height 2 makes the loop below test
        // three layers, and the top layer must still fit under the build limit.
        if (floor > baseY + 0.0001) {
            height++;
        }
        int topY = baseY + height - 1;
        if (topY > worldMax) {
            return false;
        }

        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < height; dy++) {
            int y = baseY + dy;
            for (int dx = 0; dx < width; dx++) {
                int x = baseX + dx;
                for (int dz = 0; dz < width; dz++) {
                    int z = baseZ + dz;
                    mutable.set(x, y, z);
                    BlockState state = level.getBlockState(mutable);
                    // Only the bottom layer may hold a partial floor block; the same block higher
                    // up is treated as an obstacle.
                    if (dy == 0 && isPartialFloorSupport(level, mutable)) {
                        continue;
                    }
                    if (TrapdoorPathingHelper.isTrapdoorOpen(state)) {
                        continue;
                    }
                    if (isBlockingState(level, mutable, state)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private static boolean hasClearance(ServerLevel level, BlockPos pos, int clearanceWidth, int clearanceHeight) {
        if (pos == null) {
            return false;
        }
        return hasClearance(level, pos.getX(), pos.getY(), pos.getZ(), clearanceWidth, clearanceHeight);
    }

    private static boolean isPartialFloorSupport(ServerLevel level, BlockPos pos) {
        return PathSurfaceSupport.hasPartialCenterSupport(level, pos);
    }

    /**
     * Keeps the base low enough for the whole clearance column to fit in the world. With a max
     * build height of 320 and clearance height 2, a y of 400 becomes 318; the outer Math.max keeps
     * the range valid when the clearance is taller than the world.
     */
    private static int clampTargetBaseY(ServerLevel level, int y, int clearanceHeight) {
        if (level == null) {
            return y;
        }
        int worldMin = level.getMinBuildHeight();
        int worldMaxBase = level.getMaxBuildHeight() - Math.max(1, clearanceHeight);
        return Mth.clamp(y, worldMin, Math.max(worldMin, worldMaxBase));
    }

    /**
     * Same as the six-argument form with gate breaching turned off.
     */
    static boolean isLoadedStandable(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width, int height) {
        return isLoadedStandable(level, entity, pos, width, height, false);
    }

    /**
     * Terrain checks run first, so gate and ground-clearance checks only run for positions that
     * already have loaded, clear and supported terrain.
     */
    static boolean isLoadedStandable(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width, int height, boolean allowGateBreach) {
        return isLoadedTerrainStandable(level, entity, pos, width, height)
                && hasGateClearance(level, entity, pos, width, height, allowGateBreach);
    }

    /**
     * Combines the cached headroom check, the open-trapdoor check and floor support; each later
     * check runs only if the earlier one passed.
     */
    static boolean isLoadedTerrainStandable(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width, int height) {
        return isLoadedClearance(level, pos, width, height)
                && hasOpenTrapdoorClearance(level, entity, pos, width, height)
                && isPathTargetSupported(level, entity, pos, width, height);
    }

    /**
     * Builds a body box centred on the footprint at its floor level and asks whether an open
     * trapdoor intersects it. A null entity always fails.
     */
    private static boolean hasOpenTrapdoorClearance(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width, int height) {
        if (entity == null) {
            return false;
        }
        Entity body = resolveClearanceTarget(entity);
        if (body == null) {
            body = entity;
        }
        // When the requested width is larger than the entity's own clearance width, the box takes
        // the larger of that width and the real body width. For clearance width 1, body width 0.6
        // and width 2, the span is 2.0; otherwise the real body width is used.
        double span = width > resolveClearanceWidth(entity)
                ? Math.max(width, body.getBbWidth())
                : body.getBbWidth();
        double bodyHeight = height > resolveClearanceHeight(entity)
                ? Math.max(height, body.getBbHeight())
                : body.getBbHeight();
        Vec3 feet = new Vec3(
                pos.getX() + width * 0.5,
                PathNodeSurfaceHelper.getFloorLevel(level, pos, width),
                pos.getZ() + width * 0.5);
        return !OpenTrapdoorCollision.blocksPosition(level, feet, span, bodyHeight);
    }

    private static boolean hasGateClearance(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width, int height) {
        return hasGateClearance(level, entity, pos, width, height, false);
    }

    /**
     * Repeats the open-trapdoor check, then requires that no gate blocks the body box and that
     * ground clearance holds at the footprint centre. Both ends of the ground check are the same
     * point, so it tests standing still rather than moving.
     */
    private static boolean hasGateClearance(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width, int height, boolean allowGateBreach) {
        if (!hasOpenTrapdoorClearance(level, entity, pos, width, height)) {
            return false;
        }
        Entity body = resolveClearanceTarget(entity);
        if (body == null) {
            body = entity;
        }
        // Unlike the trapdoor check, a wider request uses the requested width as it is, not the
        // maximum with the body width.
        double span = width > resolveClearanceWidth(entity) ? (double) width : body.getBbWidth();
        double bodyHeight = height > resolveClearanceHeight(entity) ? (double) height : body.getBbHeight();
        double floor = PathNodeSurfaceHelper.getFloorLevel(level, pos, width);
        double x = pos.getX() + width * 0.5;
        double z = pos.getZ() + width * 0.5;
        return !GateIndex.blocksPosition(entity,
                new net.minecraft.world.phys.AABB(
                        x - span * 0.5,
                        floor,
                        z - span * 0.5,
                        x + span * 0.5,
                        floor + bodyHeight,
                        z + span * 0.5),
                allowGateBreach)
                && NavyGroundClearance.clear(
                        body,
                        new Vec3(x, floor, z),
                        new Vec3(x, floor, z),
                        span,
                        bodyHeight,
                        false);
    }

    /**
     * Both opposite corners of the footprint must lie inside the world border, and the chunks
     * under the exact footprint must be loaded before the shared cache is consulted.
     */
    static boolean isLoadedClearance(ServerLevel level, BlockPos pos, int width, int height) {
        if (pos == null
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.getWorldBorder().isWithinBounds(pos.offset(width - 1, 0, width - 1))) {
            return false;
        }

        for (int x = pos.getX() >> 4; x <= (pos.getX() + width - 1) >> 4; x++) {
            for (int z = pos.getZ() >> 4; z <= (pos.getZ() + width - 1) >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }

        // The supplied check runs the full headroom test, including its wider one-block chunk
        // margin, only when the cache asks for it.
        return SharedPathTerrainCache.clearance(level, pos, width, height, () ->
                hasClearance(level, pos, width, height));
    }

    /**
     * Unlike isLoadedStandable, this uses the uncached headroom check and does not check the world
     * border.
     */
    static boolean isPathTargetValid(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int clearanceWidth, int clearanceHeight) {
        return hasClearance(level, pos, clearanceWidth, clearanceHeight)
                && hasGateClearance(level, entity, pos, clearanceWidth, clearanceHeight)
                && isPathTargetSupported(level, entity, pos, clearanceWidth, clearanceHeight);
    }

    /**
     * A one-block footprint uses the single-node rules. Wider footprints accept the first kind of
     * support found, in this order: a climbable block in the base layer, usable fluid, a collision
     * just below the body, then a surface-support test over the whole footprint.
     */
    static boolean isPathTargetSupported(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int clearanceWidth, int clearanceHeight) {
        if (entity == null || pos == null || level == null) {
            return false;
        }
        int width = Math.max(1, clearanceWidth);
        if (width == 1) {
            return isSingleNodeSupported(level, entity, pos, clearanceHeight);
        }
        if (hasFootprintClimbableSupport(level, pos, width)) {
            return true;
        }
        if (hasFootprintFluidSupport(level, entity, pos, width)) {
            return true;
        }
        return hasFootprintGroundSupport(level, entity, pos, width)
                || PathSurfaceSupport.hasFootprintSupport(level, pos, width);
    }

    /**
     * Climbables, ladder entries and standable landings are accepted first. Unwaterlogged fluid in
     * the position, or directly below it, then decides the answer by itself through
     * canUseFluidSupport, even if there is solid ground further down.
     */
    private static boolean isSingleNodeSupported(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int clearanceHeight) {
        BlockState state = level.getBlockState(pos);
        if (VerticalTraversalHelper.isPathfindingClimbable(state)) {
            return true;
        }
        int height = Math.max(1, clearanceHeight);
        if (VerticalTraversalHelper.isPassableLadderEntry(level, pos, height)
                || VerticalTraversalHelper.isStandableLanding(level, pos, height)) {
            return true;
        }
        FluidState fluidState = state.getFluidState();
        // Waterlogged blocks are skipped here, so they are judged as ground by the checks further
        // down rather than as fluid.
        if (!fluidState.isEmpty() && !WaterloggedPathingHelper.isWaterlogged(state)) {
            return canUseFluidSupport(entity, fluidState);
        }
        BlockPos belowPos = pos.below();
        BlockState belowState = level.getBlockState(belowPos);
        FluidState belowFluid = belowState.getFluidState();
        if (!belowFluid.isEmpty() && !WaterloggedPathingHelper.isWaterlogged(belowState)) {
            return canUseFluidSupport(entity, belowFluid);
        }
        return belowState.isFaceSturdy(level, belowPos, Direction.UP)
                || PathSurfaceSupport.hasFootprintSupport(level, pos, 1)
                || hasFootprintGroundSupport(level, entity, pos, 1);
    }

    private static boolean hasFootprintClimbableSupport(ServerLevel level, BlockPos pos, int width) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < width; dx++) {
            int x = pos.getX() + dx;
            for (int dz = 0; dz < width; dz++) {
                int z = pos.getZ() + dz;
                mutable.set(x, pos.getY(), z);
                if (VerticalTraversalHelper.isPathfindingClimbable(level.getBlockState(mutable))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cells are scanned row by row, and the first cell with unwaterlogged fluid in it or below it
     * decides the result. A later cell with dry ground cannot override a rejected fluid cell.
     */
    private static boolean hasFootprintFluidSupport(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width) {
        if (entity == null) {
            return false;
        }
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < width; dx++) {
            int x = pos.getX() + dx;
            for (int dz = 0; dz < width; dz++) {
                int z = pos.getZ() + dz;
                mutable.set(x, pos.getY(), z);
                BlockState state = level.getBlockState(mutable);
                FluidState fluidState = state.getFluidState();
                if (!fluidState.isEmpty() && !WaterloggedPathingHelper.isWaterlogged(state)) {
                    return canUseFluidSupport(entity, fluidState);
                }
                BlockPos below = mutable.below();
                BlockState belowState = level.getBlockState(below);
                FluidState belowFluid = belowState.getFluidState();
                if (!belowFluid.isEmpty() && !WaterloggedPathingHelper.isWaterlogged(belowState)) {
                    return canUseFluidSupport(entity, belowFluid);
                }
            }
        }
        return false;
    }

    /**
     * Water can be used in three ways: the entity can stand on the fluid, its navigation can
     * float, or its clearance target is already in water. Any non-water fluid the entity cannot
     * stand on is refused.
     */
    private static boolean canUseFluidSupport(BaseCombatEntity entity, FluidState fluidState) {
        if (entity == null || fluidState.isEmpty()) {
            return false;
        }
        if (entity.canStandOnFluid(fluidState)) {
            return true;
        }
        if (fluidState.is(FluidTags.WATER)
                && entity.getNavigation() != null
                && entity.getNavigation().canFloat()) {
            return true;
        }
        if (!fluidState.is(FluidTags.WATER)) {
            return false;
        }
        Entity sizeTarget = resolveClearanceTarget(entity);
        return sizeTarget != null && sizeTarget.isInWater();
    }

    /**
     * Places a box of the clearance target's real size at the footprint centre, moves it 0.05 down
     * and reports support if that box collides with anything. For pos (10,64,10), width 2 and a
     * 0.6-by-1.8 body, the tested box spans x and z 10.7 to 11.3 and y 63.95 to 65.75.
     */
    private static boolean hasFootprintGroundSupport(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width) {
        Entity sizeTarget = resolveClearanceTarget(entity);
        Entity collisionEntity = sizeTarget == null ? entity : sizeTarget;
        if (collisionEntity == null) {
            return false;
        }
        // Dimensions are floored at 0.1, so a zero-sized entity still produces a box that can
        // collide.
        double bbWidth = Math.max(0.1, collisionEntity.getBbWidth());
        double bbHeight = Math.max(0.1, collisionEntity.getBbHeight());
        double centerX = pos.getX() + width * 0.5;
        double centerZ = pos.getZ() + width * 0.5;
        AABB aabb = new AABB(
                centerX - bbWidth * 0.5,
                pos.getY(),
                centerZ - bbWidth * 0.5,
                centerX + bbWidth * 0.5,
                pos.getY() + bbHeight,
                centerZ + bbWidth * 0.5);
        AABB below = aabb.move(0.0, -0.05, 0.0);
        return !level.noCollision(collisionEntity, below);
    }

    /**
     * Searches strictly above the clamped start and returns Integer.MIN_VALUE as the not-found
     * value. For start 64, maxRaise 6 and a high build limit, it tests y 65 to 70; a negative
     * maxRaise tests nothing.
     */
    private static int findFirstClearYAtOrAbove(ServerLevel level, BlockPos origin, int clearanceWidth, int clearanceHeight, int maxRaise) {
        if (level == null || origin == null) {
            return Integer.MIN_VALUE;
        }
        int startY = clampTargetBaseY(level, origin.getY(), clearanceHeight);
        int worldMaxBase = level.getMaxBuildHeight() - Math.max(1, clearanceHeight);
        int limit = Math.min(worldMaxBase, startY + Math.max(0, maxRaise));
        for (int y = startY + 1; y <= limit; y++) {
            if (hasClearance(level, origin.getX(), y, origin.getZ(), clearanceWidth, clearanceHeight)) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Scans down from the clamped start as far as the world's bottom, taking the first base with
     * headroom, gate clearance and support. It returns null when no such base exists.
     */
    private static BlockPos findSupportedTargetAtOrBelow(ServerLevel level, BaseCombatEntity entity, BlockPos origin, int clearanceWidth, int clearanceHeight) {
        if (level == null || entity == null || origin == null) {
            return null;
        }
        int startY = clampTargetBaseY(level, origin.getY(), clearanceHeight);
        int worldMin = level.getMinBuildHeight();
        for (int y = startY; y >= worldMin; y--) {
            if (!hasClearance(level, origin.getX(), y, origin.getZ(), clearanceWidth, clearanceHeight)) {
                continue;
            }
            BlockPos candidate = new BlockPos(origin.getX(), y, origin.getZ());
            if (hasGateClearance(level, entity, candidate, clearanceWidth, clearanceHeight)
                    && isPathTargetSupported(level, entity, candidate, clearanceWidth, clearanceHeight)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Within one column it lifts the origin to free air when lifting is allowed, accepts that
     * point if it is supported and gate-clear, and otherwise drops down to the nearest supported
     * base at or below it.
     */
    private static BlockPos resolveAdjustedTargetForColumn(ServerLevel level, BaseCombatEntity entity, BlockPos origin, int clearanceWidth, int clearanceHeight, boolean allowLift, int maxRaise) {
        if (level == null || entity == null || origin == null) {
            return null;
        }
        BlockPos candidate = origin;
        if (!hasClearance(level, candidate, clearanceWidth, clearanceHeight)) {
            if (!allowLift) {
                return null;
            }
            int liftedY = findFirstClearYAtOrAbove(level, candidate, clearanceWidth, clearanceHeight, maxRaise);
            if (liftedY == Integer.MIN_VALUE) {
                return null;
            }
            candidate = candidate.atY(liftedY);
        }
        if (hasGateClearance(level, entity, candidate, clearanceWidth, clearanceHeight)
                && isPathTargetSupported(level, entity, candidate, clearanceWidth, clearanceHeight)) {
            return candidate;
        }
        return findSupportedTargetAtOrBelow(level, entity, candidate, clearanceWidth, clearanceHeight);
    }

    /**
     * Clamps the padding to the range 4 to 12, then widens it to the clearance width. Padding 8
     * with width 3 gives 8, padding 20 gives 12, and width 14 gives 14.
     */
    private static int resolveTargetAdjustHorizontalRadius(int searchPadding, int clearanceWidth) {
        int radius = Math.max(4, searchPadding);
        radius = Math.min(12, radius);
        return Math.max(radius, clearanceWidth);
    }

    /**
     * At least clearance height plus 4, at most 16. With height 2 and padding 8, the result is
     * max(6, 8) = 8.
     */
    private static int resolveTargetAdjustUpwardLimit(int searchPadding, int clearanceHeight) {
        int desired = Math.max(4, clearanceHeight + 4);
        return Math.min(16, Math.max(desired, searchPadding));
    }

    /**
     * Doubles the base step budget, with a floor of 12, before passing it on to the shared
     * per-tick step resolver.
     */
    private static int resolveTargetAdjustStepsPerTick(int baseSteps, BaseCombatEntity entity, int clearanceWidth, int clearanceHeight) {
        int adjustedBase = Math.max(12, baseSteps * 2);
        return resolveStepsPerTick(adjustedBase, entity, clearanceWidth, clearanceHeight);
    }

    /**
     * Ship navigation resolves its own targets, and targets outside long-distance pathing are
     * returned unchanged. Any runtime or linkage error during the adjustment is logged and the
     * original target is returned, so callers always get a position back.
     */
    public static BlockPos resolveAdjustedCommandTarget(ServerLevel level, BaseCombatEntity entity, BlockPos targetPos) {
        if (entity != null && entity.getNavigation() instanceof SurfaceShipNavigation navigation) {
            return navigation.resolveCommandTarget(targetPos);
        }
        if (!SableEntityRotationCompat.shouldUseLongDistancePathing(entity, targetPos)) {
            return targetPos;
        }
        try {
            return resolveAdjustedCommandTargetUnsafe(level, entity, targetPos);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("GroupPath | failed to adjust command target entity={} target={}",
                    entity == null ? null : entity.getUUID(),
                    targetPos,
                    e);
            return targetPos;
        }
    }

    /**
     * Null arguments return the target unchanged. The exact target and the block above it are
     * tried first, each clamped to the world's height range, before the more costly neighbourhood
     * search runs.
     */
    private static BlockPos resolveAdjustedCommandTargetUnsafe(ServerLevel level, BaseCombatEntity entity, BlockPos targetPos) {
        if (level == null || entity == null || targetPos == null) {
            return targetPos;
        }
        int clearanceWidth = resolveClearanceWidth(entity);
        int clearanceHeight = resolveClearanceHeight(entity);
        int targetY = clampTargetBaseY(level, targetPos.getY(), clearanceHeight);
        BlockPos clampedTarget = new BlockPos(targetPos.getX(), targetY, targetPos.getZ());
        if (isPathTargetValid(level, entity, clampedTarget, clearanceWidth, clearanceHeight)) {
            return clampedTarget;
        }

        BlockPos standingAboveTarget = new BlockPos(targetPos.getX(), clampTargetBaseY(level, targetPos.getY() + 1, clearanceHeight), targetPos.getZ());
        if (isPathTargetValid(level, entity, standingAboveTarget, clearanceWidth, clearanceHeight)) {
            return standingAboveTarget;
        }

        // Configured padding below 8 is raised to 8, which also means the upward limit below is
        // never less than 8.
        int searchPadding = Math.max(8, ServerModConfig.INSTANCE.getGroupPathfindingSearchPadding());
        TargetAdjustmentSearch targetAdjustment = new TargetAdjustmentSearch(
                level,
                entity,
                targetPos,
                clearanceWidth,
                clearanceHeight,
                resolveTargetAdjustHorizontalRadius(searchPadding, clearanceWidth),
                resolveTargetAdjustUpwardLimit(searchPadding, clearanceHeight));
        // Run the whole search synchronously until it reports completion.
        while (!targetAdjustment.advance(Integer.MAX_VALUE)) {
        }
        // If the search finds nothing, the original unclamped target is returned rather than the
        // clamped one.
        BlockPos resolvedTarget = targetAdjustment.getResolvedTarget();
        return resolvedTarget == null ? targetPos : resolvedTarget;
    }

    public static Path buildNavigationPath(List<BlockPos> nodes, int startIndex) {
        return buildNavigationPath(nodes, startIndex, true);
    }

    /**
     * Nodes before startIndex are skipped, and the last list entry is always the path's target
     * even when reachesTarget is false. For five positions and startIndex 2, the path holds three
     * nodes. An empty or null list, or a startIndex past the end, gives null.
     */
    public static Path buildNavigationPath(List<BlockPos> nodes, int startIndex, boolean reachesTarget) {
        if (nodes == null || nodes.isEmpty() || startIndex >= nodes.size()) {
            return null;
        }
        int count = nodes.size() - startIndex;
        List<Node> pathNodes = new ArrayList<>(count);
        for (int i = startIndex; i < nodes.size(); i++) {
            BlockPos pos = nodes.get(i);
            Node node = new Node(pos.getX(), pos.getY(), pos.getZ());
            node.type = GROUP_PATH_NODE_TYPE;
            pathNodes.add(node);
        }
        return new GroupPath(pathNodes, nodes.get(nodes.size() - 1), reachesTarget);
    }

    // The entity whose position and size stand in for this one during pathing, or the entity itself.
    private static Entity resolveClearanceTarget(BaseCombatEntity entity) {
        if (entity == null) {
            return null;
        }
        Entity target = entity.getPathingPositionTarget();
        return target == null ? entity : target;
    }

    private static Vec3 getEntityPathingPosition(BaseCombatEntity entity) {
        return SableEntityRotationCompat.getLongDistancePathingPosition(resolveClearanceTarget(entity));
    }

    /*
     * Coordinates shared group pathfinding for one server level, with entities registered into groups
     * keyed by UUID. Each group keeps records of its members, a queue of pending requests, its shared
     * paths with an index of references into them, and removals scheduled for later ticks. On each
     * group tick, the group prunes its members, expires due path removals and updates entity states.
     * It then spends a bounded work budget on at most one GroupPathTask at a time, picking an anchor
     * from the queue and delivering each finished result. Static helpers size clearance footprints
     * from bounding boxes, and debug viewers receive deduplicated snapshots of path nodes.
     */

    /**
     * The native footprint width is passed, together with the entity, to
     * MarchFollowConstraint.width, which returns the value actually used.
     */
    public static int resolveClearanceWidth(BaseCombatEntity entity) {
        return MarchFollowConstraint.width(entity, resolveNativeClearanceWidth(entity));
    }

    /**
     * Width in whole blocks is floor(bbWidth + 1), at least 1: a 0.6 wide box gives floor(1.6) =
     * 1, and a 1.4 wide box gives 2. When there is no clearance target, the result is 1.
     */
    static int resolveNativeClearanceWidth(BaseCombatEntity entity) {
        Entity target = GroupPathingManager.resolveClearanceTarget(entity);
        if (target == null) {
            return 1;
        }
        return Math.max(1, Mth.floor(target.getBbWidth() + 1.0f));
    }

    public static int resolveClearanceHeight(BaseCombatEntity entity) {
        return MarchFollowConstraint.height(entity, resolveNativeClearanceHeight(entity));
    }

    /**
     * Same rounding as the width: a 1.95 tall box gives floor(2.95) = 2 blocks, and a missing
     * clearance target gives 1.
     */
    static int resolveNativeClearanceHeight(BaseCombatEntity entity) {
        Entity target = GroupPathingManager.resolveClearanceTarget(entity);
        if (target == null) {
            return 1;
        }
        return Math.max(1, Mth.floor(target.getBbHeight() + 1.0f));
    }

    /**
     * Scales the step budget inversely with footprint volume, so bulky entities expand fewer nodes
     * per tick. A volume of 2 or less keeps baseSteps. Otherwise the result is floor(baseSteps * 2
     * / volume), never below 1: with baseSteps 100 and volume 12 (2x2x3), it is floor(200 / 12) =
     * 16.
     */
    private static int resolveStepsPerTick(int baseSteps, BaseCombatEntity entity, int clearanceWidth, int clearanceHeight) {
        long volume = GroupPathingManager.resolvePathingWorkVolume(entity, clearanceWidth, clearanceHeight);
        if (volume <= 2L) {
            return Math.max(1, baseSteps);
        }
        return Math.max(1, (int)Math.floor((double)baseSteps * 2.0 / (double)volume));
    }

    /**
     * When a clearance target exists, its bounding box overrides the passed width and height, so
     * those arguments only count for a null entity or a null target. The product is taken in long,
     * so large sizes cannot overflow int.
     */
    private static long resolvePathingWorkVolume(BaseCombatEntity entity, int clearanceWidth, int clearanceHeight) {
        int width = Math.max(1, clearanceWidth);
        int height = Math.max(1, clearanceHeight);
        if (entity != null) {
            Entity target = GroupPathingManager.resolveClearanceTarget(entity);
            if (target != null) {
                width = Math.max(1, Mth.floor(target.getBbWidth() + 1.0f));
                height = Math.max(1, Mth.floor(target.getBbHeight() + 1.0f));
            }
        }
        return (long)width * (long)width * (long)height;
    }

    /**
     * FOLLOW_RANGE clamped to the range 64 to 128: a value of 32 becomes 64, and 200 becomes 128.
     */
    private static double resolveAttachRange(BaseCombatEntity entity) {
        double range = Math.max(entity.getAttributeValue(Attributes.FOLLOW_RANGE), DEFAULT_ATTACH_RANGE);
        return Math.min(range, MAX_ATTACH_RANGE);
    }

    private static BlockPos getEntityPathingBlockPos(BaseCombatEntity entity) {
        return BlockPos.containing(GroupPathingManager.getEntityPathingPosition(entity));
    }

    /**
     * A candidate that reaches the target always beats one that does not. Among two that do not,
     * the one ending closer wins. Every remaining tie, including all cases where both reach, goes
     * to fewer remaining nodes: both reaching with 5 against 8 remaining returns true.
     */
    private static boolean isBetterIntersectionCandidate(boolean reachesTarget, int remaining, double endDistanceSq, boolean bestReachesTarget, int bestRemaining, double bestEndDistanceSq) {
        if (reachesTarget != bestReachesTarget) {
            return reachesTarget;
        }
        if (!reachesTarget) {
            int endCompare = Double.compare(endDistanceSq, bestEndDistanceSq);
            if (endCompare != 0) {
                return endCompare < 0;
            }
        }
        return remaining < bestRemaining;
    }

    /**
     * The anchor is the minimum corner of a width by width footprint centred on the target's
     * long-distance pathing position. With x = 10.3 and width 2, anchorX = floor(9.3) = 9, so the
     * footprint spans blocks 9 and 10. Y is simply floored.
     */
    private static BlockPos resolveEntityAnchor(BaseCombatEntity entity, int clearanceWidth) {
        if (entity == null) {
            return null;
        }
        Entity target = GroupPathingManager.resolveClearanceTarget(entity);
        if (target == null) {
            return null;
        }
        int width = Math.max(1, clearanceWidth);
        Vec3 pathingPosition = SableEntityRotationCompat.getLongDistancePathingPosition(target);
        int anchorX = Mth.floor(pathingPosition.x - (double)width * 0.5);
        int anchorY = Mth.floor(pathingPosition.y);
        int anchorZ = Mth.floor(pathingPosition.z - (double)width * 0.5);
        return new BlockPos(anchorX, anchorY, anchorZ);
    }

    /**
     * Nodes are footprint minimum corners, so distance is measured to the footprint centre: node x
     * 9 with width 2 gives centreX 10.0. A null node yields Double.MAX_VALUE, which fails any
     * range comparison.
     */
    private static double getHorizontalDistanceSq(double x, double z, BlockPos node, int clearanceWidth) {
        if (node == null) {
            return Double.MAX_VALUE;
        }
        int width = Math.max(1, clearanceWidth);
        double centerX = (double)node.getX() + (double)width * 0.5;
        double centerZ = (double)node.getZ() + (double)width * 0.5;
        double dx = x - centerX;
        double dz = z - centerZ;
        return dx * dx + dz * dz;
    }

    /**
     * Horizontal check only. It compares squared distances, so no square root is taken.
     */
    private static boolean isEntityNearNode(BaseCombatEntity entity, BlockPos node, int clearanceWidth, double range) {
        if (entity == null || node == null) {
            return false;
        }
        Vec3 pathingPosition = GroupPathingManager.getEntityPathingPosition(entity);
        double distSq = GroupPathingManager.getHorizontalDistanceSq(pathingPosition.x, pathingPosition.z, node, clearanceWidth);
        return distSq <= range * range;
    }

    /**
     * The reference height comes from the clearance target when there is one, otherwise from the
     * entity. A node in an unloaded chunk returns false before its block state is read. On a
     * climbable block the tolerance is 1.0 rather than 1.5: reference y 65.4 against node y 64
     * passes on a normal block (1.4 <= 1.5) but fails on a climbable one.
     */
    private static boolean isEntityNearNodeVertical(BaseCombatEntity entity, BlockPos node) {
        if (entity == null || node == null) {
            return false;
        }
        Entity verticalTarget = GroupPathingManager.resolveClearanceTarget(entity);
        double referenceY = SableEntityRotationCompat.getLongDistancePathingPosition(verticalTarget == null ? entity : verticalTarget).y;
        if (!entity.level().hasChunkAt(node)) {
            return false;
        }
        boolean climbable = VerticalTraversalHelper.isPathfindingClimbable(entity.level().getBlockState(node));
        double verticalRange = climbable ? 1.0 : 1.5;
        return Math.abs(referenceY - (double)node.getY()) <= verticalRange;
    }

    /**
     * Additive operators bind tighter than the shift, so pos.getX() - 1 >> 4 is (x - 1) >> 4. For
     * x = 15 and width 2 this checks chunk columns 0 through 1. If any chunk in that block range
     * is not loaded, the method returns "unloaded" before reading any block state.
     */
    private static String describePathPoint(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int clearanceWidth, int clearanceHeight) {
        if (level == null || pos == null) {
            return "null";
        }
        int minChunkX = pos.getX() - 1 >> 4;
        int maxChunkX = pos.getX() + clearanceWidth >> 4;
        int minChunkZ = pos.getZ() - 1 >> 4;
        int maxChunkZ = pos.getZ() + clearanceWidth >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) != null) continue;
                return "unloaded";
            }
        }
        BlockState state = level.getBlockState(pos);
        BlockPos belowPos = pos.below();
        BlockState below = level.getBlockState(belowPos);
        double floorY = PathSurfaceSupport.getSupportedFloorLevel(level, pos);
        return "pos=" + pos + " block=" + String.valueOf(state.getBlock()) + " below=" + String.valueOf(below.getBlock()) + " clearance=" + GroupPathingManager.hasClearance(level, pos, clearanceWidth, clearanceHeight) + " supported=" + GroupPathingManager.isPathTargetSupported(level, entity, pos, clearanceWidth, clearanceHeight) + " partialCenter=" + PathSurfaceSupport.hasPartialCenterSupport(level, pos) + " footprint=" + PathSurfaceSupport.hasFootprintSupport(level, pos, Math.max(1, clearanceWidth)) + " floorY=" + floorY;
    }

    /**
     * Spans are computed in long, so max - min cannot overflow, and inverted bounds give a
     * non-positive span that is rejected. The volume cap 402653184 equals 1024 * 1024 * 384, the
     * product of the per-axis caps.
     */
    private static boolean isNavigationRegionReasonable(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        long spanX = (long)maxX - (long)minX + 1L;
        long spanY = (long)maxY - (long)minY + 1L;
        long spanZ = (long)maxZ - (long)minZ + 1L;
        if (spanX <= 0L || spanY <= 0L || spanZ <= 0L) {
            return false;
        }
        if (spanX > MAX_NAVIGATION_REGION_HORIZONTAL_SPAN || spanZ > MAX_NAVIGATION_REGION_HORIZONTAL_SPAN) {
            return false;
        }
        if (spanY > MAX_NAVIGATION_REGION_VERTICAL_SPAN) {
            return false;
        }
        long volume = spanX * spanY * spanZ;
        return volume <= MAX_NAVIGATION_REGION_VOLUME;
    }

    /**
     * Copies door, float and fence flags from the entity's own node evaluator. Without a
     * navigation or a source evaluator, only canPassDoors is set to true and the other flags keep
     * whatever the evaluator already had.
     */
    private static void applyNavigationSettings(BaseCombatEntity entity, NodeEvaluator evaluator) {
        if (entity == null || evaluator == null) {
            return;
        }
        if (entity.getNavigation() == null) {
            evaluator.setCanPassDoors(true);
            return;
        }
        NodeEvaluator source = entity.getNavigation().getNodeEvaluator();
        if (source == null) {
            evaluator.setCanPassDoors(true);
            return;
        }
        evaluator.setCanPassDoors(source.canPassDoors());
        evaluator.setCanOpenDoors(source.canOpenDoors());
        evaluator.setCanFloat(source.canFloat());
        evaluator.setCanWalkOverFences(source.canWalkOverFences());
    }

    /**
     * BaseCombatNavigation gets its own ground query with both ranges as given. Other navigations
     * use createPath with a search range of at least 16. Runtime exceptions and linkage errors are
     * logged with the phase and turned into null, so a failing query never propagates out of here.
     */
    private static Path safeCreatePath(BaseCombatEntity entity, BlockPos targetPos, int searchRange, int reachRange, String phase) {
        if (entity == null || targetPos == null || entity.getNavigation() == null) {
            return null;
        }
        try {
            if (entity.getNavigation() instanceof BaseCombatNavigation nav) {
                return nav.queryGroundPath(targetPos, searchRange, reachRange);
            }
            return entity.getNavigation().createPath(targetPos, reachRange, Math.max(16, searchRange));
        }
        catch (RuntimeException | LinkageError e) {
            LOGGER.warn("GroupPath | failed to create planned connect path phase={} entity={} target={}", phase, (Object)entity.getUUID(), (Object)targetPos, (Object)e);
            return null;
        }
    }

    private static boolean debugEnabled(ServerLevel level) {
        return MarchSearchDebug.isEnabled(level);
    }

    /**
     * Public entry point for the same MarchSearchDebug check used internally.
     */
    public static boolean isDebugEnabled(ServerLevel level) {
        return GroupPathingManager.debugEnabled(level);
    }

    /**
     * Values are only formatted and logged while debug is enabled for the level.
     */
    private static void logDebug(ServerLevel level, String message, Object ... values) {
        if (GroupPathingManager.debugEnabled(level)) {
            LOGGER.info(message, values);
        }
    }

    /**
     * Without viewers the flag stays false, so later code has nothing to rebuild or send.
     */
    void markDebugPathsDirty() {
        if (!this.debugPathViewers.isEmpty()) {
            this.debugPathsDirty = true;
        }
    }

    /**
     * One snapshot is built and sent to every viewer. The iterator's remove drops viewers who have
     * left the server or moved to another level during the same pass.
     */
    private void broadcastDebugPaths(ServerLevel level) {
        if (level == null || this.debugPathViewers.isEmpty()) {
            return;
        }
        List<BlockPos> nodes = this.getDebugPathPositionsSnapshot();
        Iterator<UUID> iterator = this.debugPathViewers.iterator();
        while (iterator.hasNext()) {
            UUID playerId = iterator.next();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player == null || player.serverLevel() != level) {
                iterator.remove();
                continue;
            }
            ServerPacketHandler.sendGroupPathDebugNodes(player, true, nodes);
        }
    }

    /**
     * Packed block longs in seen deduplicate positions across group paths and the shared paths of
     * active assignments. The same set is then passed to the march formation and surface ship
     * collectors, so a position shared by several sources is sent only once.
     */
    private List<BlockPos> getDebugPathPositionsSnapshot() {
        LongOpenHashSet seen = new LongOpenHashSet();
        ArrayList<BlockPos> positions = new ArrayList<BlockPos>();
        for (GroupPathGroup group : this.groups.values()) {
            for (SharedPath path : group.paths) {
                this.appendDebugPositions(path, seen, positions);
            }
            for (EntityRecord record : group.entities.values()) {
                if (record.assignment == null || !record.assignment.isActive()) continue;
                this.appendDebugPositions(record.assignment.getSharedPath(), seen, positions);
            }
        }
        MarchFormationManager.appendDebugPositions(this.level, seen, positions);
        SurfaceShipNavigation.appendDebugPositions(this.level, seen, positions);
        return positions;
    }

    /**
     * A width 1 path adds each node as is. A wider path adds width * width positions per node at
     * the node's y: width 2 turns a node at (9, 64, 4) into (9..10, 64, 4..5).
     */
    private void appendDebugPositions(SharedPath path, LongOpenHashSet seen, List<BlockPos> out) {
        if (path == null || path.nodes.isEmpty()) {
            return;
        }
        int width = Math.max(1, path.clearanceWidth);
        for (BlockPos node : path.nodes) {
            if (width == 1) {
                long key = node.asLong();
                if (!seen.add(key)) continue;
                out.add(node);
                continue;
            }
            // Wider paths cover the whole footprint of each node.
            for (int dx = 0; dx < width; ++dx) {
                for (int dz = 0; dz < width; ++dz) {
                    BlockPos pos = node.offset(dx, 0, dz);
                    long key = pos.asLong();
                    if (!seen.add(key)) continue;
                    out.add(pos);
                }
            }
        }
    }

    /**
     * Points at one node of a shared path by index; pathIndex stores lists of these under long
     * keys.
     *
     * Pairs a path with the index of one of its nodes; pathIndex keeps lists of these, so one
     * block position leads to every path and position that passes through it.
     *
     * One entry of the group's spatial index: a shared path paired with the position of one of its
     * nodes.
     *
     * A pointer into pathIndex: the SharedPath, matched by identity, and the position of the
     * shared block within its nodes.
     */
    private static final class PathIntersectionRef {
        private final SharedPath path;
        private final int index;

        private PathIntersectionRef(SharedPath path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    /**
     * Inner class, so it can reach the owning manager's level. A record's pending flag mirrors its
     * membership in the pending queue, so a record is enqueued at most once.
     *
     * Non-static inner class, so its methods call the manager's helpers and shared cache directly.
     * The LinkedHashMap makes updateEntityStates visit records in insertion order, and the pending
     * deque holds records awaiting a search.
     *
     * A non-static inner class, so every group reads the outer level and globalCache; path, index
     * and queue state below is only consistent if it is changed through these methods together.
     *
     * Per-group pathing state. All fields are touched without locking, so the class relies on
     * being driven from the server level's thread.
     *
     * Three views of one set of paths must stay consistent: the paths list, the newest path per
     * owner in latestPaths, and pathIndex, which maps a packed block position to every (path, node
     * index) that passes through it.
     */
    private final class GroupPathGroup {
        private final UUID groupId;
        /**
         * LinkedHashMap keeps members in registration order when iterated.
         *
         * Kept in insertion order, so the fallback search in pathNodeStillUsable always finds the
         * earliest added record that uses a path.
         */
        private final Map<UUID, EntityRecord> entities = new LinkedHashMap<UUID, EntityRecord>();
        /**
         * Records waiting for a path calculation; the record's pending flag mirrors membership,
         * and the split code checks that flag before adding so that no record is queued twice.
         *
         * Records waiting for a path. Membership is kept in step with record.pending: the
         * assignment and failure routines clear the flag and remove the record together.
         */
        private final Deque<EntityRecord> pending = new ArrayDeque<EntityRecord>();
        private final List<SharedPath> paths = new ArrayList<SharedPath>();
        /**
         * Per entity, the path it most recently owns. Dropping an entry schedules that path for
         * delayed removal rather than deleting it at once.
         *
         * The newest path of each owner; removeSharedPathInternal clears an entry only while it
         * still points at the removed path.
         *
         * Most recent shared path per entity UUID, read by tryAttachNearExistingPaths and cleared
         * through removeLatestPath when an assignment is abandoned.
         */
        private final Map<UUID, SharedPath> latestPaths = new HashMap<UUID, SharedPath>();
        /**
         * Maps a node's packed block position to every (path, index) pair standing on it, so a
         * changed block can be matched to paths without scanning every node.
         *
         * Keys are BlockPos.asLong values, so isNearAssignedPath can test many block positions for
         * nodes with cheap map lookups.
         *
         * Keys come from BlockPos.asLong. A path that visits the same block twice adds two refs
         * under that key.
         */
        private final Long2ObjectOpenHashMap<List<PathIntersectionRef>> pathIndex = new Long2ObjectOpenHashMap<>();
        /**
         * Keyed by object identity, so paths with equal contents are tracked separately. The value
         * is the game tick from which the path may be removed.
         *
         * Keyed by identity with a tick value; removeSharedPathInternal always drops the entry so
         * a removed path is not removed a second time.
         */
        private final Map<SharedPath, Long> pendingRemoval = new IdentityHashMap<SharedPath, Long>();
        /**
         * At most one search runs per group; remove and register cancel it when its anchor record
         * goes away or changes target.
         *
         * At most one task runs per group; it is cleared on delivery, on cancellation, or when its
         * anchor is pruned or its clearance changes.
         *
         * The search still in progress for this group. It is set when an access search returns
         * IN_PROGRESS, and scheduleRepath cancels it if its anchor is the record being repathed.
         */
        private GroupPathTask currentTask;

        /**
         * Tails that no entity follows after a split are kept for this many ticks (5 seconds at 20
         * ticks per second) rather than dropped at once.
         */
        private static final int BLOCKED_TAIL_KEEP_DELAY_TICKS = 100;

        private GroupPathGroup(UUID groupId) {
            this.groupId = groupId;
        }

        /**
         * Game time falls back to 0 when the entity is not in a ServerLevel.
         */
        private void register(BaseCombatEntity entity, BlockPos targetPos) {
            UUID entityId = entity.getUUID();
            long now = entity.level() instanceof ServerLevel serverLevel ? serverLevel.getGameTime() : 0L;
            EntityRecord record = this.entities.get(entityId);
            // A change in clearance footprint discards the whole record and re-registers the
            // entity below as new, because paths and assignments were planned for the old
            // footprint.
            if (record != null && (record.clearanceWidth != GroupPathingManager.resolveClearanceWidth(entity) || record.clearanceHeight != GroupPathingManager.resolveClearanceHeight(entity))) {
                this.remove(entityId);
                record = null;
            }
            if (record != null) {
                record.entity = entity;
                // A new target resets the whole record: it closes the failure watch, abandons the
                // assignment, schedules the owned path for removal, and zeroes retry and reconnect
                // state. It then queues the record once and cancels any running search anchored on
                // it.
                if (targetPos != null && !targetPos.equals(record.targetPos)) {
                    PathSearchPause.clear(entity);
                    if (record.failedQuery != null) {
                        record.failedQuery.watch.close();
                    }
                    record.targetPos = targetPos;
                    record.failedQuery = null;
                    if (record.assignment != null) {
                        record.assignment.abandon();
                        record.assignment = null;
                    }
                    this.removeLatestPath(entityId);
                    record.offPathSinceTick = -1L;
                    record.repathAttempts = 0;
                    record.nextRetryTick = 0L;
                    record.reconnectAttempts = 0;
                    record.stuckSinceTick = -1L;
                    record.trackedAssignment = null;
                    record.pendingPathBatch = 0;
                    record.pendingContinuation = false;
                    record.lastPathCalculationStartPos = null;
                    if (!record.pending) {
                        record.pending = true;
                        this.pending.add(record);
                    }
                    if (this.currentTask != null && this.currentTask.anchor == record) {
                        this.currentTask.cancel("target_changed");
                        this.currentTask = null;
                    }
                }
                // An assignment that is no longer active is dropped, its path released, and a
                // repath scheduled.
                if (record.assignment != null && !record.assignment.isActive()) {
                    record.assignment = null;
                    this.removeLatestPath(entityId);
                    scheduleRepath(record, now, "register_assignment_abandoned");
                }
                // An idle record with no cached failure first tries to join nearby paths. It is
                // queued as a fresh request (batch 0, no continuation) only if that fails and
                // canRetry allows it.
                if (record.assignment == null && !record.pending && record.failedQuery == null && !tryAttachNearExistingPaths(record, now, "register")) {
                    if (canRetry(record, now)) {
                        record.pendingPathBatch = 0;
                        record.pendingContinuation = false;
                        record.pending = true;
                        this.pending.add(record);
                    }
                }
                return;
            }
            // New members also try to join existing paths before being queued for their own
            // search.
            record = new EntityRecord(entity, targetPos);
            this.entities.put(entityId, record);
            if (!tryAttachNearExistingPaths(record, now, "register_new")) {
                record.pendingPathBatch = 0;
                record.pendingContinuation = false;
                record.pending = true;
                this.pending.add(record);
            }
        }

        /**
         * Unlinks the record from the queue (a linear scan of the ArrayDeque), closes its failure
         * watch, clears its search pause, releases its owned path and cancels a search it anchors.
         */
        private void remove(UUID entityId) {
            EntityRecord record = this.entities.remove(entityId);
            if (record == null) {
                return;
            }
            if (record.pending) {
                this.pending.remove(record);
            }
            if (record.failedQuery != null) {
                record.failedQuery.watch.close();
            }
            PathSearchPause.clear(record.entity);
            this.removeLatestPath(entityId);
            if (this.currentTask != null && this.currentTask.anchor == record) {
                this.currentTask.cancel("unregistered");
                this.currentTask = null;
            }
        }

        /**
         * Ownership ends with removal from latestPaths; deletion follows through the default 20
         * tick delay.
         */
        private void removeLatestPath(UUID entityId) {
            if (entityId == null) {
                return;
            }
            SharedPath ownedPath = this.latestPaths.remove(entityId);
            if (ownedPath == null) {
                return;
            }
            this.schedulePathRemoval(ownedPath, GroupPathingManager.this.level.getGameTime());
        }

        /**
         * Paths are removed from a copy of the list, so removeSharedPathInternal can change
         * this.paths while the loop runs.
         */
        private void clearAll() {
            if (this.currentTask != null) {
                this.currentTask.cancel("group_cleared");
                this.currentTask = null;
            }
            for (EntityRecord record : this.entities.values()) {
                if (record.failedQuery != null) {
                    record.failedQuery.watch.close();
                }
                PathSearchPause.clear(record.entity);
                if (record.assignment == null) continue;
                record.assignment.abandon();
                record.assignment = null;
            }
            if (!this.paths.isEmpty()) {
                ArrayList<SharedPath> existing = new ArrayList<SharedPath>(this.paths);
                for (SharedPath path : existing) {
                    removeSharedPathInternal(path, true);
                }
            }
            this.entities.clear();
            this.pending.clear();
            this.latestPaths.clear();
            this.pathIndex.clear();
            this.pendingRemoval.clear();
        }

        private void schedulePathRemoval(SharedPath path, long now) {
            this.schedulePathRemoval(path, now, PATH_REMOVAL_DELAY_TICKS);
        }

        /**
         * The delay is at least 1 tick: now 100 with delay 0 schedules tick 101. If a path is
         * already due at 120, a request for 105 replaces it, but a request for 130 is ignored.
         */
        private void schedulePathRemoval(SharedPath path, long now, int delayTicks) {
            if (path == null) {
                return;
            }
            int delay = Math.max(1, delayTicks);
            long removeAt = now + (long)delay;
            Long existing = this.pendingRemoval.get(path);
            // Keep the earliest scheduled removal time.
            if (existing == null || existing > removeAt) {
                this.pendingRemoval.put(path, removeAt);
            }
        }

        private void cancelPathRemoval(SharedPath path) {
            if (path == null) {
                return;
            }
            this.pendingRemoval.remove(path);
        }

        /**
         * A path is due once now reaches its scheduled tick. Due paths are collected first and
         * removed after iteration ends, so the removal calls never run against the live map
         * iterator.
         */
        private void processPendingRemovals(long now) {
            if (this.pendingRemoval.isEmpty()) {
                return;
            }
            ArrayList<SharedPath> expired = new ArrayList<SharedPath>();
            Iterator<Map.Entry<SharedPath, Long>> iterator = this.pendingRemoval.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<SharedPath, Long> entry = iterator.next();
                if (now < entry.getValue()) continue;
                SharedPath path = entry.getKey();
                iterator.remove();
                expired.add(path);
            }
            for (SharedPath path : expired) {
                removeSharedPathInternal(path);
            }
        }

        /**
         * A group is removable only once it has no members, no scheduled removals and no paths
         * left.
         */
        private boolean isRemovable() {
            return this.entities.isEmpty() && this.pendingRemoval.isEmpty() && this.paths.isEmpty();
        }

        /**
         * Pruning runs first, so dead entities are neither updated nor chosen as anchors. Due
         * removals are processed even when no members remain, so orphaned paths still expire.
         */
        private void tick(ServerLevel level) {
            pruneInvalidEntities();
            long now = level.getGameTime();
            this.processPendingRemovals(now);
            if (this.entities.isEmpty()) {
                return;
            }
            updateEntityStates(level, now);
            if (this.currentTask == null && this.pending.isEmpty()) {
                return;
            }
            // Each tick allows up to 4 start or deliver passes while node budget remains; the
            // budget is closed by try-with-resources.
            try (PathWorkBudget work = new PathWorkBudget(level, ServerModConfig.INSTANCE.getGroupPathfindingStepsPerTick(), REUSE_SCAN_STEPS_PER_TICK)) {
                int finished = 0;
                for (int attempts = 0; attempts < 4 && work.hasNodes(); ++attempts) {
                    if (this.currentTask == null && !this.pending.isEmpty()) {
                        EntityRecord anchor = chooseAnchor(now);
                        if (anchor != null) {
                            FailedQuery cached = GroupPathingManager.this.cachedFailure(anchor);
                            // A cached failure pauses the anchor without searching, and the
                            // continue still uses up one of the 4 passes.
                            if (cached != null) {
                                pauseAfterFailure(anchor, cached);
                                GroupPathingManager.logDebug(level, "GroupPath | failure_cache_hit entity={} reason={}", cached.entity, cached.reason);
                                continue;
                            }
                            int pathBatch = anchor.pendingPathBatch;
                            // The start position is recorded before the task is built, so it
                            // reflects where this calculation began.
                            anchor.lastPathCalculationStartPos = GroupPathingManager.getEntityPathingBlockPos(anchor.entity);
                            this.currentTask = new GroupPathTask(level, anchor, anchor.targetPos, pathBatch, anchor.pendingContinuation);
                            if (GroupPathingManager.debugEnabled(level)) {
                                LOGGER.info("GroupPath | start groupId={} anchor={} target={} clearance={}x{} batch={} continuation={} pending={}", this.groupId, anchor.entity.blockPosition(), anchor.targetPos, this.currentTask.clearanceWidth, this.currentTask.clearanceHeight, this.currentTask.pathBatch, this.currentTask.continuationRequest, this.pending.size());
                            }
                        }
                    }
                    if (this.currentTask == null) break;
                    GroupPathTask task = this.currentTask;
                    // A finished result is stored on the task, so if delivery keeps the same task
                    // current, the next tick delivers that result again instead of searching
                    // further.
                    GroupPathTask.Result result = task.deliveryResult != null ? task.deliveryResult : task.tick(work);
                    if (result == GroupPathTask.Result.IN_PROGRESS) break;
                    task.deliveryResult = result;
                    deliverTask(task, result, now, work);
                    if (this.currentTask == task) break;
                    ++finished;
                }
                // Logged only when more than one task completed within a single tick.
                if (finished > 1) {
                    GroupPathingManager.logDebug(level, "GroupPath | batch_progress groupId={} completed={} nodeSteps={} probeSteps={} pending={}", this.groupId, finished, work.nodeSteps(), work.probeSteps(), this.pending.size());
                }
            }
        }

        /*
         * Keeps group pathfinding state for one server level: each GroupPathGroup holds entity records, a
         * queue of records waiting for a path, the shared paths it has produced, and at most one running
         * GroupPathTask. When a task finishes, deliverTask turns its result into a SharedPath. It then
         * attaches that path to the anchor entity, defers the attachment until terrain changes, or records
         * the failure and schedules a retry. Each update pass first prunes records that can no longer
         * navigate, then runs updateEntityStates to watch every entity's assignment for invalidation,
         * waiting, stalls or drift off the path. Delivered paths go into a cache shared by all groups,
         * stamped with the delivery tick.
         */

        /**
         * Runs once per completed task and may run again for the same task after a deferral,
         * because the task keeps its deliveryPath and deliveryWatch between calls. It returns
         * early, and leaves currentTask set, only when attachment is deferred.
         */
        private void deliverTask(
                GroupPathTask task,
                GroupPathTask.Result result,
                long now,
                PathWorkBudget work
        ) {
            EntityRecord anchor = task.anchor;
            boolean continuationTask = task.continuationRequest;
            // A watch exists only after an earlier deferred attempt. If the anchor is no longer
            // valid for it, or its reuse profile changed meanwhile, the stored path is stale, so
            // the task is dropped and a fresh search is scheduled.
            if (task.deliveryWatch != null && (!task.deliveryWatch.validFor(List.of(anchor.entity))
                    || !task.reuseProfile.equals(GroundPathReuseProfile.of(anchor.entity)))) {
                task.cancel("handoff_changed");
                currentTask = null;
                scheduleRepath(anchor, now, "handoff_changed");
                return;
            }
            // Pending flags are cleared before any branch runs so the anchor is never left queued
            // twice; the deferred branch sets them again if attachment must wait.
            if (anchor != null) {
                anchor.pending = false;
                anchor.pendingContinuation = false;
                pending.remove(anchor);
            }
            // A FAILED result with no recorded query lets the task keep its endpoint failure, so
            // the next check can pick up any failure record the task now holds.
            if (result == GroupPathTask.Result.FAILED && task.failedQuery == null) {
                task.retainEndpointFailure();
            }
            // The failure is retained whatever the result. Only a FAILED result pauses the anchor
            // and stops here; other results still deliver their nodes, and the failure is attached
            // to the path as terminalFailure.
            if (task.failedQuery != null) {
                if (!task.deliveryDeferred) {
                    retainFailure(task.failedQuery);
                }
                if (result == GroupPathTask.Result.FAILED) {
                    pauseAfterFailure(anchor, task.failedQuery);
                    currentTask = null;
                    return;
                }
            }
            // Every result except FOUND, MERGED and PARTIAL counts as a failure. Continuation
            // requests get a fixed retry delay of 200 ticks instead of going through
            // scheduleRepath.
            if (result != GroupPathTask.Result.FOUND && result != GroupPathTask.Result.MERGED
                    && result != GroupPathTask.Result.PARTIAL) {
                String failureReason = task.getFailureReason();
                if (anchor != null) {
                    if (continuationTask) {
                        anchor.nextRetryTick = now + 200L;
                    } else {
                        scheduleRepath(anchor, now, failureReason);
                    }
                }
                if (debugEnabled(level)) {
                    LOGGER.info(
                            "GroupPath | failed groupId={} entity={} reason={} batch={} continuation={} pending={}",
                            groupId,
                            anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                            failureReason,
                            task.pathBatch,
                            continuationTask,
                            pending.size()
                    );
                }
            } else {
                // A MERGED result joins the task's own prefix to the tail of an existing route;
                // other results use the task's nodes as they are.
                List<BlockPos> nodes = result == GroupPathTask.Result.MERGED
                        ? buildMergedNodes(task)
                        : task.getPathNodes();
                if (nodes == null || nodes.isEmpty()) {
                    // Only a fresh request is retried here; a failed continuation is left as it
                    // is.
                    if (anchor != null && !continuationTask) {
                        scheduleRepath(anchor, now, "empty_path");
                    }
                    if (debugEnabled(level)) {
                        LOGGER.info(
                                "GroupPath | failed groupId={} entity={} reason=empty_path batch={} continuation={} pending={}",
                                groupId,
                                anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                task.pathBatch,
                                continuationTask,
                                pending.size()
                        );
                    }
                } else {
                    // A missing anchor or anchor entity gives no owner, and an ownerless path is
                    // never built or cached.
                    UUID ownerId = anchor != null && anchor.entity != null ? anchor.entity.getUUID() : null;
                    if (ownerId == null) {
                        if (anchor != null && !continuationTask) {
                            scheduleRepath(anchor, now, "missing_owner");
                        }
                        currentTask = null;
                        return;
                    }
                    // Reusing deliveryPath means a deferred delivery, once retried, attaches the
                    // same SharedPath object instead of building and describing a new one.
                    SharedPath path = task.deliveryPath;
                    if (path == null) {
                        path = new SharedPath(ownerId, task.targetPos, task.pathBatch, nodes, task.clearanceWidth,
                                task.clearanceHeight, task.reachesTarget(), task.breachCapable,
                                MarchFollowConstraint.profile(anchor.entity));
                        task.describeRoute(path);
                        path.terminalFailure = task.failedQuery;
                        task.deliveryPath = path;
                    }
                    // DEFERRED is a shared sentinel with index -1, so the check below compares by
                    // identity.
                    AttachmentResult attachment = findBestNodeIndex(anchor.entity, path, 8.0, task);
                    if (attachment == AttachmentResult.DEFERRED) {
                        // Attachment could not be resolved yet; keep the path and wait for terrain changes.
                        if (task.deliveryWatch == null) {
                            // The reads are copied so the watch owns its own dependency set. The
                            // watch is built around the first node with the path's clearance
                            // width, and only on the first deferral.
                            PathTerrainDependencies reads = path.reuseReads.copy();
                            task.deliveryWatch = new ExhaustedPathResult(level,
                                    reads.queriedBounds(Vec3.atBottomCenterOf(nodes.get(0))),
                                    path.clearanceWidth, nodes.get(0), List.of(anchor.entity), reads);
                            task.deliveryWatch.watchGroundShips();
                        }
                        // The anchor goes back into the queue while keeping its continuation flag;
                        // the contains check keeps the deque free of duplicates.
                        anchor.pending = true;
                        anchor.pendingContinuation = continuationTask;
                        if (!pending.contains(anchor)) {
                            pending.add(anchor);
                        }
                        // deliveryDeferred makes this message log once per task, however many
                        // times delivery is retried.
                        if (!task.deliveryDeferred) {
                            logDebug(level,
                                    "GroupPath | handoff_deferred groupId={} entity={} reason=local_budget " +
                                            "pending={}",
                                    groupId, ownerId, pending.size());
                        }
                        task.deliveryDeferred = true;
                        return;
                    }
                    // Once attachment resolves, the terrain watch is no longer needed and is
                    // closed, so a later delivery check does not see it.
                    if (task.deliveryWatch != null) {
                        task.deliveryWatch.close();
                        task.deliveryWatch = null;
                    }
                    // A path attached to its owner becomes that owner's latest path. An unattached
                    // path is still stored, indexed and cached so other entities can reuse it.
                    boolean assigned = assignPathToEntity(anchor, path, attachment);
                    if (assigned) {
                        replaceLatestPath(ownerId, path);
                        globalCache.addPath(path, now);
                    } else {
                        paths.add(path);
                        indexPath(path);
                        globalCache.addPath(path, now);
                        // An instant access path is tried only when the search recorded no failure
                        // and the task is not itself an instant-access request. If it attaches, it
                        // is paired with the main path.
                        SharedPath accessPath = task.failedQuery == null && !task.instantAccess
                                ? createInstantAccessPath(anchor, task.targetPos, task.pathBatch, work) : null;
                        assigned = accessPath != null && assignAccessPathToAnchor(anchor, accessPath);
                        if (assigned) {
                            accessPath.pairedPath = path;
                            replaceLatestPath(ownerId, accessPath);
                            globalCache.addPath(accessPath, now);
                        } else {
                            // An unused path is removed after 20 ticks if this task is still
                            // current, or after 100 ticks otherwise.
                            schedulePathRemoval(path, now, currentTask == task ? 20 : 100);
                        }
                    }
                    // A repath is scheduled only for a fresh request whose task is still the
                    // current one; continuations rely on their own retry timing.
                    if (!assigned && anchor != null && !continuationTask
                            && currentTask == task) {
                        scheduleRepath(anchor, now, "attach_failed");
                    }
                    // An unattached path carrying a failure pauses the anchor the same way a plain
                    // FAILED result does.
                    if (task.failedQuery != null && !assigned) {
                        pauseAfterFailure(anchor, task.failedQuery);
                    }
                    if (assigned) {
                        markDebugPathsDirty();
                    }
                    if (debugEnabled(level)) {
                        if (result == GroupPathTask.Result.MERGED) {
                            GroupPathfinder.IntersectionResult intersection = task.getIntersection();
                            // prefix counts the task's own nodes before the merge; tailIndex is
                            // the intersection index in the joined route, or -1 when there is
                            // none.
                            int prefix = task.getPathNodes() == null ? 0 : task.getPathNodes().size();
                            int index = intersection == null ? -1 : intersection.getIndex();
                            String event = task.reachesTarget() ? "merged" : "partial merged";
                            LOGGER.info(
                                    "GroupPath | {} groupId={} entity={} nodes={} prefix={} tailIndex={} batch={} assigned={} pending={}",
                                    event,
                                    groupId,
                                    anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                    nodes.size(),
                                    prefix,
                                    index,
                                    task.pathBatch,
                                    assigned,
                                    pending.size()
                            );
                        } else if (!task.reachesTarget()) {
                            LOGGER.info(
                                    "GroupPath | partial groupId={} entity={} nodes={} clearance={}x{} batch={} assigned={} pending={}",
                                    groupId,
                                    anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                    nodes.size(),
                                    task.clearanceWidth,
                                    task.clearanceHeight,
                                    task.pathBatch,
                                    assigned,
                                    pending.size()
                            );
                        } else {
                            LOGGER.info(
                                    "GroupPath | found groupId={} entity={} nodes={} clearance={}x{} batch={} assigned={} pending={}",
                                    groupId,
                                    anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                    nodes.size(),
                                    task.clearanceWidth,
                                    task.clearanceHeight,
                                    task.pathBatch,
                                    assigned,
                                    pending.size()
                            );
                        }
                    }
                }
            }
            // The check prevents a late delivery from clearing a newer task that replaced this
            // one.
            if (currentTask == task) {
                currentTask = null;
            }
        }

        /**
         * A record stays only if its entity exists, is not removed, is alive, can navigate on its
         * own and has no deck navigator. Removal goes through the iterator so the map can change
         * during the loop.
         */
        private void pruneInvalidEntities() {
            Iterator<EntityRecord> iterator = entities.values().iterator();
            while (iterator.hasNext()) {
                EntityRecord record = iterator.next();
                BaseCombatEntity entity = record.entity;
                if (entity != null
                        && !entity.isRemoved()
                        && entity.isAlive()
                        && entity.canUseIndependentNavigation()
                        && NavyDeckNavigator.of(entity) == null) {
                    continue;
                }
                UUID ownerId = entity == null ? null : entity.getUUID();
                iterator.remove();
                // Every trace of a dropped record is cleared: its queue entry, its owner's latest
                // path, and any task anchored on it.
                pending.remove(record);
                if (ownerId != null) {
                    removeLatestPath(ownerId);
                }
                if (currentTask != null && currentTask.anchor == record) {
                    currentTask.cancel();
                    currentTask = null;
                }
            }
        }

        /**
         * The level parameter shadows the field of the same name. Each record goes through ordered
         * checks: clearance or profile changes, the retained failure, a dead or retargeted
         * assignment, idle queueing, waiting, connecting, arrival, following and off-path.
         */
        private void updateEntityStates(ServerLevel level, long now) {
            for (EntityRecord record : entities.values()) {
                BaseCombatEntity entity = record.entity;
                if (entity == null || entity.isRemoved()) {
                    continue;
                }
                int width = resolveClearanceWidth(entity);
                int height = resolveClearanceHeight(entity);
                MarchTraversalProfile profile = MarchFollowConstraint.profile(entity);
                int preferredWidth = MarchFollowConstraint.preferredWidth(entity, width);
                // Any change in clearance, traversal profile or preferred width makes the running
                // task, the assignment and the stored failure unusable. Everything is reset, and
                // nextRetryTick is set to now so a new search may start at once.
                if (record.clearanceWidth != width || record.clearanceHeight != height
                        || !Objects.equals(profile, record.followProfile)
                        || preferredWidth != record.preferredWidth) {
                    if (currentTask != null && currentTask.anchor == record) {
                        currentTask.cancel();
                        currentTask = null;
                    }
                    if (record.assignment != null) {
                        record.assignment.abandon();
                    }
                    record.assignment = null;
                    removeLatestPath(entity.getUUID());
                    record.clearanceWidth = width;
                    record.clearanceHeight = height;
                    record.followProfile = profile;
                    record.preferredWidth = preferredWidth;
                    if (record.failedQuery != null) {
                        record.failedQuery.watch.close();
                    }
                    record.failedQuery = null;
                    PathSearchPause.clear(entity);
                    record.pending = false;
                    record.pendingContinuation = false;
                    this.pending.remove(record);
                    record.repathAttempts = 0;
                    record.nextRetryTick = now;
                    record.lastPathCalculationStartPos = null;
                }
                // A retained failure is rechecked at most once every 20 ticks; between checks the
                // record skips all later handling.
                if (record.failedQuery != null) {
                    if (now < record.failureCheckTick) {
                        continue;
                    }
                    record.failureCheckTick = now + 20L;
                    FailedQuery query = record.failedQuery;
                    // The failure still holds while the target is unchanged, the watch sees no new
                    // origin at the entity's block, the traversal profile matches and the watch is
                    // valid. While it holds, the entity is stopped unless it is still heading to
                    // the end of its assignment. With no assignment, it keeps moving only while
                    // its navigation is running and that target is blocked by PathSearchPause.
                    if (query.target.equals(record.targetPos)
                            && !query.watch.hasNewOrigin(getEntityPathingBlockPos(entity))
                            && query.profile.equals(MarchPathSearch.traversalProfile(List.of(entity)))
                            && query.watch.validFor(List.of(entity))) {
                        if (record.assignment != null ? !isNearPathEnd(entity, record.assignment)
                                : !entity.getNavigation().isDone()
                                && PathSearchPause.blocked(entity, entity.getNavigation().getTargetPos())) {
                            continue;
                        }
                        entity.getNavigation().stop();
                        continue;
                    }
                    // Once the failure no longer holds, it is dropped and the retry counters reset
                    // so a new search can start at once.
                    query.watch.close();
                    record.failedQuery = null;
                    record.repathAttempts = 0;
                    record.nextRetryTick = now;
                    record.lastPathCalculationStartPos = null;
                }
                PathAssignment assignment = record.assignment;
                // An assignment that has gone inactive triggers a repath. Any continuation still
                // queued for it is cancelled first, since it would extend a path no longer
                // followed.
                if (assignment != null && !assignment.isActive()) {
                    record.assignment = null;
                    removeLatestPath(entity.getUUID());
                    if (record.pendingContinuation) {
                        this.pending.remove(record);
                        record.pending = false;
                        record.pendingContinuation = false;
                        record.pendingPathBatch = 0;
                    }
                    scheduleRepath(record, now, "assignment_abandoned");
                    assignment = null;
                }
                // A changed target abandons the path without scheduling a repath; the idle branch
                // below queues a new request in the same pass.
                if (assignment != null && !assignment.getSharedPath().matchesTarget(record.targetPos)) {
                    assignment.abandon();
                    record.assignment = null;
                    removeLatestPath(entity.getUUID());
                    if (record.pendingContinuation) {
                        this.pending.remove(record);
                        record.pending = false;
                        record.pendingContinuation = false;
                        record.pendingPathBatch = 0;
                    }
                    assignment = null;
                }
                if (assignment != null && assignment.isFollowing()) {
                    assignment.synchronizeIssuedPathProgress();
                }
                // Without an assignment, tracking is reset. A new search is queued only if none is
                // pending, attaching to a nearby existing path fails, and canRetry allows it; the
                // pending flag prevents duplicate queue entries.
                if (assignment == null) {
                    record.offPathSinceTick = -1L;
                    record.reconnectAttempts = 0;
                    record.stuckSinceTick = -1L;
                    record.trackedAssignment = null;
                    if (!record.pending && !tryAttachNearExistingPaths(record, now, "idle_attach")
                            && canRetry(record, now)) {
                        record.pendingPathBatch = 0;
                        record.pendingContinuation = false;
                        record.pending = true;
                        this.pending.add(record);
                    }
                    continue;
                }
                // Waiting under the march constraint counts as progress, so all timers are
                // refreshed and stall detection does not fire as soon as the wait ends.
                if (MarchFollowConstraint.isWaiting(entity)) {
                    record.offPathSinceTick = -1L;
                    record.stuckSinceTick = -1L;
                    record.lastProgressTick = now;
                    record.lastMoveTick = now;
                    record.lastMovePos = getEntityPathingPosition(entity);
                    continue;
                }
                // While connecting, the entity is fine if it is near the connect node or its
                // navigation is still running. After 20 idle ticks the counter increments: the
                // first time (count 1) a reconnect to its own path is tried; from count 2 on, or
                // if that reconnect fails, a repath is scheduled.
                if (assignment.isConnecting()) {
                    boolean nearConnect = assignment.isNearConnectNode(entity);
                    logAssignmentDiagnostics(record, now, "connecting", nearConnect);
                    if (nearConnect || !entity.getNavigation().isDone()) {
                        record.offPathSinceTick = -1L;
                        record.reconnectAttempts = 0;
                        record.stuckSinceTick = -1L;
                        continue;
                    }
                    if (record.offPathSinceTick < 0L) {
                        record.offPathSinceTick = now;
                    }
                    if (now - record.offPathSinceTick >= 20L) {
                        record.reconnectAttempts++;
                        if (record.reconnectAttempts < 2
                                && tryReconnectToOwnPath(record, now, "connect_stuck")) {
                            continue;
                        }
                        scheduleRepath(record, now, "connect_stuck");
                    }
                    continue;
                }
                // Arrival counts either by distance to the target or by being near the end of a
                // followed path that reaches the target.
                boolean nearTarget = isNearTarget(entity, record.targetPos);
                if (!nearTarget && assignment.isFollowing()
                        && assignment.reachesTarget() && isNearPathEnd(entity, assignment)) {
                    nearTarget = true;
                }
                if (nearTarget) {
                    record.offPathSinceTick = -1L;
                    record.stuckSinceTick = -1L;
                    continue;
                }
                Vec3 entityPos = getEntityPathingPosition(entity);
                boolean nearPath = isNearAssignedPath(record, entity);
                logAssignmentDiagnostics(record, now, "following", nearPath);
                if (nearPath) {
                    record.offPathSinceTick = -1L;
                    // A newly seen assignment resets the progress baseline. Afterwards, movement
                    // over 0.1 blocks (squared distance above 0.01) updates the move time, and any
                    // change of node index counts as progress.
                    if (assignment != record.trackedAssignment) {
                        record.trackedAssignment = assignment;
                        record.lastProgressIndex = assignment.getCurrentIndex();
                        record.lastProgressTick = now;
                        record.lastMovePos = entityPos;
                        record.lastMoveTick = now;
                        record.stuckSinceTick = -1L;
                    } else {
                        if (record.lastMovePos == null
                                || record.lastMovePos.distanceToSqr(entityPos) > 0.01) {
                            record.lastMovePos = entityPos;
                            record.lastMoveTick = now;
                        }
                        int currentIndex = assignment.getCurrentIndex();
                        if (currentIndex != record.lastProgressIndex) {
                            record.lastProgressIndex = currentIndex;
                            record.lastProgressTick = now;
                            record.stuckSinceTick = -1L;
                        }
                    }
                    boolean handledStuck = false;
                    // Stall checks apply only after a follow command has been issued. Example:
                    // last progress at tick 100, stall seen at 120, recovery at 140. Recovery
                    // advances the node if the entity is close, clears the issued flag so the
                    // follow is reissued, stops navigation and restarts the timers.
                    if (assignment.isFollowing() && assignment.isFollowIssued()) {
                        boolean navStuck = entity.getNavigation().isStuck();
                        boolean navDone = entity.getNavigation().isDone();
                        long sinceProgress = now - record.lastProgressTick;
                        boolean progressStalled = sinceProgress >= 20L;
                        if (navStuck || navDone || progressStalled) {
                            handledStuck = true;
                            if (record.stuckSinceTick < 0L) {
                                record.stuckSinceTick = now;
                            }
                            if (now - record.stuckSinceTick >= 20L) {
                                assignment.advanceIfNearCurrentNode(entity);
                                record.lastProgressIndex = assignment.getCurrentIndex();
                                assignment.invalidateFollowIssued();
                                record.stuckSinceTick = now;
                                record.lastProgressTick = now;
                                record.reconnectAttempts = 0;
                                if (entity.getNavigation() != null) {
                                    entity.getNavigation().stop();
                                }
                            }
                        } else {
                            record.stuckSinceTick = -1L;
                        }
                    }
                    // Normal progress clears both attempt counters, so later stalls start their
                    // escalation from the beginning.
                    if (!handledStuck) {
                        record.repathAttempts = 0;
                        record.reconnectAttempts = 0;
                    }
                    // Runs only for entities on their path, so a continuation is requested only
                    // while the current partial path is being followed.
                    maybeRequestPartialContinuation(record, assignment, now);
                    continue;
                }
                // The off-path timer starts on the first tick away from the path. A finished
                // navigation backdates it by 20 ticks: at now=500, the start becomes min(500, 480)
                // = 480, so the 20-tick threshold is met at once.
                if (record.offPathSinceTick < 0L) {
                    record.offPathSinceTick = now;
                }
                boolean navDone = entity.getNavigation().isDone();
                if (navDone) {
                    record.offPathSinceTick = Math.min(record.offPathSinceTick, now - 20L);
                }
                int repathDelay = navDone ? 20 : 20;
                // The same escalation as for connecting applies: one reconnect attempt, then a
                // repath on every later check until the entity is back on a path.
                if (now - record.offPathSinceTick >= repathDelay) {
                    record.reconnectAttempts++;
                    if (record.reconnectAttempts < 2
                            && tryReconnectToOwnPath(record, now, "off_path")) {
                        continue;
                    }
                    scheduleRepath(record, now, "off_path");
                }
            }
        }

        /*
         * Keeps groups of combat entities moving on shared navigation paths in one server level, and
         * repairs those paths when terrain changes under them. Each group owns its entity records, a queue
         * of records waiting for a path, its live shared paths, the newest path of each owner, a position
         * index from node blocks to path positions, and paths waiting for delayed removal. On a block
         * change the group looks up nearby indexed nodes and rechecks each one with a probe evaluator
         * sized to the path's clearance. Paths that are really blocked are cut after the blocked section,
         * and their tails are kept. Entities already past the cut move onto a tail, and the rest go back
         * into the queue to repath. Other helpers decide arrival near a target or path end, and queue the
         * next batch for paths that stop short of the target.
         */
        /*
         * Holds the level that all groups query, and a GlobalPathCache shared by every group; that cache
         * receives split tails, and its borrow state can delay when a path is removed.
         */

        /**
         * Logs at most once every 20 ticks per record, and only while march debug is on for this
         * level and the record has a live entity and an assignment.
         */
        private void logAssignmentDiagnostics(EntityRecord record, long now, String phase, boolean nearExpectedNode) {
            if (!MarchSearchDebug.isEnabled(level) || record == null || record.entity == null || record.assignment == null) {
                return;
            }
            // Long.MIN_VALUE marks a record that has never logged, so its first call is never
            // throttled.
            if (record.lastDiagnosticTick != Long.MIN_VALUE && now - record.lastDiagnosticTick < 20L) {
                return;
            }
            record.lastDiagnosticTick = now;
            BaseCombatEntity entity = record.entity;
            PathAssignment assignment = record.assignment;
            Path navigationPath = entity.getNavigation().getPath();
            BlockPos navPathEnd = navigationPath == null || navigationPath.getEndNode() == null ? null : navigationPath.getEndNode().asBlockPos();
            BlockPos currentPathNode = null;
            SharedPath sharedPath = assignment.getSharedPath();
            if (sharedPath != null && !sharedPath.nodes.isEmpty()) {
                // Clamping keeps the lookup inside the node list even when the assignment index
                // has run past the end or is negative.
                int idx = Mth.clamp(assignment.getCurrentIndex(), 0, sharedPath.nodes.size() - 1);
                currentPathNode = sharedPath.nodes.get(idx);
            }
            // Reference comparison shows whether navigation is still running the exact Path object
            // the assignment last handed to it.
            boolean lastIssuedMatches = navigationPath != null && navigationPath == assignment.getLastIssuedPath();
        LOGGER.info(
                "GroupPathDiag | follow_state groupId={} entity={} phase={} target={} pathNode={} currentIndex={}/{} nearExpected={} navDone={} navInProgress={} navStuck={} navTarget={} navPath={} navPathEnd={} connectIssued={} followIssued={} lastIssuedSame={} reachesTarget={} entityPos={} navNext={} pathSlice={}",
                groupId,
                entity.getUUID(),
                phase,
                record.targetPos,
                currentPathNode,
                assignment.getCurrentIndex(),
                assignment.getNodeCount(),
                nearExpectedNode,
                entity.getNavigation().isDone(),
                entity.getNavigation().isInProgress(),
                entity.getNavigation().isStuck(),
                entity.getNavigation().getTargetPos(),
                navigationPath == null ? "null" : navigationPath.getClass().getSimpleName(),
                navPathEnd,
                assignment.isConnectIssued(),
                assignment.isFollowIssued(),
                lastIssuedMatches,
                assignment.reachesTarget(),
                getEntityPathingPosition(entity),
                navigationPath == null || navigationPath.isDone() ? null : navigationPath.getNextNodePos(),
                sharedPath.nodes.subList(
                        Math.max(0, assignment.currentIndex - 2),
                        Math.min(sharedPath.nodes.size(), assignment.currentIndex + 8)));
        }

        /**
         * Returns true only when at least one path was really blocked and split; nodes near the
         * block whose clearance is untouched, or which still pass the probe, leave every path as
         * it is.
         */
        private boolean handleBlockStateChange(BlockPos pos, long now) {
            if (pos == null || paths.isEmpty() || pathIndex.isEmpty()) {
                return false;
            }

            // Starting at 1 wide and 2 tall makes the search box cover at least a standard mob
            // even if every path reports smaller clearance.
            int maxWidth = 1;
            int maxHeight = 2;
            for (SharedPath path : paths) {
                maxWidth = Math.max(maxWidth, path.clearanceWidth);
                maxHeight = Math.max(maxHeight, path.clearanceHeight);
            }

            // Example: widest path 2 and tallest 3 give dx and dz from -2 to 2 and dy from -1 to
            // 4, so nodes from one block above the change down to four below are checked.
            int horizontalRadius = Math.max(1, maxWidth);
            int verticalDepth = Math.max(1, maxHeight + 1);
            java.util.IdentityHashMap<SharedPath, Integer> blockedIndexByPath = new java.util.IdentityHashMap<>();
            BlockPos.MutableBlockPos candidate = new BlockPos.MutableBlockPos();
            for (int dy = -1; dy <= verticalDepth; dy++) {
                // Subtracting dy means dy = -1 looks at a node standing on top of the changed
                // block, while positive dy reaches nodes whose headroom the block may now fill.
                int nodeY = pos.getY() - dy;
                for (int dx = -horizontalRadius; dx <= horizontalRadius; dx++) {
                    int nodeX = pos.getX() + dx;
                    for (int dz = -horizontalRadius; dz <= horizontalRadius; dz++) {
                        int nodeZ = pos.getZ() + dz;
                        candidate.set(nodeX, nodeY, nodeZ);
                        java.util.List<PathIntersectionRef> refs = pathIndex.get(candidate.asLong());
                        if (refs == null || refs.isEmpty()) {
                            continue;
                        }
                        for (PathIntersectionRef ref : refs) {
                            if (ref == null || ref.path == null) {
                                continue;
                            }
                            // A cheap geometric filter runs before the costly probe; refs whose
                            // clearance box does not contain the block are skipped.
                            if (!isBlockInsidePathClearance(pos, ref.path, ref.index)) {
                                continue;
                            }
                            // A block placed beside a path that leaves the node standable and both
                            // of its edges walkable does not count as a blockage.
                            if (pathNodeStillUsable(ref.path, ref.index)) {
                                continue;
                            }
                            // Only the earliest blocked index per path is kept; the split treats
                            // every node from the start of the path up to that index as invalid.
                            Integer currentIndex = blockedIndexByPath.get(ref.path);
                            if (currentIndex == null || ref.index < currentIndex) {
                                blockedIndexByPath.put(ref.path, ref.index);
                            }
                        }
                    }
                }
            }

            if (blockedIndexByPath.isEmpty()) {
                return false;
            }

            return splitPathsForBlockedNodes(blockedIndexByPath, now, pos);
        }

        /**
         * Returns false instead of throwing when the index is out of range or an argument is null.
         */
        private boolean isBlockInsidePathClearance(BlockPos blockPos,
                                      SharedPath path,
                                      int nodeIndex) {
            if (blockPos == null || path == null) {
                return false;
            }
            if (nodeIndex < 0 || nodeIndex >= path.nodes.size()) {
                return false;
            }
            return PathTerrainChange.touchesNode(blockPos,
                    path.nodes.get(nodeIndex),
                    path.clearanceWidth,
                    path.clearanceHeight);
        }

        /**
         * A live entity in this level is needed to drive the evaluator, so the owner is preferred
         * and any follower of the path is the fallback; with no such entity the node counts as
         * unusable, and so as blocked.
         */
        private boolean pathNodeStillUsable(SharedPath path, int index) {
            EntityRecord source = entities.get(path.ownerId);
            if (source == null || source.entity == null || source.entity.isRemoved() || source.entity.level() != level) {
                source = entities.values().stream()
                        .filter(record -> record.entity != null && !record.entity.isRemoved() && record.entity.level() == level && record.assignment != null && record.assignment.getSharedPath() == path)
                        .findFirst()
                        .orElse(null);
            }
            if (source == null) {
                return false;
            }
            BlockPos node = path.nodes.get(index);
            // Fails fast when the node is not standable within loaded chunks for the path's
            // clearance and breach ability.
            if (!GroupPathingManager.isLoadedStandable(level, source.entity, node, path.clearanceWidth, path.clearanceHeight, path.breachCapable)) {
                return false;
            }
            // The region reaches 2 blocks past the node on every side, plus the clearance size, so
            // the terrain check and both neighbor scans read only blocks inside it; a null region
            // means unusable.
            LoadedPathRegion region = LoadedPathRegion.create(level,
                    node.offset(-2, -2, -2),
                    node.offset(path.clearanceWidth + 2, path.clearanceHeight + 2, path.clearanceWidth + 2),
                    node);
            if (region == null) {
                return false;
            }
            // Probe sized to the path's clearance rather than the mob's own dimensions.
            LadderAwareNodeEvaluator probe = new LadderAwareNodeEvaluator() {
                @Override
                public void prepare(PathNavigationRegion region, Mob mob) {
                    super.prepare(region, mob);
                    // These are set after super.prepare, so the later terrainNode and getNeighbors
                    // calls use the path's clearance whatever the base prepare assigned.
                    this.entityWidth = path.clearanceWidth;
                    this.entityDepth = path.clearanceWidth;
                    this.entityHeight = path.clearanceHeight;
                }
            };
            probe.setAllowGateBreach(path.breachCapable);
            applyNavigationSettings(source.entity, probe);
            probe.prepare(region, source.entity);
            // The finally block makes done() run even on the early returns below.
            try {
                Node probeNode = probe.terrainNode(node);
                // A negative cost malus marks the node as not walkable.
                if (probeNode.costMalus < 0.0F) {
                    return false;
                }
                // The incoming edge is checked for every node but the first, and the outgoing edge
                // for every node but the last, so a one-node path needs only the terrain check.
                if (index > 0 && !pathEdgeStillUsable(probe, path.nodes.get(index - 1), node)) {
                    return false;
                }
                return index + 1 >= path.nodes.size() || pathEdgeStillUsable(probe, node, path.nodes.get(index + 1));
            } finally {
                probe.done();
            }
        }

        /**
         * Accepts the edge when any neighbor the evaluator generates from the from-node lands on
         * the target block, or on the same surface as it by sameSurfaceNode.
         */
        private boolean pathEdgeStillUsable(LadderAwareNodeEvaluator probe, BlockPos from, BlockPos to) {
            Node fromNode = probe.terrainNode(from);
            // A fixed 32-slot buffer; getNeighbors returns how many leading slots it filled, and
            // only those are read.
            Node[] neighbors = new Node[32];
            int amount = probe.getNeighbors(neighbors, fromNode);
            for (int i = 0; i < amount; i++) {
                Node neighbor = neighbors[i];
                if (neighbor == null) {
                    continue;
                }
                if (neighbor.asBlockPos().equals(to) || probe.sameSurfaceNode(neighbor.asBlockPos(), to)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Phase one spreads the blockage through the index. Every node from a blocked path's start
         * to its blocked index is invalid, and each path touching an invalid node records the
         * highest index where it does. Example: A is blocked at 4, and path B crosses A2 at B7 and
         * A4 at B9, so B is cut after index 9 along with A.
         */
        private boolean splitPathsForBlockedNodes(Map<SharedPath, Integer> blockedIndexByPath, long now, BlockPos blockedPos) {
            if (blockedIndexByPath == null || blockedIndexByPath.isEmpty()) {
                return false;
            }
            LongOpenHashSet invalidNodes = new LongOpenHashSet();
            java.util.IdentityHashMap<SharedPath, Integer> splitIndexByPath = new java.util.IdentityHashMap<>();
            for (Map.Entry<SharedPath, Integer> entry : blockedIndexByPath.entrySet()) {
                SharedPath path = entry.getKey();
                int limit = Math.min(entry.getValue(), path.nodes.size() - 1);
                for (int i = 0; i <= limit; i++) {
                    long key = path.nodes.get(i).asLong();
                    // Shared node keys are expanded only once, even when several blocked paths
                    // reach them.
                    if (!invalidNodes.add(key)) {
                        continue;
                    }
                    List<PathIntersectionRef> refs = pathIndex.get(key);
                    if (refs == null || refs.isEmpty()) {
                        continue;
                    }
                    for (PathIntersectionRef ref : refs) {
                        Integer existing = splitIndexByPath.get(ref.path);
                        if (existing == null || ref.index > existing) {
                            splitIndexByPath.put(ref.path, ref.index);
                        }
                    }
                }
            }

            if (splitIndexByPath.isEmpty()) {
                return false;
            }

            java.util.IdentityHashMap<SharedPath, Integer> cutIndexByPath = new java.util.IdentityHashMap<>();
            java.util.IdentityHashMap<SharedPath, SharedPath> tailByOld = new java.util.IdentityHashMap<>();
            Set<SharedPath> latestOldPaths = Collections.newSetFromMap(new IdentityHashMap<>());
            java.util.List<SharedPath> oldPaths = new java.util.ArrayList<>(splitIndexByPath.keySet());
            for (SharedPath oldPath : oldPaths) {
                Integer splitIndex = splitIndexByPath.get(oldPath);
                if (splitIndex == null) {
                    continue;
                }
                // This must be captured before removeSharedPathInternal runs, because removal
                // clears the owner's latestPaths entry.
                if (oldPath.ownerId != null && latestPaths.get(oldPath.ownerId) == oldPath) {
                    latestOldPaths.add(oldPath);
                }
                // The tail starts right after the last invalid node; if that is past the end, the
                // path is removed with no tail.
                int cutIndex = splitIndex + 1;
                cutIndexByPath.put(oldPath, cutIndex);
                if (cutIndex >= oldPath.nodes.size()) {
                    continue;
                }
                java.util.List<BlockPos> tailNodes = oldPath.nodes.subList(cutIndex, oldPath.nodes.size());
                if (tailNodes.isEmpty()) {
                    continue;
                }
                SharedPath tail = new SharedPath(
                        oldPath.ownerId,
                        oldPath.targetPos,
                        oldPath.pathBatch,
                        tailNodes,
                        oldPath.clearanceWidth,
                        oldPath.clearanceHeight,
                        oldPath.reachesTarget,
                        oldPath.breachCapable,
                        oldPath.followProfile);
                // The tail keeps every attribute of the old path, including a terminal failure, so
                // it acts like the same path from a later start.
                tail.terminalFailure = oldPath.terminalFailure;
                tailByOld.put(oldPath, tail);
            }

            // ignoreBorrow forces borrowed paths out at once, so no one can go on reading a prefix
            // that crosses blocked ground.
            for (SharedPath oldPath : oldPaths) {
                removeSharedPathInternal(oldPath, true);
            }

            // Tails are added after the old paths are gone, so the index and the global cache
            // never hold both an old path and its tail.
            for (SharedPath tail : tailByOld.values()) {
                paths.add(tail);
                indexPath(tail);
                globalCache.addPath(tail, now);
            }
            if (!latestOldPaths.isEmpty()) {
                for (Map.Entry<SharedPath, SharedPath> entry : tailByOld.entrySet()) {
                    SharedPath oldPath = entry.getKey();
                    if (!latestOldPaths.contains(oldPath)) {
                        continue;
                    }
                    SharedPath tail = entry.getValue();
                    if (tail != null && tail.ownerId != null) {
                        latestPaths.put(tail.ownerId, tail);
                    }
                }
            }

            // Counts the followers of each tail, so tails nobody adopts can be scheduled for
            // removal later.
            java.util.IdentityHashMap<SharedPath, Integer> tailUsage = new java.util.IdentityHashMap<>();
            for (EntityRecord record : entities.values()) {
                if (record.assignment == null) {
                    continue;
                }
                SharedPath oldPath = record.assignment.getSharedPath();
                Integer cutIndex = cutIndexByPath.get(oldPath);
                if (cutIndex == null) {
                    continue;
                }
                SharedPath tail = tailByOld.get(oldPath);
                // Only entities at or past the cut can keep going. With a cut at 10, an entity at
                // index 12 continues at tail index 2, while one at index 6 is still behind the
                // invalid section and must repath.
                boolean canFollowTail = tail != null && record.assignment.getCurrentIndex() >= cutIndex;
                if (canFollowTail) {
                    // Every progress, stuck, retry and reconnect tracker is reset, so the old
                    // path's history does not trigger those checks on the new assignment.
                    PathAssignment newAssignment = createTailAssignment(record.assignment, tail, cutIndex);
                    record.assignment = newAssignment;
                    record.trackedAssignment = null;
                    record.lastProgressIndex = -1;
                    record.lastProgressTick = now;
                    record.lastMovePos = record.entity == null ? null : getEntityPathingPosition(record.entity);
                    record.lastMoveTick = now;
                    record.offPathSinceTick = -1L;
                    record.reconnectAttempts = 0;
                    record.stuckSinceTick = -1L;
                    record.repathAttempts = 0;
                    record.nextRetryTick = now;
                    record.lastPathCalculationStartPos = null;
                    record.pending = false;
                    record.pendingContinuation = false;
                    record.pendingPathBatch = tail.pathBatch;
                    // The record may have been queued earlier; taking it out stops a stale request
                    // from replacing the tail it now follows.
                    pending.remove(record);
                    if (record.entity != null) {
                        // Stopping navigation drops the Path built for the old assignment, so the
                        // next follow step issues one for the tail.
                        record.entity.getNavigation().stop();
                    }
                    tailUsage.put(tail, tailUsage.getOrDefault(tail, 0) + 1);
                    if (debugEnabled(level)) {
                        LOGGER.info("GroupPath | blocked keep tail groupId={} entity={} pos={}",
                                groupId,
                                record.entity == null ? "unknown" : record.entity.getUUID(),
                                blockedPos);
                    }
                    continue;
                }
                // Entities still behind the cut lose their assignment and go back into the queue
                // for a fresh path.
                record.assignment.abandon();
                record.assignment = null;
                record.trackedAssignment = null;
                record.lastProgressIndex = -1;
                record.lastProgressTick = now;
                record.lastMovePos = record.entity == null ? null : getEntityPathingPosition(record.entity);
                record.lastMoveTick = now;
                record.offPathSinceTick = -1L;
                record.reconnectAttempts = 0;
                record.stuckSinceTick = -1L;
                record.repathAttempts = 0;
                record.nextRetryTick = now;
                record.lastPathCalculationStartPos = null;
                if (record.entity != null) {
                    record.entity.getNavigation().stop();
                }
                // Batch 0 with no continuation asks for a full new search; a record already
                // pending keeps its existing request and is not added again.
                if (!record.pending) {
                    record.pendingPathBatch = 0;
                    record.pendingContinuation = false;
                    record.pending = true;
                    pending.add(record);
                }
                if (debugEnabled(level)) {
                    LOGGER.info("GroupPath | blocked repath groupId={} entity={} pos={}",
                            groupId,
                            record.entity == null ? "unknown" : record.entity.getUUID(),
                            blockedPos);
                }
            }

            // Unused tails are dropped after BLOCKED_TAIL_KEEP_DELAY_TICKS; tails with followers
            // have any scheduled removal cancelled.
            for (SharedPath tail : tailByOld.values()) {
                Integer used = tailUsage.get(tail);
                if (used == null || used == 0) {
                    schedulePathRemoval(tail, now, BLOCKED_TAIL_KEEP_DELAY_TICKS);
                } else {
                    cancelPathRemoval(tail);
                }
            }

            markDebugPathsDirty();
            if (debugEnabled(level)) {
                LOGGER.info("GroupPath | blocked split groupId={} pos={} paths={} tails={}",
                        groupId,
                        blockedPos,
                        oldPaths.size(),
                        tailByOld.size());
            }
            return true;
        }

        /**
         * This overload respects borrowing, so a path the global cache still lends out is only
         * scheduled for removal.
         */
        private void removeSharedPathInternal(SharedPath path) {
            removeSharedPathInternal(path, false);
        }

        /**
         * Removes a path from the group, the index and the global cache, together with the path it
         * is paired with.
         */
        private void removeSharedPathInternal(SharedPath path, boolean ignoreBorrow) {
            if (path == null) {
                return;
            }
            if (!ignoreBorrow && globalCache.isBorrowed(path)) {
                schedulePathRemoval(path, level.getGameTime());
                return;
            }
            pendingRemoval.remove(path);
            // Both links are cleared before the recursive call, so the partner sees a null
            // pairedPath and does not recurse back into this path.
            SharedPath pairedPath = path.pairedPath;
            path.pairedPath = null;
            if (pairedPath != null) {
                pairedPath.pairedPath = null;
            }
            unindexPath(path);
            paths.remove(path);
            globalCache.removeSharedPath(path);
            if (path.ownerId != null && latestPaths.get(path.ownerId) == path) {
                latestPaths.remove(path.ownerId);
            }
            markDebugPathsDirty();
            if (pairedPath != null) {
                removeSharedPathInternal(pairedPath, ignoreBorrow);
            }
        }

        /**
         * Shifts the old indices back by cutIndex, never below 0. Example: start 3, current 12,
         * cut 10 give start 0 and current 2. An assignment that was following, or had advanced
         * past its start, stays following at the shifted index.
         */
        private PathAssignment createTailAssignment(PathAssignment previous, SharedPath tail, int cutIndex) {
            int newStart = Math.max(previous.startIndex, cutIndex) - cutIndex;
            int newCurrentIndex = Math.max(previous.currentIndex, cutIndex) - cutIndex;
            PathAssignment assignment = new PathAssignment(tail, newStart, previous.connectRange);
            boolean shouldFollow = previous.isFollowing() || previous.currentIndex > previous.startIndex;
            if (shouldFollow) {
                assignment.markFollowing();
                assignment.bumpCurrentIndex(newCurrentIndex);
            } else if (newCurrentIndex > newStart) {
                assignment.bumpCurrentIndex(newCurrentIndex);
            }
            return assignment;
        }

        /**
         * Uses the entity's arrival distance, but never less than 2 blocks, measured from its
         * pathing block position.
         */
        private boolean isNearTarget(BaseCombatEntity entity, BlockPos targetPos) {
            double reachDistance = Math.max(2.0, entity.getDefaultArrivalDistance());
            return getEntityPathingBlockPos(entity).closerThan(targetPos, reachDistance);
        }

        /**
         * Widens the arrival radius for wide paths. Clearance 3 adds 1.0 to max(2, arrival
         * distance), and clearance 1 adds nothing; the entity must also be vertically near the
         * last node.
         */
        private boolean isNearPathEnd(BaseCombatEntity entity, PathAssignment assignment) {
            if (entity == null || assignment == null) {
                return false;
            }
            SharedPath path = assignment.getSharedPath();
            if (path == null || path.nodes.isEmpty()) {
                return false;
            }
            BlockPos endNode = path.nodes.get(path.nodes.size() - 1);
            int clearanceWidth = Math.max(1, path.clearanceWidth);
            double reachDistance = Math.max(2.0, entity.getDefaultArrivalDistance());
            double clearanceBuffer = Math.max(0.0, (double) clearanceWidth * 0.5 - 0.5);
            return isEntityNearNode(entity, endNode, clearanceWidth, reachDistance + clearanceBuffer)
                    && isEntityNearNodeVertical(entity, endNode);
        }

        /**
         * Runs only for a following record with no failed query, no pending request, and a retry
         * tick that has come. It queues the next batch once the entity is within 32 blocks of the
         * end of a path that stops short of the target.
         */
        private void maybeRequestPartialContinuation(EntityRecord record, PathAssignment assignment, long now) {
            if (record == null || assignment == null || record.failedQuery != null || record.pending || now < record.nextRetryTick) {
                return;
            }
            if (!assignment.isFollowing()) {
                return;
            }
            SharedPath path = assignment.getSharedPath();
            // Paths already at batch Integer.MAX_VALUE are skipped, so the pathBatch + 1 below
            // cannot overflow.
            if (path == null || path.reachesTarget || path.nodes.size() < 2 || path.pathBatch == Integer.MAX_VALUE) {
                return;
            }
            double remaining = PathSearchPolicy.remainingDistance(
                    getEntityPathingPosition(record.entity),
                    assignment.getCurrentIndex(),
                    path.nodes.size(),
                    idx -> Vec3.atBottomCenterOf(path.nodes.get(idx)),
                    32.0);
            if (remaining > 32.0) {
                return;
            }
            BaseCombatEntity entity = record.entity;
            if (entity == null || entity.isRemoved()) {
                return;
            }
            BlockPos requestPos = getEntityPathingBlockPos(entity);
            // canRequestPartialContinuation has the final say on whether a request may be queued
            // from the current position.
            if (!canRequestPartialContinuation(record, requestPos)) {
                return;
            }
            // The queued request asks for the following batch and keeps the continuation flag, so
            // it extends the current path rather than replacing it.
            record.pending = true;
            record.pendingContinuation = true;
            record.pendingPathBatch = path.pathBatch + 1;
            record.nextRetryTick = now;
            pending.add(record);
            if (debugEnabled(level)) {
                LOGGER.info(
                        "GroupPath | partial continuation queued groupId={} entity={} sourceBatch={} nextBatch={} currentIndex={}/{} pos={} pending={}",
                        this.groupId,
                        entity.getUUID(),
                        path.pathBatch,
                        record.pendingPathBatch,
                        assignment.getCurrentIndex(),
                        path.nodes.size(),
                        requestPos,
                        pending.size());
            }
        }

        /*
         * Coordinates shared march paths for groups of combat entities on one server level. Each group
         * keeps a queue of records waiting for a path, the latest shared path stored per entity UUID, and
         * an index from packed block positions to path nodes. A retry-eligible record is picked as anchor,
         * and an access search runs under a work budget. Its nodes are wrapped in a shared path that
         * records join only after target, clearance, breach-capability and follow-profile checks. Failed
         * searches pause the record and drop its assignment, and repaths back off by attempt count. Every
         * successful assignment clears the record's pending flags and removes it from the queue, so the
         * flags and the queue always change together.
         */

        /**
         * Partial continuation is allowed only under the same movement rule as a full
         * recalculation, so an entity that has not moved cannot request repeated continuations.
         */
        private boolean canRequestPartialContinuation(final EntityRecord record, final BlockPos requestPos) {
            if (record == null || requestPos == null) {
                return false;
            }
            return hasMovedSinceLastPathCalculation(record, requestPos);
        }

        private boolean hasMovedSinceLastPathCalculation(final EntityRecord record, final BlockPos requestPos) {
            if (record == null || requestPos == null) {
                return false;
            }
            final BlockPos previous = record.lastPathCalculationStartPos;
            // Returns true when there was no previous calculation or the entity has moved at least
            // 5 blocks since it. For example, from (0,64,0) to (3,64,4) gives 9+16=25 and counts,
            // while (3,64,3) gives 18 and does not.
            return previous == null || previous.distSqr(requestPos) >= MIN_PATH_RECALCULATION_ORIGIN_DISTANCE_SQ;
        }

        /**
         * Sends the entity back onto its own assigned path instead of starting a new search. It
         * succeeds only while that path was built for this entity and still suits it, and the
         * assignment then handles the actual reconnect.
         */
        private boolean tryReconnectToOwnPath(final EntityRecord record, final long now, final String reason) {
            if (record == null || record.assignment == null) {
                return false;
            }
            final BaseCombatEntity entity = record.entity;
            if (entity == null || entity.isRemoved()) {
                return false;
            }
            final SharedPath path = record.assignment.getSharedPath();
            if (path == null || !path.belongsTo(entity.getUUID())) {
                return false;
            }
            // Any change in target, exact clearance, breach capability or follow profile means the
            // path no longer suits the entity, so reconnecting is refused and the caller has to
            // fall back to repathing.
            if (!path.matchesTarget(record.targetPos)
                || !path.matchesClearance(record.clearanceWidth, record.clearanceHeight)
                || path.breachCapable != CastleGateEntity.hasBreachCapability(record.entity)
                || !Objects.equals(path.followProfile, MarchFollowConstraint.profile(record.entity))) {
                return false;
            }
            int requestedIndex = record.assignment.getCurrentIndex();
            // When stuck while already standing at the current node (within 0.75 horizontally and
            // near it vertically), the request moves one node ahead so the entity is not sent back
            // to the spot where it is stuck. For example, index 4 of 10 nodes becomes 5. The last
            // node is never advanced past.
            if ("stuck".equals(reason)
                && requestedIndex < path.nodes.size() - 1
                && GroupPathingManager.isEntityNearNode(entity, path.nodes.get(requestedIndex), path.clearanceWidth, 0.75)
                && GroupPathingManager.isEntityNearNodeVertical(entity, path.nodes.get(requestedIndex))) {
                requestedIndex++;
            }
            // A null result means no node qualifies for reconnection, and the entity stays as it
            // is.
            final AttachmentResult result = findReconnectNodeIndex(entity, path, requestedIndex);
            if (result == null) {
                return false;
            }
            // The clamp keeps the chosen index inside 0..size-1 whatever the finder returned, so
            // the node lookup below cannot go out of bounds.
            final int reconnectIndex = Mth.clamp(result.index, 0, path.nodes.size() - 1);
            // The entity is never sent to a node it could not stand on with this path's clearance.
            if (!isNodeSupported(entity, path.nodes.get(reconnectIndex), path.clearanceWidth, path.clearanceHeight)) {
                return false;
            }
            record.assignment.requestReconnect(reconnectIndex, result.connectRange);
            // Stamps the reconnect tick as the start of the off-path interval. scheduleRepath and
            // the assignment routines reset this value to -1.
            record.offPathSinceTick = now;
            if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                LOGGER.info("GroupPath | reconnect groupId={} entity={} reason={} requestedIndex={} selectedIndex={} range={}",
                    groupId,
                    entity.getUUID(),
                    reason,
                    requestedIndex,
                    reconnectIndex,
                    result.connectRange);
            }
            return true;
        }

        /**
         * Two tests, cheapest first. The first probes the spatial index around the entity's anchor
         * for the exact current node. The second compares horizontal distance to that node.
         */
        private boolean isNearAssignedPath(final EntityRecord record, final BaseCombatEntity entity) {
            if (record.assignment == null || entity == null) {
                return false;
            }
            final SharedPath path = record.assignment.getSharedPath();
            final List<BlockPos> nodes = path.nodes;
            if (nodes.isEmpty()) {
                return false;
            }
            final int width = Math.max(1, path.clearanceWidth);
            final int currentIndex = Mth.clamp(record.assignment.getCurrentIndex(), 0, nodes.size() - 1);
            final BlockPos anchorPos = GroupPathingManager.resolveEntityAnchor(entity, width);
            if (anchorPos == null) {
                return false;
            }
            // Mth.ceil(3.5) is 4, so the probe covers a 9 by 9 area over 5 layers (dy -2..2),
            // which is 405 index lookups.
            final int radius = Mth.ceil(OFF_PATH_RANGE);
            for (int dy = -OFF_PATH_VERTICAL_RANGE; dy <= OFF_PATH_VERTICAL_RANGE; dy++) {
                final int probeY = anchorPos.getY() + dy;
                for (int dx = -radius; dx <= radius; dx++) {
                    final int probeX = anchorPos.getX() + dx;
                    for (int dz = -radius; dz <= radius; dz++) {
                        final int probeZ = anchorPos.getZ() + dz;
                        final List<PathIntersectionRef> refs = pathIndex.get(BlockPos.asLong(probeX, probeY, probeZ));
                        if (refs == null || refs.isEmpty()) {
                            continue;
                        }
                        for (final PathIntersectionRef ref : refs) {
                            // Only a reference to this same path object at the current index
                            // counts. Nodes of other paths, or other nodes of this path, within
                            // range do not.
                            if (ref.path == path && ref.index == currentIndex) {
                                return true;
                            }
                        }
                    }
                }
            }
            // 12.25 is 3.5 squared, matching the probe radius. This fallback catches a current
            // node that is in range but not indexed. For example, an offset of 3 in x and 1 in z
            // gives 10, which passes.
            final double rangeSq = 12.25;
            final Vec3 pathingPosition = GroupPathingManager.getEntityPathingPosition(entity);
            final double entityX = pathingPosition.x;
            final double entityZ = pathingPosition.z;
            if (GroupPathingManager.getHorizontalDistanceSq(entityX, entityZ, nodes.get(currentIndex), width) <= rangeSq) {
                return true;
            }
            return false;
        }

        /**
         * Parks a record after a failed search. The query blocks retries, the pause is retained
         * for the target, a failure check is scheduled 20 ticks ahead, and the assignment and
         * latest path are dropped.
         */
        private void pauseAfterFailure(final EntityRecord record, final FailedQuery query) {
            record.failedQuery = query;
            PathSearchPause.retain(record.entity, record.targetPos, query.watch);
            record.failureCheckTick = GroupPathingManager.this.level.getGameTime() + 20L;
            record.pending = false;
            record.pendingContinuation = false;
            this.pending.remove(record);
            if (record.assignment != null) {
                record.assignment.abandon();
            }
            record.assignment = null;
            removeLatestPath(record.entity.getUUID());
            // Navigation is stopped unless it is still running toward a target the pause blocks. A
            // finished navigation, or one aimed somewhere unblocked, is halted.
            if (record.entity.getNavigation().isDone() || !PathSearchPause.blocked(record.entity, record.entity.getNavigation().getTargetPos())) {
                record.entity.getNavigation().stop();
            }
        }

        /**
         * A record holding a failed query can never become an anchor, whatever the tick, until
         * that query is cleared, for example by a successful assignment.
         */
        private boolean canRetry(final EntityRecord record, final long now) {
            return record.failedQuery == null && now >= record.nextRetryTick;
        }

        /**
         * Drops the current assignment and queues nothing. The record simply becomes eligible
         * again after a cooldown that grows with each attempt.
         */
        private void scheduleRepath(final EntityRecord record, final long now, final String reason) {
            if (record == null) {
                return;
            }
            // A cached failure for this record pauses it instead. No repath attempt is counted and
            // the cooldown is untouched.
            final FailedQuery cached = GroupPathingManager.this.cachedFailure(record);
            if (cached != null) {
                this.pauseAfterFailure(record, cached);
                return;
            }
            // Calls made during the cooldown do nothing at all, so the existing assignment is kept
            // until the cooldown ends.
            if (now < record.nextRetryTick) {
                return;
            }
            // Linear backoff capped at 10 attempts: the cooldown is 20 ticks for the first
            // attempt, 40 for the second, and at most 200. assignPathToEntity resets the count on
            // success.
            record.repathAttempts = Math.min(10, record.repathAttempts + 1);
            record.nextRetryTick = now + 20L * record.repathAttempts;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            if (record.assignment != null) {
                record.assignment.abandon();
                record.assignment = null;
                if (record.entity != null) {
                    removeLatestPath(record.entity.getUUID());
                }
            }
            this.pending.remove(record);
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = 0;
            // Only a search anchored on this record is cancelled. A search run for another record
            // of the group keeps going.
            if (this.currentTask != null && this.currentTask.anchor == record) {
                this.currentTask.cancel();
                this.currentTask = null;
            }
            if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                LOGGER.info("GroupPath | repath groupId={} entity={} reason={} attempts={}/{} cooldown={} pending={}",
                    groupId,
                    record.entity == null ? "unknown" : record.entity.getUUID(),
                    reason,
                    record.repathAttempts,
                    10,
                    record.nextRetryTick - now,
                    pending.size());
            }
        }

        /**
         * Looks up only the path stored under this entity's own UUID in latestPaths and tries to
         * rejoin it near the entity's position.
         */
        private boolean tryAttachNearExistingPaths(final EntityRecord record, final long now, final String reason) {
            if (record == null || record.entity == null || record.entity.isRemoved()) {
                return false;
            }
            if (this.latestPaths.isEmpty()) {
                return false;
            }
            final BaseCombatEntity entity = record.entity;
            final SharedPath path = this.latestPaths.get(entity.getUUID());
            if (path == null) {
                return false;
            }
            if (!path.matchesTarget(record.targetPos)) {
                return false;
            }
            if (!path.canFit(record.clearanceWidth, record.clearanceHeight)
                || path.breachCapable != CastleGateEntity.hasBreachCapability(record.entity)
                || !Objects.equals(path.followProfile, MarchFollowConstraint.profile(record.entity))) {
                return false;
            }
            // The entity's attach range is capped at 8 blocks, so a large range cannot pull the
            // entity toward a far node of the path.
            final double attachRange = Math.min(GroupPathingManager.resolveAttachRange(entity), 8.0);
            final AttachmentResult result = findBestNodeIndex(entity, path, attachRange);
            if (result == null) {
                return false;
            }
            // The assignment repeats the suitability checks and may move the start forward to a
            // supported node, so it can still fail here.
            final boolean assigned = this.assignPathToEntity(record, path, result);
            if (!assigned) {
                return false;
            }
            if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                LOGGER.info("GroupPath | attach near groupId={} entity={} reason={} nodeIndex={} range={}",
                    groupId,
                    entity.getUUID(),
                    reason,
                    result.index,
                    result.connectRange);
            }
            return true;
        }

        /**
         * Picks the retry-eligible, live record whose pathing position is closest (squared 3D
         * distance) to the bottom centre of its target. On a tie, the earlier record in the queue
         * wins because the comparison is strict.
         */
        private EntityRecord chooseAnchor(final long now) {
            double bestDistance = Double.MAX_VALUE;
            EntityRecord best = null;
            for (final EntityRecord record : this.pending) {
                if (!this.canRetry(record, now)) {
                    continue;
                }
                final BaseCombatEntity entity = record.entity;
                if (entity == null || entity.isRemoved()) {
                    continue;
                }
                final double distance = GroupPathingManager.getEntityPathingPosition(entity).distanceToSqr(Vec3.atBottomCenterOf(record.targetPos));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = record;
                }
            }
            if (best != null) {
                return best;
            }
            // Runs only when no record qualified. It then prunes every record that is in cooldown,
            // holding a failure, or gone. Records merely cooling down leave the queue, with
            // record.pending left unchanged.
            this.pending.removeIf(record -> !this.canRetry(record, now) || record.entity == null || record.entity.isRemoved());
            return null;
        }

        /**
         * With requireReachable, the finder chooses a node within the given range. Otherwise the
         * closest node is taken and the range is rounded up: 5.2 becomes 6. A non-positive
         * override uses the entity's own attach range instead.
         */
        private boolean assignPathToEntity(final EntityRecord record, final SharedPath path, final boolean requireReachable, final double attachRangeOverride) {
            final BaseCombatEntity entity = record.entity;
            if (entity == null || entity.isRemoved()) {
                return false;
            }
            if (!path.matchesTarget(record.targetPos)) {
                return false;
            }
            if (!path.canFit(record.clearanceWidth, record.clearanceHeight)
                || path.breachCapable != CastleGateEntity.hasBreachCapability(record.entity)
                || !Objects.equals(path.followProfile, MarchFollowConstraint.profile(record.entity))) {
                return false;
            }
            final AttachmentResult result;
            if (requireReachable) {
                result = findBestNodeIndex(entity, path, attachRangeOverride);
            } else {
                final int index = findClosestNodeIndex(entity, path);
                if (index < 0) {
                    return false;
                }
                final int connectRange = (int) Math.ceil(attachRangeOverride > 0.0 ? attachRangeOverride : GroupPathingManager.resolveAttachRange(entity));
                result = new AttachmentResult(index, connectRange);
            }
            if (result == null) {
                return false;
            }
            return this.assignPathToEntity(record, path, result);
        }

        private boolean assignPathToEntity(final EntityRecord record, final SharedPath path, final AttachmentResult result) {
            // DEFERRED is compared by identity, so a fresh AttachmentResult with index -1 would
            // not be caught here. The support adjustment clamps it to node 0 instead.
            if (record == null || path == null || result == null || result == AttachmentResult.DEFERRED) {
                return false;
            }
            if (record.entity == null || record.entity.isRemoved()) {
                return false;
            }
            if (!path.matchesTarget(record.targetPos)) {
                return false;
            }
            if (!path.canFit(record.clearanceWidth, record.clearanceHeight)
                || path.breachCapable != CastleGateEntity.hasBreachCapability(record.entity)
                || !Objects.equals(path.followProfile, MarchFollowConstraint.profile(record.entity))) {
                return false;
            }
            // The start may move up to 8 nodes forward to find footing. If it cannot, the
            // assignment fails and nothing on the record changes.
            final int supportedIndex = this.adjustStartIndexForSupport(record.entity, path, result.index);
            if (supportedIndex < 0) {
                if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                    final BlockPos node = path.nodes.isEmpty()
                        ? null
                        : path.nodes.get(Mth.clamp(result.index, 0, path.nodes.size() - 1));
                    LOGGER.info("GroupPathDiag | assign_failed reason=unsupported_start groupId={} entity={} requestedIndex={} node={} detail={}",
                        groupId,
                        record.entity == null ? null : record.entity.getUUID(),
                        result.index,
                        node,
                        GroupPathingManager.describePathPoint(GroupPathingManager.this.level, record.entity, node, path.clearanceWidth, path.clearanceHeight));
                }
                return false;
            }
            cancelPathRemoval(path);
            record.assignment = new PathAssignment(path, supportedIndex, result.connectRange);
            // The prepared connection leads to the originally requested node, so it is kept only
            // when the start did not shift. Its origin is recorded as the entity's current pathing
            // position.
            if (supportedIndex == result.index) {
                record.assignment.preparedConnection = result.connection;
                record.assignment.connectionOrigin = GroupPathingManager.getEntityPathingPosition(record.entity);
            }
            record.failedQuery = null;
            // A terminal failure recorded on the path carries over to the joining record only if
            // its watch is still valid and its traversal profile equals this single entity's. The
            // path's owner reuses the watch, while others get a copy, and no failure is stored if
            // copyFor yields null.
            final FailedQuery terminal = path.terminalFailure;
            if (terminal != null && terminal.watch().valid()
                && terminal.profile().equals(MarchPathSearch.traversalProfile(List.of(record.entity)))) {
                final ExhaustedPathResult watch = path.belongsTo(record.entity.getUUID())
                    ? terminal.watch()
                    : terminal.watch().copyFor(record.entity);
                if (watch != null) {
                    record.failedQuery = new FailedQuery(
                        record.entity.getUUID(),
                        record.targetPos,
                        terminal.profile(),
                        watch,
                        terminal.reason());
                }
            }
            // Without an inherited failure, any earlier pause is cleared so it no longer blocks
            // the entity's searches.
            if (record.failedQuery != null) {
                PathSearchPause.retain(record.entity, record.targetPos, record.failedQuery.watch());
            } else {
                PathSearchPause.clear(record.entity);
            }
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = path.pathBatch;
            this.pending.remove(record);
            // A successful join resets the repath backoff, the retry cooldown, the off-path timer
            // and the reconnect count.
            record.repathAttempts = 0;
            record.nextRetryTick = 0L;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            return true;
        }

        /**
         * Runs an access path search for the entity and wraps its nodes in a shared path.
         * Returns null while the search is still in progress or when it yields no usable nodes.
         */
        private SharedPath createInstantAccessPath(final EntityRecord record, final BlockPos targetPos, final int pathBatch, final PathWorkBudget work) {
            if (record == null || record.entity == null || targetPos == null) {
                return null;
            }
            // instantAccess is set before the first tick so that tick already runs as an access
            // search under the given budget.
            final GroupPathTask accessTask = new GroupPathTask(GroupPathingManager.this.level, record, targetPos, pathBatch, false);
            accessTask.instantAccess = true;
            final GroupPathTask.Result result = accessTask.tick(work);
            // An unfinished search becomes the group's current task and the record is queued as
            // pending. The caller still receives null, just as on failure, and has to tell the two
            // apart through record.pending or currentTask.
            if (result == GroupPathTask.Result.IN_PROGRESS) {
                this.currentTask = accessTask;
                record.pending = true;
                record.pendingContinuation = false;
                record.pendingPathBatch = pathBatch;
                if (!this.pending.contains(record)) {
                    this.pending.add(record);
                }
                return null;
            }
            // The failure watch is closed and discarded, so a failed access search never pauses
            // the record the way pauseAfterFailure does.
            if (accessTask.failedQuery != null) {
                accessTask.failedQuery.watch.close();
                accessTask.failedQuery = null;
            }
            if (result != GroupPathTask.Result.FOUND
                && result != GroupPathTask.Result.MERGED
                && result != GroupPathTask.Result.PARTIAL) {
                if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                    LOGGER.info("GroupPathDiag | access_failed groupId={} entity={} target={} reason={}",
                        groupId,
                        record.entity.getUUID(),
                        targetPos,
                        accessTask.getFailureReason());
                }
                return null;
            }
            // A merged result takes its nodes from buildMergedNodes. FOUND and PARTIAL use the
            // task's own nodes.
            final List<BlockPos> nodes = result == GroupPathTask.Result.MERGED
                ? buildMergedNodes(accessTask)
                : accessTask.getPathNodes();
            if (nodes == null || nodes.isEmpty()) {
                if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                    LOGGER.info("GroupPathDiag | access_failed groupId={} entity={} target={} reason=empty_path",
                        groupId,
                        record.entity.getUUID(),
                        targetPos);
                }
                return null;
            }
            // A PARTIAL result never counts as reaching the target, even when the task reports
            // that it does.
            final boolean reachesTarget = result != GroupPathTask.Result.PARTIAL && accessTask.reachesTarget();
            if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                LOGGER.info("GroupPathDiag | access_found groupId={} entity={} target={} nodes={} result={} reachesTarget={}",
                    groupId,
                    record.entity.getUUID(),
                    targetPos,
                    nodes.size(),
                    result,
                    reachesTarget);
            }
            final SharedPath path = new SharedPath(
                record.entity.getUUID(),
                targetPos,
                pathBatch,
                nodes,
                accessTask.clearanceWidth,
                accessTask.clearanceHeight,
                reachesTarget,
                accessTask.breachCapable,
                MarchFollowConstraint.profile(record.entity));
            // describeRoute is given the finished path before it is returned.
            accessTask.describeRoute(path);
            return path;
        }

        /**
         * Assign an access path segment starting at node 0 and mark the assignment as following.
         */
        private boolean assignAccessPathToAnchor(final EntityRecord record, final SharedPath path) {
            // The start is always node 0, with no forward search for support, so an unsupported
            // first node fails the whole access assignment.
            if (record == null || path == null || path.nodes.isEmpty()) {
                return false;
            }
            final int startIndex = 0;
            final BlockPos startNode = path.nodes.get(startIndex);
            if (!this.isNodeSupported(record.entity, startNode, path.clearanceWidth, path.clearanceHeight)) {
                if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                    LOGGER.info("GroupPathDiag | access_failed groupId={} entity={} reason=unsupported_start startNode={} detail={}",
                        groupId,
                        record.entity == null ? null : record.entity.getUUID(),
                        startNode,
                        GroupPathingManager.describePathPoint(GroupPathingManager.this.level, record.entity, startNode, path.clearanceWidth, path.clearanceHeight));
                }
                return false;
            }
            cancelPathRemoval(path);
            // The connect range is the entity's attach range rounded up, for example 3.1 becomes
            // 4. The assignment is marked as following before the record takes it.
            final PathAssignment assignment = new PathAssignment(path, startIndex, (int) Math.ceil(GroupPathingManager.resolveAttachRange(record.entity)));
            assignment.markFollowing();
            record.assignment = assignment;
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = path.pathBatch;
            this.pending.remove(record);
            record.repathAttempts = 0;
            record.nextRetryTick = 0L;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            // Unlike the other assignment routines, this one also clears stuck tracking, the
            // tracked assignment and the last progress index, so progress on the new path is
            // measured from scratch.
            record.stuckSinceTick = -1L;
            record.trackedAssignment = null;
            record.lastProgressIndex = -1;
            if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                LOGGER.info("GroupPathDiag | access_assign groupId={} entity={} startIndex={} startNode={} nodes={} mode=follow",
                    groupId,
                    record.entity == null ? null : record.entity.getUUID(),
                    startIndex,
                    startNode,
                    path.nodes.size());
            }
            return true;
        }

        /**
         * Assigns the path at the clamped requested index without checking node support.
         */
        private boolean assignPathToEntityStrict(final EntityRecord record, final SharedPath path, final AttachmentResult result) {
            // Besides skipping support, this routine skips the target, fit, breach and profile
            // checks. It also leaves failedQuery and PathSearchPause unchanged and attaches no
            // prepared connection.
            if (record == null || path == null || result == null || path.nodes.isEmpty()) {
                return false;
            }
            // An out-of-range index is pulled to the nearest end. For example, 12 on a 10-node
            // path becomes 9, and -1 becomes 0.
            final int startIndex = Mth.clamp(result.index, 0, path.nodes.size() - 1);
            cancelPathRemoval(path);
            record.assignment = new PathAssignment(path, startIndex, result.connectRange);
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = path.pathBatch;
            this.pending.remove(record);
            record.repathAttempts = 0;
            record.nextRetryTick = 0L;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            return true;
        }

        /** Find first node at or after startIndex that is supported for this entity; returns -1 if none found in a small window. */
        private int adjustStartIndexForSupport(final BaseCombatEntity entity, final SharedPath path, final int startIndex) {
            // Checks the clamped start, then at most 8 more nodes. For example, a start of 3 on 20
            // nodes checks 3, then 4 through 11. A start of 17 checks 17, then only 18 and 19.
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return -1;
            }
            final int maxIndex = path.nodes.size() - 1;
            final int index = Mth.clamp(startIndex, 0, maxIndex);
            if (this.isNodeSupported(entity, path.nodes.get(index), path.clearanceWidth, path.clearanceHeight)) {
                return index;
            }
            // Search forward up to 8 nodes for a supported point.
            final int limit = Math.min(maxIndex, index + 8);
            for (int i = index + 1; i <= limit; i++) {
                if (this.isNodeSupported(entity, path.nodes.get(i), path.clearanceWidth, path.clearanceHeight)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Binds the group's level so the callers above only pass the entity, the node and the
         * clearance.
         */
        private boolean isNodeSupported(final BaseCombatEntity entity, final BlockPos pos, final int clearanceWidth, final int clearanceHeight) {
            return GroupPathingManager.isPathTargetSupported(GroupPathingManager.this.level, entity, pos, clearanceWidth, clearanceHeight);
        }

        /*
         * Keeps the ground paths that a group of combat entities share, and works out where an entity can
         * join one of those paths. GroupPathGroup owns the paths and indexes every node by packed block
         * position, so another path crossing a node can be looked up. It also finds the nearest, reconnect
         * and attach node indexes for an entity, and splices a newly searched prefix onto an existing
         * path's tail. TargetAdjustmentSearch moves a blocked target to a nearby column that has room,
         * scanning in rings a few steps per call. EntityRecord and SharedPath carry the per-entity and
         * per-path state that these searches read and update.
         */

        /**
         * Null owners or paths are ignored. The path being replaced is not unindexed or removed
         * from paths here. It is only passed to schedulePathRemoval with the current tick, so it
         * can still be found through pathIndex until that removal runs.
         */
        private void replaceLatestPath(UUID ownerId, SharedPath path) {
            if (ownerId == null || path == null) {
                return;
            }
            SharedPath previous = latestPaths.put(ownerId, path);
            if (previous != null) {
                schedulePathRemoval(previous, level.getGameTime());
            }
            paths.add(path);
            indexPath(path);
        }

        /**
         * Adds one ref per node and records the node's position in the path, so an intersection
         * lookup knows where along the path the shared block lies.
         */
        private void indexPath(SharedPath path) {
            for (int i = 0; i < path.nodes.size(); i++) {
                BlockPos node = path.nodes.get(i);
                long key = node.asLong();
                List<PathIntersectionRef> refs = pathIndex.get(key);
                if (refs == null) {
                    refs = new ArrayList<>();
                    pathIndex.put(key, refs);
                }
                refs.add(new PathIntersectionRef(path, i));
            }
        }

        /**
         * Matches refs by object identity, so only this SharedPath instance is dropped. Emptied
         * buckets are removed from the map. For a block the path visits twice, the first visit
         * already strips every ref, and the second finds no bucket and skips it.
         */
        private void unindexPath(SharedPath path) {
            for (BlockPos node : path.nodes) {
                long key = node.asLong();
                List<PathIntersectionRef> refs = pathIndex.get(key);
                if (refs == null || refs.isEmpty()) {
                    continue;
                }
                refs.removeIf(ref -> ref.path == path);
                if (refs.isEmpty()) {
                    pathIndex.remove(key);
                }
            }
        }

        /**
         * Compares only x and z, with the clearance width raised to at least 1. On a tie the later
         * node wins. For example, if nodes 3 and 7 are equally close, 7 is returned, which is
         * further along the path. Returns -1 for a null entity, a null path or a path with no
         * nodes.
         */
        private int findClosestNodeIndex(BaseCombatEntity entity, SharedPath path) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return -1;
            }
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double entityX = pathingPosition.x;
            double entityZ = pathingPosition.z;
            int width = Math.max(1, path.clearanceWidth);
            int bestIndex = -1;
            double bestDistSq = Double.MAX_VALUE;
            for (int i = 0; i < path.nodes.size(); i++) {
                BlockPos node = path.nodes.get(i);
                double distSq = getHorizontalDistanceSq(entityX, entityZ, node, width);
                if (distSq < bestDistSq) {
                    bestDistSq = distSq;
                    bestIndex = i;
                } else if (distSq == bestDistSq && i > bestIndex) {
                    bestIndex = i;
                }
            }
            return bestIndex;
        }

        /**
         * Keeps the whole task prefix, then appends the intersection path's nodes that come after
         * the intersection index; the node at that index is itself skipped. For example, a 5-node
         * prefix, a 10-node tail and index 3 give 5 + 6 = 11 nodes before loops are stripped.
         * Returns null if the prefix is missing or empty, the intersection is missing, or the
         * index is out of range.
         */
        private List<BlockPos> buildMergedNodes(GroupPathTask task) {
            List<BlockPos> prefix = task.getPathNodes();
            GroupPathfinder.IntersectionResult intersection = task.getIntersection();
            if (prefix == null || prefix.isEmpty() || intersection == null) {
                return null;
            }
            List<BlockPos> tail = intersection.getNodes();
            int index = intersection.getIndex();
            if (index < 0 || index >= tail.size()) {
                return null;
            }
            // The index is already below tail.size(), so if the intersection is the last tail node
            // then tailStart equals the size and nothing is appended.
            int tailStart = Math.min(index + 1, tail.size());
            List<BlockPos> merged = new ArrayList<>(prefix.size() + tail.size() - tailStart);
            merged.addAll(prefix);
            for (int i = tailStart; i < tail.size(); i++) {
                merged.add(tail.get(i));
            }
            return GroundRouteJoin.withoutLoops(merged);
        }

        /**
         * Looks at most 16 nodes ahead of requestedIndex. First it tries a cheap check with no
         * pathfinding, which returns the furthest node the entity already stands at. Otherwise it
         * ranks the window by horizontal distance and runs at most 8 path searches, returning the
         * first candidate that can be reached. Returns null if none is reachable.
         */
        private AttachmentResult findReconnectNodeIndex(BaseCombatEntity entity, SharedPath path, int requestedIndex) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return null;
            }
            // An out-of-range request is clamped. For example, -3 becomes 0. With 20 nodes and
            // start 10, the window ends at min(19, 26) = 19.
            int startIndex = Mth.clamp(requestedIndex, 0, path.nodes.size() - 1);
            int endIndex = Math.min(path.nodes.size() - 1, startIndex + 16);
            double attachRange = resolveAttachRange(entity);
            int baseSearchRange = (int) Math.ceil(attachRange);
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            int width = Math.max(1, path.clearanceWidth);
            // A node counts as reached within half the clearance width, but never less than 0.75.
            // Width 1 gives 0.75 and width 3 gives 1.5.
            double reachedRange = Math.max(0.75, width * 0.5);
            int nearbyIndex = findFurthestNearbyForwardNodeIndex(entity, path, startIndex, 16, reachedRange);
            if (nearbyIndex >= startIndex) {
                return new AttachmentResult(nearbyIndex, baseSearchRange);
            }
            List<NodeCandidate> candidates = new ArrayList<>(endIndex - startIndex + 1);
            for (int index = startIndex; index <= endIndex; index++) {
                BlockPos node = path.nodes.get(index);
                double distSq = getHorizontalDistanceSq(pathingPosition.x, pathingPosition.z, node, width);
                candidates.add(new NodeCandidate(index, distSq));
            }
            // Nearest first. Between equally near nodes the higher index comes first, so progress
            // along the path is preferred.
            candidates.sort((a, b) -> {
                int distanceCompare = Double.compare(a.distSq, b.distSq);
                return distanceCompare != 0 ? distanceCompare : Integer.compare(b.index, a.index);
            });
            int checks = 0;
            for (NodeCandidate candidate : candidates) {
                if (checks >= 8) {
                    break;
                }
                BlockPos node = path.nodes.get(candidate.index);
                // Block distance from the floored entity position to the node, counting the
                // vertical difference as well.
                int manhattan = Mth.abs(node.getX() - Mth.floor(pathingPosition.x))
                        + Mth.abs(node.getY() - Mth.floor(pathingPosition.y))
                        + Mth.abs(node.getZ() - Mth.floor(pathingPosition.z));
                // The range covers the Manhattan gap plus 4, is never below the base attach range
                // and is capped at 128. For example, with base 6 a gap of 10 gives 14, and a gap
                // of 200 gives 128.
                int searchRange = Math.min(Math.max(baseSearchRange, manhattan + 4), 128);
                Path pathToNode = safeCreatePath(entity, node, searchRange, 0, "reconnect-forward");
                checks++;
                if (pathToNode != null && pathToNode.canReach()) {
                    return new AttachmentResult(candidate.index, searchRange);
                }
            }
            return null;
        }

        /**
         * Scans from the far end back toward start, so the first match is the furthest node ahead.
         * A negative window is treated as 0, which tests only the start node. The range is
         * compared squared against the horizontal distance.
         */
        private int findFurthestNearbyForwardNodeIndex(BaseCombatEntity entity, SharedPath path, int startIndex, int window,
                double range) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return -1;
            }
            int start = Mth.clamp(startIndex, 0, path.nodes.size() - 1);
            int end = Math.min(path.nodes.size() - 1, start + Math.max(0, window));
            int width = Math.max(1, path.clearanceWidth);
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double rangeSq = range * range;
            for (int index = end; index >= start; index--) {
                BlockPos node = path.nodes.get(index);
                if (getHorizontalDistanceSq(pathingPosition.x, pathingPosition.z, node, width) <= rangeSq
                        && isEntityNearNodeVertical(entity, node)) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Without a task there is nowhere to keep search state, so each call builds a fresh
         * search.
         */
        private AttachmentResult findBestNodeIndex(BaseCombatEntity entity, SharedPath path, double attachRangeOverride) {
            return findBestNodeIndex(entity, path, attachRangeOverride, null);
        }

        private AttachmentResult findBestNodeIndex(BaseCombatEntity entity, SharedPath path, double attachRangeOverride,
                GroupPathTask task) {
            // A positive override replaces the entity's own attach range; zero or a negative value
            // falls back to resolveAttachRange.
            double attachRange = attachRangeOverride > 0.0 ? attachRangeOverride : resolveAttachRange(entity);
            Vec3 position = getEntityPathingPosition(entity);
            // Reuse the task's incremental search unless the entity has moved away from where it started
            PathAttachmentSearch.Search search = task == null ? null : task.attachmentSearch;
            // The stored search is dropped once the entity is more than 1 block (squared distance
            // above 1.0) from where that search was created.
            if (search == null || position.distanceToSqr(task.attachmentOrigin) > 1.0) {
                search = new PathAttachmentSearch.Search(path.nodes, position, path.clearanceWidth, attachRange,
                        128, 8);
                if (task != null) {
                    task.attachmentSearch = search;
                    task.attachmentOrigin = position;
                }
            }
            // A one-element array lets the connection lambda hand the reachable Path it built back
            // out of the callback. It stays null if no reachable connection is built during this
            // call.
            Path[] prepared = new Path[1];
            PathAttachmentSearch.Result result = search.advance(index ->
                    getHorizontalDistanceSq(position.x, position.z, path.nodes.get(index), path.clearanceWidth) <= 0.25
                            && isEntityNearNodeVertical(entity, path.nodes.get(index))
                            && isNodeSupported(entity, path.nodes.get(index), path.clearanceWidth,
                                    path.clearanceHeight),
                    (index, range) -> {
                        Path connection = safeCreatePath(entity, path.nodes.get(index), range, 0,
                                "attach-candidate");
                        PathNavigation navigation = entity.getNavigation();
                        // Deferral is checked before reachability, so a path search that the
                        // navigation put off is reported as DEFERRED rather than counted as
                        // unreachable.
                        if (navigation instanceof BaseCombatNavigation nav && nav.wasSearchDeferred()) {
                            return PathAttachmentSearch.Connection.DEFERRED;
                        }
                        if (connection != null && connection.canReach()) {
                            prepared[0] = connection;
                            return PathAttachmentSearch.Connection.REACHABLE;
                        }
                        return PathAttachmentSearch.Connection.UNREACHABLE;
                    });
            // The DEFERRED sentinel lets callers tell "try again later" apart from null, which
            // means no attach point was found.
            if (search.deferred()) {
                return AttachmentResult.DEFERRED;
            }
            return result == null ? null
                    : new AttachmentResult(result.index(), result.range(), prepared[0]);
        }
    }

    /**
     * Where an entity joins a shared path: a node index, a connect range, and an optional
     * navigation Path leading to that node.
     *
     * Where an entity should join a path: the node index, the range within which it may connect,
     * and an optional connection path prepared for reaching that node.
     *
     * An attach node index, the search range used to reach it, and the connecting Path when one
     * was already built. DEFERRED uses index -1 and range 0.
     */
    private static final class AttachmentResult {
        /**
         * Sentinel with index -1 and range 0. The AttachmentResult assignment overload rejects it
         * by identity, so a deferred result never becomes an assignment.
         */
        private static final AttachmentResult DEFERRED = new AttachmentResult(-1, 0);

        private final int index;
        private final int connectRange;
        /**
         * May be null. It is copied into the assignment only when the support adjustment keeps the
         * requested index, because a shifted start makes it lead to the wrong node.
         */
        private final Path connection;

        private AttachmentResult(int index, int connectRange) {
            this(index, connectRange, null);
        }

        private AttachmentResult(int index, int connectRange, Path connection) {
            this.index = index;
            this.connectRange = connectRange;
            this.connection = connection;
        }
    }

    /**
     * Mutable state for one entity in the group: its clearance and follow profile, its target and
     * assignment, pending-path flags, retry, reconnect and stuck counters, and progress and
     * movement tracking. The tick and index fields that start at -1 or Long.MIN_VALUE begin at
     * values that can be told apart from a real recorded tick or node index.
     */
    private static final class EntityRecord {
        private BaseCombatEntity entity;
        private int clearanceWidth;
        private int clearanceHeight;
        private MarchTraversalProfile followProfile;
        private int preferredWidth;
        private BlockPos targetPos;
        private PathAssignment assignment;
        private boolean pending;
        private int pendingPathBatch = 0;
        private boolean pendingContinuation;
        private int repathAttempts;
        private long nextRetryTick;
        private long offPathSinceTick = -1L;
        private int reconnectAttempts;
        private long stuckSinceTick = -1L;
        private PathAssignment trackedAssignment;
        private int lastProgressIndex = -1;
        private long lastProgressTick;
        private Vec3 lastMovePos;
        private long lastMoveTick;
        private long lastDiagnosticTick = Long.MIN_VALUE;
        private BlockPos lastPathCalculationStartPos;
        private FailedQuery failedQuery;
        private long failureCheckTick;

        /**
         * Clearance, follow profile and preferred width are derived once from the entity here.
         * lastMovePos is seeded only when an entity is given, and stays null otherwise.
         */
        private EntityRecord(BaseCombatEntity entity, BlockPos targetPos) {
            this.entity = entity;
            this.clearanceWidth = resolveClearanceWidth(entity);
            this.clearanceHeight = resolveClearanceHeight(entity);
            this.followProfile = MarchFollowConstraint.profile(entity);
            this.preferredWidth = MarchFollowConstraint.preferredWidth(entity, clearanceWidth);
            this.targetPos = targetPos;
            if (entity != null) {
                this.lastMovePos = getEntityPathingPosition(entity);
            }
        }
    }

    /**
     * A path node index paired with its horizontal squared distance to the entity, used to rank
     * reconnect candidates.
     */
    private static final class NodeCandidate {
        private final int index;
        private final double distSq;

        private NodeCandidate(int index, double distSq) {
            this.index = index;
            this.distSq = distSq;
        }
    }

    /**
     * ring is the Chebyshev distance from the centre column. For example, (2, -1) has ring 2,
     * distSq 5 and manhattan 3.
     */
    private static final class HorizontalOffset {
        private final int dx;
        private final int dz;
        private final int ring;
        private final int distSq;
        private final int manhattan;

        private HorizontalOffset(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
            this.ring = Math.max(Math.abs(dx), Math.abs(dz));
            this.distSq = dx * dx + dz * dz;
            this.manhattan = Math.abs(dx) + Math.abs(dz);
        }
    }

    /**
     * Candidates are ranked by smallest vertical change, then smallest horizontal distance, then
     * not raised above the start height, then lowest Y. For example, with equal deltas and
     * distances, a candidate one block below the start beats one a block above.
     */
    private static final class AdjustedTargetCandidate {
        private final BlockPos pos;
        private final int verticalDelta;
        private final int horizontalDistSq;
        private final boolean raisedAboveStart;

        private AdjustedTargetCandidate(BlockPos pos, int startY, HorizontalOffset offset) {
            this.pos = pos;
            this.verticalDelta = Math.abs(pos.getY() - startY);
            this.horizontalDistSq = offset == null ? 0 : offset.distSq;
            this.raisedAboveStart = pos.getY() > startY;
        }

        private boolean isBetterThan(AdjustedTargetCandidate other) {
            if (other == null) {
                return true;
            }
            if (verticalDelta != other.verticalDelta) {
                return verticalDelta < other.verticalDelta;
            }
            if (horizontalDistSq != other.horizontalDistSq) {
                return horizontalDistSq < other.horizontalDistSq;
            }
            if (raisedAboveStart != other.raisedAboveStart) {
                return !raisedAboveStart;
            }
            return pos.getY() < other.pos.getY();
        }
    }

    /**
     * Searches incrementally for a nearby column where the entity fits around a target, taking
     * offsets ring by ring from the centre. A ring's best candidate is accepted only when the scan
     * reaches the next ring or runs out of offsets, so a candidate in a nearer ring always wins
     * over a farther one.
     */
    private static final class TargetAdjustmentSearch {
        private final ServerLevel level;
        private final BaseCombatEntity entity;
        private final BlockPos targetPos;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final int startY;
        private final int maxRaise;
        private final List<HorizontalOffset> offsets;
        private final boolean targetColumnBlocked;
        private int scanIndex;
        private int currentRing;
        private AdjustedTargetCandidate bestInCurrentRing;
        private BlockPos selfLiftFallback;
        private BlockPos resolvedTarget;
        private boolean finished;

        private TargetAdjustmentSearch(ServerLevel level, BaseCombatEntity entity, BlockPos targetPos,
                int clearanceWidth, int clearanceHeight, int horizontalRadius, int maxRaise) {
            this.level = level;
            this.entity = entity;
            this.targetPos = targetPos;
            this.clearanceWidth = Math.max(1, clearanceWidth);
            this.clearanceHeight = Math.max(1, clearanceHeight);
            this.startY = clampTargetBaseY(level, targetPos.getY(), this.clearanceHeight);
            this.maxRaise = Math.max(0, maxRaise);
            this.offsets = buildOffsets(horizontalRadius);
            // buildOffsets always yields at least (0, 0), so the scan begins in ring 0.
            this.currentRing = offsets.isEmpty() ? 0 : offsets.get(0).ring;
            BlockPos clampedTarget = new BlockPos(targetPos.getX(), startY, targetPos.getZ());
            // Computed once, so terrain that changes later does not alter how the centre column is
            // treated.
            targetColumnBlocked = !hasClearance(level, clampedTarget, this.clearanceWidth, this.clearanceHeight);
        }

        /** Scans up to maxSteps offsets, ring by ring; returns true once a result is settled. */
        private boolean advance(int maxSteps) {
            if (finished) {
                return true;
            }
            if (offsets.isEmpty()) {
                finished = true;
                return true;
            }
            int steps = 0;
            // A budget of zero or less still scans one offset, so every call makes progress.
            while (scanIndex < offsets.size() && steps < Math.max(1, maxSteps)) {
                HorizontalOffset offset = offsets.get(scanIndex);
                // The ring change is checked before the next offset is taken. A ring that ended
                // exactly when the budget ran out is therefore settled at the start of the next
                // call.
                if (offset.ring != currentRing) {
                    if (bestInCurrentRing != null) {
                        resolvedTarget = bestInCurrentRing.pos;
                        finished = true;
                        return true;
                    }
                    // Ring 0 holds only the blocked centre column, so the lifted centre fallback
                    // is taken in preference to any ring-1 column.
                    if (currentRing == 0 && selfLiftFallback != null) {
                        resolvedTarget = selfLiftFallback;
                        finished = true;
                        return true;
                    }
                    currentRing = offset.ring;
                    bestInCurrentRing = null;
                }
                scanIndex++;
                steps++;
                evaluateOffset(offset);
            }
            // Every offset has been scanned: the last ring's best is used, else the centre
            // fallback, and the result may stay null.
            if (scanIndex >= offsets.size()) {
                if (bestInCurrentRing != null) {
                    resolvedTarget = bestInCurrentRing.pos;
                } else {
                    resolvedTarget = selfLiftFallback;
                }
                finished = true;
                return true;
            }
            return false;
        }

        /**
         * Null until the search has finished, and also when no column fitted.
         */
        private BlockPos getResolvedTarget() {
            return resolvedTarget;
        }

        private void evaluateOffset(HorizontalOffset offset) {
            BlockPos origin = new BlockPos(targetPos.getX() + offset.dx, startY, targetPos.getZ() + offset.dz);
            boolean selfColumn = offset.dx == 0 && offset.dz == 0;
            // A blocked centre column is never ranked as a candidate. It is only resolved once,
            // with lifting allowed, as the fallback.
            if (selfColumn && targetColumnBlocked) {
                if (selfLiftFallback == null) {
                    selfLiftFallback = resolveAdjustedTargetForColumn(level, entity, origin, clearanceWidth,
                            clearanceHeight, true, maxRaise);
                }
                return;
            }
            BlockPos adjusted = resolveAdjustedTargetForColumn(level, entity, origin, clearanceWidth, clearanceHeight,
                    true, maxRaise);
            if (adjusted == null) {
                return;
            }
            AdjustedTargetCandidate candidate = new AdjustedTargetCandidate(adjusted, startY, offset);
            if (candidate.isBetterThan(bestInCurrentRing)) {
                bestInCurrentRing = candidate;
            }
        }

        /**
         * Offsets cover the square of the given radius, ordered by ring, then squared distance,
         * then Manhattan distance, then |dx| and |dz|. Radius 1 gives 9 offsets: (0,0), then the
         * four edge neighbours with (0,±1) before (±1,0), then the four corners. List.sort is
         * stable, so remaining ties such as (0,-1) and (0,1) keep generation order, negative
         * first.
         */
        private static List<HorizontalOffset> buildOffsets(int radius) {
            int maxRadius = Math.max(0, radius);
            List<HorizontalOffset> offsets = new ArrayList<>((maxRadius * 2 + 1) * (maxRadius * 2 + 1));
            for (int dx = -maxRadius; dx <= maxRadius; dx++) {
                for (int dz = -maxRadius; dz <= maxRadius; dz++) {
                    offsets.add(new HorizontalOffset(dx, dz));
                }
            }
            offsets.sort((a, b) -> {
                int cmp = Integer.compare(a.ring, b.ring);
                if (cmp != 0) return cmp;
                cmp = Integer.compare(a.distSq, b.distSq);
                if (cmp != 0) return cmp;
                cmp = Integer.compare(a.manhattan, b.manhattan);
                if (cmp != 0) return cmp;
                cmp = Integer.compare(Math.abs(a.dx), Math.abs(b.dx));
                if (cmp != 0) return cmp;
                return Integer.compare(Math.abs(a.dz), Math.abs(b.dz));
            });
            return offsets;
        }
    }

    /**
     * A cached path that could be reused, with the node index where it is joined, the index it
     * ends at and that end's squared distance to the target.
     *
     * A cached stretch to follow: the task joins at intersectionIndex, leaves at endIndex, and
     * endDistSq is the squared distance from the leaving node to the task's path target.
     *
     * A cached route chosen by a probe: intersectionIndex is where the main search meets it,
     * endIndex is the node a connector branches from, and endDistSq is that node's squared
     * distance to the target.
     */
    private static final class ReuseCandidate {
        private final CachedPath path;
        private final int intersectionIndex;
        private final int endIndex;
        private final double endDistSq;

        private ReuseCandidate(CachedPath path, int intersectionIndex, int endIndex, double endDistSq) {
            this.path = path;
            this.intersectionIndex = intersectionIndex;
            this.endIndex = endIndex;
            this.endDistSq = endDistSq;
        }
    }

    /**
     * One computed route, tagged with its owner, target, batch, clearance and follow profile.
     * Nodes are fixed at construction, while the paired path, terminal failure and reuse data are
     * filled in afterwards.
     */
    private static final class SharedPath {
        private final UUID ownerId;
        private final BlockPos targetPos;
        private final int pathBatch;
        private final List<BlockPos> nodes;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final boolean reachesTarget;
        private final boolean breachCapable;
        private final MarchTraversalProfile followProfile;
        private SharedPath pairedPath;
        private FailedQuery terminalFailure;
        private GroundPathReuseProfile reuseProfile;
        private PathTerrainDependencies reuseReads;
        private BaseCombatEntity reuseActor;
        private BlockPos resolvedTarget;
        private boolean reusableTerrain;

        private SharedPath(UUID ownerId, BlockPos targetPos, int pathBatch, List<BlockPos> nodes,
                int clearanceWidth, int clearanceHeight,
                boolean reachesTarget, boolean breachCapable, MarchTraversalProfile followProfile) {
            this.ownerId = ownerId;
            this.targetPos = targetPos;
            // A negative batch is stored as 0.
            this.pathBatch = Math.max(0, pathBatch);
            // Nodes are copied into a read-only list, so the node indexes held in pathIndex refs
            // stay valid even if the caller's list changes later.
            this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
            this.clearanceWidth = clearanceWidth;
            this.clearanceHeight = clearanceHeight;
            this.reachesTarget = reachesTarget;
            this.breachCapable = breachCapable;
            this.followProfile = followProfile;
        }

        /**
         * A path with no owner never belongs to anyone, including a null id.
         */
        private boolean belongsTo(UUID entityId) {
            return ownerId != null && ownerId.equals(entityId);
        }

        private boolean matchesTarget(BlockPos target) {
            return targetPos != null && targetPos.equals(target);
        }

        private boolean matchesBatch(int batch) {
            return pathBatch == batch;
        }

        /**
         * Requires exact clearance, unlike canFit. For example, a 3x2 path fits a 1x2 entity but
         * does not match it.
         */
        private boolean matchesClearance(int width, int height) {
            return clearanceWidth == width && clearanceHeight == height;
        }

        private boolean canFit(int width, int height) {
            return width <= clearanceWidth && height <= clearanceHeight;
        }

        /**
         * Uses the full 3D squared distance from the last node to the target. A path with no
         * target or no nodes reports Double.MAX_VALUE, so it ranks as the farthest.
         */
        private double getEndDistanceSqToTarget() {
            if (targetPos == null || nodes.isEmpty()) {
                return Double.MAX_VALUE;
            }
            return nodes.get(nodes.size() - 1).distSqr(targetPos);
        }
    }

    /*
     * Caches ground routes already found for group marches so that later searches in the same level
     * can join an existing route instead of searching from scratch. Each published SharedPath becomes
     * a CachedPath, and every node position is indexed to (path, index) references. A task can then
     * look up an exact join at one block, or open a ReuseProbe that scans the paths through its
     * current block over several ticks and keeps the exit that ends nearest its target. Probes raise
     * each candidate's borrower count, so a probe must be closed before prune can drop those paths.
     * GroupPathTask holds the state of one request, including per-task caches of which cached paths
     * passed validation.
     */

    /**
     * The two identity maps link each SharedPath to its CachedPath in both directions, so removal
     * can start from either side and still leave both maps in step.
     */
    private final class GlobalPathCache {
        private final List<CachedPath> paths = new ArrayList<>();
        /**
         * Keyed by BlockPos.asLong; a block crossed by several paths, or crossed twice by one
         * path, holds one reference per crossing.
         */
        private final Long2ObjectOpenHashMap<List<GlobalPathNodeRef>> nodeIndex = new Long2ObjectOpenHashMap<>();
        /**
         * Always equals the summed node counts of the paths in the list; prune compares it with
         * 24000.
         */
        private int totalNodes;
        /**
         * Ids only grow until clear resets them; they order probe candidates and key the per-task
         * maps.
         */
        private long nextPathId;
        private final Map<SharedPath, CachedPath> sharedToCached = new IdentityHashMap<>();
        private final Map<CachedPath, SharedPath> cachedToShared = new IdentityHashMap<>();

        /**
         * Marks every path retired so that a probe still holding one gets false from usable(), and
         * closes each path's evidence before the lists are dropped.
         */
        private void clear() {
            for (CachedPath path : paths) {
                path.retired = true;
                path.evidence.close();
            }
            paths.clear();
            nodeIndex.clear();
            sharedToCached.clear();
            cachedToShared.clear();
            this.totalNodes = 0;
            this.nextPathId = 0L;
        }

        /**
         * Rejects failed, empty or profile-less results, and only registers paths whose build
         * found no ship or pavise in their bounds. Pruning runs right after the insert, so the
         * cache can shrink in the same call.
         */
        private void addPath(SharedPath sharedPath, long now) {
            // Paths answered for a private actor are not published to the shared cache.
            if (sharedPath == null || sharedPath.terminalFailure != null || sharedPath.nodes.isEmpty()
                    || sharedPath.reuseProfile == null
                    || sharedPath.reuseProfile.privateActor() != null) {
                return;
            }
            CachedPath path = new CachedPath(this.nextPathId++, sharedPath, now);
            // The constructor has already opened the evidence, so a rejected path must close it
            // here or it stays open.
            if (!path.shareable) {
                path.evidence.close();
                return;
            }
            this.sharedToCached.put(sharedPath, path);
            this.cachedToShared.put(path, sharedPath);
            this.paths.add(path);
            this.totalNodes += path.nodes.size();
            indexPath(path);
            prune(now);
        }

        /**
         * True only while an open probe holds the path and the path has not been retired.
         */
        private boolean isBorrowed(SharedPath sharedPath) {
            CachedPath cached = this.sharedToCached.get(sharedPath);
            return cached != null && cached.borrowers > 0 && !cached.retired;
        }

        /**
         * Removes the forward mapping first; removePath then finds no reverse entry left and uses
         * paths.remove because no iterator is passed.
         */
        private void removeSharedPath(SharedPath sharedPath) {
            if (sharedPath == null) {
                return;
            }
            CachedPath cached = this.sharedToCached.remove(sharedPath);
            if (cached != null) {
                this.cachedToShared.remove(cached);
                removePath(cached, null);
            }
        }

        /**
         * Returns the best cached node at exactly this block that the task could follow. A path
         * qualifies only with the same batch, requested target and resolved target, with reusable
         * terrain and the same geometry, and only past its source actor's prefix with progress
         * still ahead. isBetterIntersectionCandidate ranks the survivors on reachesTarget, nodes
         * left after the ref and end distance. The winner's lastUsedTick is refreshed so the
         * 12000-tick idle limit in prune starts again.
         */
        private GlobalPathNodeRef exactIntersection(BlockPos position, GroupPathTask task) {
            List<GlobalPathNodeRef> refs = this.nodeIndex.get(position.asLong());
            if (refs == null) {
                return null;
            }
            GlobalPathNodeRef best = null;
            for (GlobalPathNodeRef ref : refs) {
                CachedPath path = ref.path;
                if (!path.matchesBatch(task.pathBatch)
                        || !path.matchesTarget(task.targetPos)
                        || !path.resolvedTarget.equals(task.pathTargetPos)
                        || !path.usable(task)
                        || !path.reusableTerrain
                        || !task.reuseProfile.sameGeometry(path.profile)
                        || ref.index < path.actorPrefixEnd
                        || !path.hasProgress(ref.index, task.pathTargetPos)) {
                    continue;
                }
                if (best == null || isBetterIntersectionCandidate(
                        path.reachesTarget, path.nodes.size() - ref.index, path.getEndDistanceSqToTarget(),
                        best.path.reachesTarget, best.path.nodes.size() - best.index,
                        best.path.getEndDistanceSqToTarget())) {
                    best = ref;
                }
            }
            if (best != null) {
                best.path.lastUsedTick = GroupPathingManager.this.level.getGameTime();
            }
            return best;
        }

        /**
         * Gathers every usable path through this block in the task's batch, skipping paths the
         * task rejected and entries the task already found have no branch. It keeps each path's
         * lowest index, so a route that loops through the block is entered at its first visit.
         * Returns null when nothing qualifies, which advanceReuseProbe treats as finished.
         */
        private ReuseProbe startReuseProbe(BlockPos currentPos, GroupPathTask task) {
            List<GlobalPathNodeRef> refs = this.nodeIndex.get(currentPos.asLong());
            if (refs == null) {
                return null;
            }
            Map<CachedPath, Integer> minIndexByPath = new IdentityHashMap<>();
            for (GlobalPathNodeRef ref : refs) {
                CachedPath path = ref.path;
                if (path.matchesBatch(task.pathBatch)
                        && !task.rejectedReuse.contains(path.id)
                        // Skip entries at or beyond an index already known to have no branch.
                        && ref.index + 1 < task.noBranchFrom.getOrDefault(path.id, Integer.MAX_VALUE)
                        && path.usable(task)
                        && ref.index < path.nodes.size() - 1) {
                    minIndexByPath.merge(path, ref.index, Math::min);
                }
            }
            return minIndexByPath.isEmpty() ? null : new ReuseProbe(task, minIndexByPath);
        }

        /**
         * A null probe counts as done. When the scan finishes, the winning path is stamped with
         * now so prune keeps it; closing the probe is still the caller's job.
         */
        private boolean advanceReuseProbe(ReuseProbe probe, int maxSteps, long now) {
            if (probe == null) {
                return true;
            }
            boolean done = probe.advance(maxSteps);
            if (done && probe.bestCandidate != null) {
                probe.bestCandidate.path.lastUsedTick = now;
            }
            return done;
        }

        /** Incrementally scans the cached paths through the current position for the
         *  best branch toward the task's target. */
        private final class ReuseProbe implements AutoCloseable {
            private final GroupPathTask task;
            /**
             * Sorted by id so the scan order is fixed; iteration order of the IdentityHashMap
             * depends on identity hashes.
             */
            private final List<CachedPath> candidates;
            private final Map<CachedPath, Integer> minIndexByPath;
            private int scanIndex;
            private ReuseCandidate bestCandidate;
            /**
             * scanningPath and branchQuery are set and cleared together while one path's branch
             * query runs over several steps.
             */
            private CachedPath scanningPath;
            private GroundRouteBranches.Query branchQuery;
            /**
             * A running total across calls, so each advance call allows exactly maxSteps more
             * units of work.
             */
            private int checked;
            private boolean closed;

            /**
             * Raising borrowers on every candidate keeps prune from removing them while the scan
             * spans ticks; close() undoes it.
             */
            private ReuseProbe(GroupPathTask task, Map<CachedPath, Integer> minIndexByPath) {
                this.task = task;
                this.minIndexByPath = minIndexByPath;
                this.candidates = new ArrayList<>(minIndexByPath.keySet());
                this.candidates.sort(Comparator.comparingLong((CachedPath path) -> path.id));
                for (CachedPath path : candidates) {
                    path.borrowers++;
                }
            }

            /**
             * The closed flag makes a second close a no-op, so borrower counts never drop twice.
             */
            @Override
            public void close() {
                if (closed) {
                    return;
                }
                closed = true;
                for (CachedPath path : candidates) {
                    path.borrowers--;
                }
                minIndexByPath.clear();
            }

            /**
             * Each candidate pop and each branch-query step costs one unit. Paths aimed at the
             * same target are scored at their last node directly; any other path starts a branch
             * query from the node after its entry toward pathTargetPos. For example, with checked
             * 10 and maxSteps 4 the loop stops once checked reaches 14. The method returns true
             * only when every candidate is popped and no query is pending.
             */
            private boolean advance(int maxSteps) {
                int limit = this.checked + maxSteps;
                while (this.checked < limit) {
                    if (this.branchQuery != null) {
                        this.branchQuery.step();
                        this.checked++;
                        if (!this.branchQuery.done()) {
                            continue;
                        }
                        int branch = this.branchQuery.result();
                        // Usability is checked again because the path may have been retired or
                        // invalidated while its query ran.
                        if (branch >= 0 && this.scanningPath.usable(this.task)) {
                            consider(this.scanningPath, branch);
                        } else if (branch < 0) {
                            // Remember that this path has no branch from this index on.
                            if (this.task.noBranchFrom.size() > 128) {
                                this.task.noBranchFrom.clear();
                            }
                            // Stores entry + 1. For entry 5 the value is 6, and startReuseProbe
                            // then skips refs at index 5 or higher on this path, because 5 + 1 < 6
                            // fails. The merge keeps the lower cutoff.
                            this.task.noBranchFrom.merge(this.scanningPath.id,
                                    this.minIndexByPath.get(this.scanningPath) + 1, Math::min);
                        }
                        this.branchQuery = null;
                        this.scanningPath = null;
                        continue;
                    }
                    if (this.scanIndex >= this.candidates.size()) {
                        return true;
                    }
                    CachedPath path = this.candidates.get(this.scanIndex++);
                    this.checked++;
                    if (!path.usable(this.task)) {
                        continue;
                    }
                    int entry = this.minIndexByPath.get(path);
                    if (path.matchesTarget(this.task.targetPos)
                            && path.resolvedTarget.equals(this.task.pathTargetPos)) {
                        if (path.hasProgress(entry, this.task.pathTargetPos)) {
                            consider(path, path.nodes.size() - 1);
                        }
                        continue;
                    }
                    this.scanningPath = path;
                    this.branchQuery = path.branches.query(this.task.pathTargetPos, entry + 1, 16.0D);
                }
                return this.scanIndex == this.candidates.size() && this.branchQuery == null;
            }

            /**
             * Lower end distance wins; on a tie the shorter span wins. For example, A (entry 2,
             * exit 10, distance 25) loses to B (entry 3, exit 8, distance 25), because B spans 5
             * nodes against 8.
             */
            private void consider(CachedPath path, int branch) {
                int entry = this.minIndexByPath.get(path);
                double distance = path.nodes.get(branch).distSqr(this.task.pathTargetPos);
                ReuseCandidate candidate = new ReuseCandidate(path, entry, branch, distance);
                if (this.bestCandidate == null
                        || candidate.endDistSq < this.bestCandidate.endDistSq
                        || (candidate.endDistSq == this.bestCandidate.endDistSq
                        && branch - entry < this.bestCandidate.endIndex
                        - this.bestCandidate.intersectionIndex)) {
                    this.bestCandidate = candidate;
                }
            }

            private ReuseCandidate getBestCandidate() {
                return this.bestCandidate;
            }
        }

        /**
         * A path whose mapping or evidence is gone is dropped even while borrowed. Unborrowed
         * paths go when idle over 12000 ticks or while the cache is over its limits. The size is
         * rechecked after each removal, so the oldest unborrowed entries go first. For example,
         * 130 unborrowed fresh paths lose the first two and stop at 128.
         */
        private void prune(long now) {
            if (this.paths.isEmpty()) {
                return;
            }
            Iterator<CachedPath> iterator = this.paths.iterator();
            while (iterator.hasNext()) {
                CachedPath path = iterator.next();
                if (!this.cachedToShared.containsKey(path)
                        || !path.evidence.valid()
                        || (path.borrowers == 0
                        && (now - path.lastUsedTick > GLOBAL_CACHE_MAX_AGE_TICKS
                        || this.paths.size() > GLOBAL_CACHE_MAX_PATHS
                        || this.totalNodes > GLOBAL_CACHE_MAX_NODES))) {
                    removePath(path, iterator);
                }
            }
        }

        /**
         * Adds one reference per node index, so a repeated block gets one reference per visit.
         */
        private void indexPath(CachedPath path) {
            for (int i = 0; i < path.nodes.size(); i++) {
                BlockPos node = path.nodes.get(i);
                long key = node.asLong();
                List<GlobalPathNodeRef> refs = this.nodeIndex.get(key);
                if (refs == null) {
                    refs = new ArrayList<>();
                    this.nodeIndex.put(key, refs);
                }
                refs.add(new GlobalPathNodeRef(path, i));
            }
        }

        /**
         * One removeIf clears every reference of this path at a block, so a later visit to the
         * same block finds the key already gone. Empty lists are removed so the index does not
         * keep dead keys.
         */
        private void unindexPath(CachedPath path) {
            for (BlockPos node : path.nodes) {
                long key = node.asLong();
                List<GlobalPathNodeRef> refs = this.nodeIndex.get(key);
                if (refs == null || refs.isEmpty()) {
                    continue;
                }
                refs.removeIf(ref -> ref.path == path);
                if (refs.isEmpty()) {
                    this.nodeIndex.remove(key);
                }
            }
        }

        /**
         * prune passes its iterator so removal does not break its loop. Retiring the path makes
         * any probe still holding it reject it through usable().
         */
        private void removePath(CachedPath path, Iterator<CachedPath> iterator) {
            if (path == null) {
                return;
            }
            path.retired = true;
            path.evidence.close();
            unindexPath(path);
            this.totalNodes -= path.nodes.size();
            if (iterator != null) {
                iterator.remove();
            } else {
                this.paths.remove(path);
            }
            SharedPath shared = this.cachedToShared.remove(path);
            if (shared != null) {
                this.sharedToCached.remove(shared);
            }
        }
    }

    /**
     * The nodes list is the source's own list, not a copy. readCells and the bounds are fixed at
     * build time and are used to check a task's search region.
     */
    private final class CachedPath {
        private final long id;
        private final BlockPos targetPos;
        private final BlockPos resolvedTarget;
        private final int pathBatch;
        private final List<BlockPos> nodes;
        private final boolean reachesTarget;
        private final GroundPathReuseProfile profile;
        private final PathTerrainDependencies reads;
        private final long[] readCells;
        private final GroundRouteBranches branches;
        private final AABB obstacleBounds;
        private final AABB routeBounds;
        private final ExhaustedPathResult evidence;
        /**
         * Checked only by exactIntersection; reuse probes do not consult it.
         */
        private final boolean reusableTerrain;
        private final boolean shareable;
        /**
         * One past the last node within lead radius of the start, capped at the last index.
         */
        private final int actorPrefixEnd;
        private long lastUsedTick;
        private boolean retired;
        /** Number of open reuse probes holding this path; borrowed paths are not pruned. */
        private int borrowers;

        /**
         * Relies on a non-empty node list, as addPath ensures, because the evidence, bounds and
         * prefix are all built from the first node.
         */
        private CachedPath(long id, SharedPath source, long now) {
            this.id = id;
            this.nodes = source.nodes;
            this.branches = new GroundRouteBranches(this.nodes);
            this.targetPos = source.targetPos;
            this.resolvedTarget = source.resolvedTarget;
            this.pathBatch = source.pathBatch;
            this.reachesTarget = source.reachesTarget;
            this.profile = source.reuseProfile;
            this.reusableTerrain = source.reusableTerrain;
            this.reads = source.reuseReads.copy();
            this.readCells = this.reads.queriedCells();
            this.lastUsedTick = now;
            AABB bounds = this.reads.queriedBounds(Vec3.atBottomCenterOf(this.nodes.get(0)));
            this.obstacleBounds = bounds;
            this.evidence = new ExhaustedPathResult(level, bounds, source.clearanceWidth, this.nodes.get(0),
                    List.of(source.reuseActor), this.reads);
            this.evidence.deferChunkArrivals();
            // Ships or pavise obstacles inside the read bounds keep the path out of the shared cache.
            boolean stationaryNavyBlocksRoute = !NavyGroundClearance.failureStamp(level, obstacleBounds).ships().isEmpty()
                    || !ExhaustedPathResult.paviseObstacles(
                    level, List.of(source.reuseActor), obstacleBounds).isEmpty();
            this.shareable = !stationaryNavyBlocksRoute;
            // Example: a profile 1.5 wide and 4 tall gives max(3, 4 + 2) = 6, so nodes within a
            // squared distance of 36 from the start count as prefix.
            double leadRadius = Math.max(3.0D,
                    Math.max(profile.limits().physicalWidth(), profile.limits().physicalHeight()) + 2.0D);
            int end = 0;
            AABB extent = new AABB(nodes.get(0));
            for (int i = 0; i < nodes.size(); i++) {
                extent = extent.minmax(new AABB(nodes.get(i)));
                // Nodes near the start form the source actor's prefix, which intersections skip.
                if (nodes.get(i).distSqr(nodes.get(0)) <= leadRadius * leadRadius) {
                    end = i + 1;
                }
            }
            this.routeBounds = extent;
            this.actorPrefixEnd = Math.min(nodes.size() - 1, end);
        }

        /**
         * Cheap checks run first. Region admission is worked out once per task and path, and a
         * false result is cached too. The costlier evidence and ship checks run at most once per
         * tick per path. Bounds compare with max + 1 because a block's box ends one unit past its
         * coordinate; searchMax.x 100 admits a box ending at 101. Both caches are wiped once they
         * hold more than 128 entries.
         */
        private boolean usable(GroupPathTask task) {
            if (this.retired
                    || !task.reuseProfile.accepts(this.profile)
                    || !this.evidence.valid()
                    || task.searchRegion == null) {
                return false;
            }
            if (task.routeAdmission.size() > 128) {
                task.routeAdmission.clear();
            }
            if (!task.routeAdmission.computeIfAbsent(this.id, ignored -> task.searchRegion
                    .canReadCells(this.readCells)
                    && this.routeBounds.minX >= task.searchMin.getX()
                    && this.routeBounds.maxX <= task.searchMax.getX() + 1
                    && this.routeBounds.minY >= task.searchMin.getY()
                    && this.routeBounds.maxY <= task.searchMax.getY() + 1
                    && this.routeBounds.minZ >= task.searchMin.getZ()
                    && this.routeBounds.maxZ <= task.searchMax.getZ() + 1)) {
                return false;
            }
            long tick = level.getGameTime();
            if (task.routeChecks.getOrDefault(this.id, Long.MIN_VALUE) == tick) {
                return true;
            }
            if (!this.evidence.validFor(List.of(task.anchor.entity))) {
                return false;
            }
            if (!NavyGroundClearance.failureStamp(level, this.obstacleBounds).ships().isEmpty()) {
                return false;
            }
            if (task.routeChecks.size() > 128) {
                task.routeChecks.clear();
            }
            task.routeChecks.put(this.id, tick);
            return true;
        }

        /**
         * The last node never counts as progress. A path that reaches its target always counts;
         * any other path defers to PathSearchPolicy.advances with the entry node, the end node and
         * the goal at their bottom centres, and 4.0.
         */
        private boolean hasProgress(int index, BlockPos goal) {
            return index < this.nodes.size() - 1
                    && (this.reachesTarget
                    || PathSearchPolicy.advances(Vec3.atBottomCenterOf(this.nodes.get(index)),
                    Vec3.atBottomCenterOf(this.nodes.get(this.nodes.size() - 1)),
                    Vec3.atBottomCenterOf(goal),
                    4.0D));
        }

        private boolean matchesTarget(BlockPos target) {
            return this.targetPos.equals(target);
        }

        private boolean matchesBatch(int batch) {
            return this.pathBatch == batch;
        }

        /**
         * Measured against the requested target, not the resolved one.
         */
        private double getEndDistanceSqToTarget() {
            return this.nodes.get(this.nodes.size() - 1).distSqr(this.targetPos);
        }
    }

    /**
     * Points at one node of a cached route, by index, for an exact-position hit.
     */
    private static final class GlobalPathNodeRef {
        private final CachedPath path;
        private final int index;

        private GlobalPathNodeRef(CachedPath path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    /**
     * Holds the state of one group path request: search and connector pathfinders, reuse probe,
     * terrain reads and delivery results.
     *
     * State of one search that runs over many ticks; tick must be called until it returns
     * something other than IN_PROGRESS, and the outcome fields are only meaningful after that.
     *
     * Per-anchor search state. Reuse runs as a chain of probe, then validation, then connector,
     * and only one reuse attempt is live at a time.
     *
     * An inner class, so it calls the enclosing class's helpers such as getEntityPathingBlockPos
     * and logDebug without qualification. It owns the search resources until cancel or
     * closePathfinder releases them.
     */
    private final class GroupPathTask {

        /**
         * MERGED means the path joins another route through intersection, PARTIAL means the search
         * ended with a path that does not reach the target, and only IN_PROGRESS is non-terminal.
         */
        private enum Result {
            IN_PROGRESS,
            FOUND,
            MERGED,
            PARTIAL,
            FAILED
                }

        private final ServerLevel level;
        private final EntityRecord anchor;
        private final BlockPos targetPos;
        /**
         * Upper bound on search steps per tick; the main search always tries at least one step,
         * while the connector search uses this value unclamped.
         */
        private final int stepsPerTick;
        /**
         * Cost of one node expansion, charged against the tick's PathWorkBudget through
         * nodeCapacity and takeNode.
         */
        private final long nodeWork;
        private final int targetAdjustStepsPerTick;
        /**
         * Expansion cap given to the main pathfinder, lowered to at most 1600 when instantAccess
         * is set.
         */
        private final int maxExpandedNodes;
        /**
         * Blocks added on every side of the start/target bounding box to form the search region.
         */
        private final int searchPadding;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final int pathBatch;
        private final boolean continuationRequest;
        /**
         * Breach capability captured for this search; tick fails the search as soon as the
         * anchor's current capability differs.
         */
        private final boolean breachCapable;
        private final GroupPathfinder.IntersectionChecker intersectionChecker;
        /**
         * Target the search actually runs toward; it may differ from targetPos once target
         * adjustment resolves a substitute, and it stays null if adjustment fails.
         */
        private BlockPos pathTargetPos;
        private GroupPathfinder pathfinder;
        private NodeEvaluator evaluator;
        private List<BlockPos> pathNodes;
        private GroupPathfinder.IntersectionResult intersection;
        private boolean reachesTarget;
        private boolean initialized;
        private boolean instantAccess;
        private PathSearchTrace trace;
        private PathSearchTrace connectorTrace;
        private String failureReason;
        private BlockPos startPos;
        private ReuseCandidate reuseCandidate;
        private boolean terminalBranchTried;
        private Node reuseAnchorNode;
        private GlobalPathCache.ReuseProbe reuseProbe;
        private GroupPathfinder connectorPathfinder;
        private ExhaustedPathResult connectorWatch;
        /**
         * While non-null, the main search is not started or stepped.
         */
        private TargetAdjustmentSearch targetAdjustment;
        private ExhaustedPathResult searchWatch;
        /**
         * Repair count last logged, so each new terrain repair is logged once.
         */
        private int reportedRepairs;
        private boolean reuseConstraintReported;
        private MarchTraversalProfile searchProfile;
        private FailedQuery failedQuery;
        /**
         * Traversal profile of the anchor captured for this search; a different current profile
         * fails the search with a terrain_ reason.
         */
        private final GroundPathReuseProfile reuseProfile;
        /**
         * Cached path ids this task will not offer to a reuse probe.
         *
         * Ids of cached routes that failed validation or connection for this task. Entries are
         * only added in the shown code, never removed.
         */
        private final Set<Long> rejectedReuse = new HashSet<>();
        /**
         * Per cached path id, the first index at which entry is known to yield no branch; see the
         * probe's store step.
         */
        private final Map<Long, Integer> noBranchFrom = new HashMap<>();
        /** Per cached path id: whether the path lies inside this task's search region. */
        private final Map<Long, Boolean> routeAdmission = new HashMap<>();
        /** Per cached path id: the game tick on which it last passed validation. */
        private final Map<Long, Long> routeChecks = new HashMap<>();
        private LoadedPathRegion searchRegion;
        private LoadedPathRegion connectorRegion;
        private BlockPos searchMin;
        private BlockPos searchMax;
        private PathTerrainDependencies searchReads;
        private PathTerrainDependencies connectorReads;
        /**
         * Terrain reads that a merged result depends on, accumulated from the connector route and
         * the reused path.
         *
         * Terrain reads of every reused route piece are merged here, and reusableTerrain is ANDed
         * with each piece, so a single non-shareable piece marks the whole result as
         * non-shareable.
         *
         * Built up across closePathfinder calls. reusableTerrain starts true and is only ever
         * combined with &=, so once it turns false it stays false for this task.
         */
        private PathTerrainDependencies retainedReads = new PathTerrainDependencies();
        /**
         * Stays true only while every included read set can be shared; each contribution is ANDed
         * in.
         */
        private boolean reusableTerrain = true;
        private RouteValidation validation;
        private Result deliveryResult;
        private SharedPath deliveryPath;
        private PathAttachmentSearch.Search attachmentSearch;
        private Vec3 attachmentOrigin;
        private boolean deliveryDeferred;
        private ExhaustedPathResult deliveryWatch;

        /**
         * Clamps negative batches to 0 and the search padding to at least 8, and limits the
         * expanded-node budget to between 1000 and 160000. A configured 500 becomes 1000, and
         * 200000 becomes 160000. The target's Y is clamped for the anchor's clearance height
         * before validation.
         */
        private GroupPathTask(ServerLevel level, EntityRecord anchor, BlockPos targetPos, int pathBatch,
                              boolean continuationRequest) {
            this.level = level;
            this.anchor = anchor;
            this.targetPos = targetPos;
            this.pathBatch = Math.max(0, pathBatch);
            this.continuationRequest = continuationRequest;
            this.breachCapable = CastleGateEntity.hasBreachCapability(anchor.entity);
            this.searchPadding = Math.max(8, ServerModConfig.INSTANCE.getGroupPathfindingSearchPadding());
            this.clearanceWidth = anchor.clearanceWidth;
            this.clearanceHeight = anchor.clearanceHeight;
            this.pathTargetPos = new BlockPos(
                    targetPos.getX(),
                    clampTargetBaseY(level, targetPos.getY(), this.clearanceHeight),
                    targetPos.getZ()
            );
            int configuredSteps = Math.max(1, ServerModConfig.INSTANCE.getGroupPathfindingStepsPerTick());
            this.stepsPerTick = resolveStepsPerTick(configuredSteps, anchor.entity,
                    anchor.clearanceWidth, anchor.clearanceHeight);
            this.nodeWork = resolvePathingWorkVolume(anchor.entity, this.clearanceWidth, this.clearanceHeight);
            this.targetAdjustStepsPerTick = resolveTargetAdjustStepsPerTick(configuredSteps, anchor.entity,
                    anchor.clearanceWidth, anchor.clearanceHeight);
            this.maxExpandedNodes = Math.min(160000,
                    Math.max(1000, ServerModConfig.INSTANCE.getGroupPathfindingMaxExpandedNodes()));
            this.reuseProfile = GroundPathReuseProfile.of(anchor.entity);
            // The pathfinder asks this checker for joins onto cached routes; it delegates to the
            // manager's findReusableIntersection.
            this.intersectionChecker = this::findReusableIntersection;

            if (!isPathTargetValid(level, anchor.entity, this.pathTargetPos, this.clearanceWidth, this.clearanceHeight)) {
                if (debugEnabled(level)) {
                    logDebug(level, "GroupPathDiag | target_adjust_start entity={} target={} detail={}",
                            anchor.entity == null ? null : anchor.entity.getUUID(),
                            this.pathTargetPos,
                            describePathPoint(level, anchor.entity, this.pathTargetPos, this.clearanceWidth, this.clearanceHeight));
                }
                // Built from the unclamped targetPos, while pathTargetPos keeps its clamped value
                // until an adjustment is applied.
                this.targetAdjustment = new TargetAdjustmentSearch(level, anchor.entity, targetPos,
                        this.clearanceWidth, this.clearanceHeight,
                        resolveTargetAdjustHorizontalRadius(this.searchPadding, this.clearanceWidth),
                        resolveTargetAdjustUpwardLimit(this.searchPadding, this.clearanceHeight));
            }
        }

        /*
         * Runs ground path searches for one anchor entity in small steps across server ticks, with each
         * tick's work drawn from a shared PathWorkBudget. A GroupPathTask is ticked repeatedly. It first
         * finishes any pending target adjustment, then builds its bounded search region, evaluator and
         * GroupPathfinder once. After that it handles terrain repair, route-reuse connector searches and
         * main search steps until a terminal Result comes back. Terrain reads are gathered into
         * PathTerrainDependencies and watched by ExhaustedPathResult, which either requests a repair or
         * fails the search when the world or the entity's traversal profile changes. The outcome is kept
         * in pathNodes, intersection, reachesTarget and failureReason.
         */

        private Result tick(PathWorkBudget work) {
            // Abort when the anchor's gate breach capability no longer matches the search.
            if (breachCapable
                    != CastleGateEntity.hasBreachCapability(anchor.entity)) {
                failureReason = "gate_breach_capability_changed";
                cancel();
                return Result.FAILED;
            }
            // With no node capacity left in this tick's budget, nothing runs, not even target
            // adjustment.
            if (work.nodeCapacity(nodeWork) == 0) return Result.IN_PROGRESS;
            Result adjusting = tickTargetAdjustment(work);
            if (adjusting != Result.IN_PROGRESS) return adjusting;
            // Either the adjustment is still running or it used up this tick's node budget, so the
            // main search starts on a later tick.
            if (targetAdjustment != null || !work.hasNodes()) {
                return Result.IN_PROGRESS;
            }
            // Initialization runs once. Some failure paths, such as a null region, set no reason,
            // hence the invalid_endpoints default.
            if (!initialized && !initPathfinder()) {
                if (failureReason == null) failureReason = "invalid_endpoints";
                return Result.FAILED;
            }
            // Checked before any stepping so that a changed traversal profile or invalidated
            // watched terrain stops the search before more work is spent on it.
            if (searchWatch != null
                    && (!reuseProfile.equals(GroundPathReuseProfile.of(anchor.entity))
                    || !searchWatch.validFor(List.of(anchor.entity)))) {
                failureReason = "terrain_" + searchWatch.invalidationReason();
                cancel(); return Result.FAILED;
            }
            if (trace != null && pathfinder != null) trace.sync(pathfinder);
            // While the pathfinder repairs terrain, each tick spends one repair token on a single
            // step and no normal expansion happens.
            if (pathfinder != null && pathfinder.repairingTerrain()) {
                if (trace != null) trace.status("terrain_repair",
                    pathfinder.expandedNodes(), pathfinder.frontierSize());
                if (!work.takeRepair()) return Result.IN_PROGRESS;
                if (pathfinder.step(1) == GroupPathfinder.Status.FAILED) {
                    failureReason = pathfinder.stopReason().name()
                        .toLowerCase(Locale.ROOT);
                    cancel(); return Result.FAILED;
                }
                if (pathfinder.terrainRepairs() != reportedRepairs) {
                    reportedRepairs = pathfinder.terrainRepairs();
                    logDebug(level, "GroupPath | terrain_repaired entity={} repairs={} " +
                        "removed={} reopened={} expanded={}", anchor.entity.getUUID(),
                        reportedRepairs, pathfinder.lastRepairRemoved(),
                        pathfinder.lastRepairReopened(), pathfinder.expandedNodes());
                }
                // Drop the reuse anchor once the finished repair has left it unreachable.
                if (!pathfinder.repairingTerrain()
                        && reuseAnchorNode != null
                        && !pathfinder.isReachable(reuseAnchorNode)) {
                    resetReuseState();
                }
                return Result.IN_PROGRESS;
            }

            // Route reuse gets the budget before the main search; while a reuse attempt is pending
            // the main search pauses.
            Result reuseResult = tickRouteReuse(work);
            if (reuseResult != Result.IN_PROGRESS) return reuseResult;
            if (reusePending()) return Result.IN_PROGRESS;

            if (trace != null && pathfinder != null) trace.sync(pathfinder);
            GroupPathfinder pathfinderRef = pathfinder;
            if (pathfinderRef == null) { failureReason = "missing_pathfinder"; return Result.FAILED; }
            // Math.max keeps at least one iteration when stepsPerTick is zero or negative; the
            // loop also ends as soon as the budget refuses another node.
            int iterations = Math.max(1, this.stepsPerTick);
            for (int index = 0; index < iterations && work.takeNode(nodeWork); index++) {
                GroupPathfinder.Status status = pathfinderRef.step(1);
                if (trace != null && pathfinderRef.getLastPopped() != null) {
                    BlockPos visited = pathfinderRef.getLastPopped().asBlockPos();
                    trace.record(visited);
                }
                // Every popped node is reported so the watch knows which cells the search has
                // explored.
                if (searchWatch != null && pathfinderRef.getLastPopped() != null) {
                    searchWatch.observe(pathfinderRef.getLastPopped().asBlockPos());
                }
                // Runs for every terminal status, before that status is handled below.
                if (status != GroupPathfinder.Status.IN_PROGRESS) finishFailureWatch(pathfinderRef);
                if (status == GroupPathfinder.Status.IN_PROGRESS) {
                    Node current = pathfinderRef.getLastPopped();
                    // A popped node may open a reuse probe; the probe is ticked right away, and
                    // the main search yields while it is pending.
                    if (current != null && tryStartReuseProbe(current)) {
                        reuseResult = tickRouteReuse(work);
                        if (reuseResult != Result.IN_PROGRESS) return reuseResult;
                        if (reusePending()) return Result.IN_PROGRESS;
                    }
                    continue;
                }
                // Any other terminal status is a failure; the reason is the pathfinder's stop
                // reason enum name in lower case.
                if (status != GroupPathfinder.Status.FOUND
                        && status != GroupPathfinder.Status.MERGED
                        && status != GroupPathfinder.Status.PARTIAL) {
                    closePathfinder();
                    resetReuseState();
                    failureReason = pathfinderRef.stopReason().name()
                        .toLowerCase(Locale.ROOT);
                    if (debugEnabled(level)) {
                        Node last = pathfinderRef.getLastPopped();
                        logDebug(level,
                            "GroupPathDiag | search_failed entity={} reason={} start={} target={} " +
                                "lastNode={} lastDetail={} targetDetail={} expandedLimit={}",
                            anchor.entity == null ? null : anchor.entity.getUUID(),
                            failureReason, startPos, pathTargetPos,
                            last == null ? null : last.asBlockPos(),
                            last == null ? "null" : describePathPoint(level, anchor.entity, last.asBlockPos(), clearanceWidth, clearanceHeight),
                            describePathPoint(level, anchor.entity, pathTargetPos, clearanceWidth, clearanceHeight),
                            maxExpandedNodes);
                    }
                    return Result.FAILED;
                }
                // The path is taken before closePathfinder runs; the local pathfinderRef is still
                // used afterwards for getIntersection.
                List<BlockPos> nodes = pathfinderRef.buildPath();
                pathNodes = nodes;
                closePathfinder();
                if (nodes == null || nodes.isEmpty()) {
                    failureReason = "empty_path";
                    return Result.FAILED;
                }
                // Kept as a separate ArrayList so later changes to pathNodes do not touch the list
                // the pathfinder returned.
                pathNodes = new ArrayList<>(nodes);
                if (status == GroupPathfinder.Status.MERGED) {
                    intersection = pathfinderRef.getIntersection();
                    // For a merge, reaching the target depends on the joined route; a null
                    // intersection counts as not reaching it.
                    reachesTarget = intersection != null && intersection.reachesTarget();
                    resetReuseState();
                    return Result.MERGED;
                }
                // PARTIAL leaves reachesTarget false and FOUND sets it true.
                reachesTarget = status == GroupPathfinder.Status.FOUND;
                resetReuseState();
                return status == GroupPathfinder.Status.PARTIAL
                    ? Result.PARTIAL : Result.FOUND;
            }
            if (trace != null) trace.status("running", pathfinderRef.expandedNodes(),
                pathfinderRef.frontierSize());
            return Result.IN_PROGRESS;
        }

        /**
         * Returns IN_PROGRESS both while adjusting and after a successful adjustment; tick tells
         * these apart by whether targetAdjustment has been cleared.
         */
        private Result tickTargetAdjustment(PathWorkBudget work) {
            if (targetAdjustment == null) return Result.IN_PROGRESS;
            if (anchor.entity == null || anchor.entity.isRemoved()) {
                failureReason = "missing_anchor"; return Result.FAILED;
            }
            // Bounded by both limits: with targetAdjustStepsPerTick 8 and a budget capacity of 3
            // nodes, at most 3 advance(1) calls are made.
            int allowance = Math.min(targetAdjustStepsPerTick, work.nodeCapacity(nodeWork));
            if (allowance == 0) return Result.IN_PROGRESS;
            boolean done = false;
            for (int i = 0; i < allowance && work.takeNode(nodeWork); i++) {
                done = targetAdjustment.advance(1);
                if (done) break;
            }
            if (!done) return Result.IN_PROGRESS;
            // The adjustment is dropped whether or not it resolved, so a null target is final for
            // this task.
            pathTargetPos = targetAdjustment.getResolvedTarget();
            targetAdjustment = null;
            if (pathTargetPos == null) {
                failureReason = "target_adjust_exhausted";
                if (debugEnabled(level)) {
                    logDebug(level,
                        "GroupPathDiag | target_adjust_failed entity={} originalTarget={} clearance={}x{}",
                        anchor.entity == null ? null : anchor.entity.getUUID(), targetPos, clearanceWidth, clearanceHeight);
                }
                return Result.FAILED;
            }
            if (debugEnabled(level)) {
                logDebug(level,
                    "GroupPathDiag | target_adjust_done entity={} adjustedTarget={} detail={}",
                    anchor.entity == null ? null : anchor.entity.getUUID(), pathTargetPos,
                    describePathPoint(level, anchor.entity, pathTargetPos, clearanceWidth, clearanceHeight));
            }
            return Result.IN_PROGRESS;
        }

        /**
         * Builds the search box, region, evaluator, pathfinder, terrain watch and trace in that
         * order; the later steps all share the same reads object.
         */
        private boolean initPathfinder() {
            if (anchor.entity == null || anchor.entity.isRemoved()) { failureReason = "missing_anchor"; return false; }
            // The local startPos shadows the field and is copied into it, so the failure log in
            // tick can report it.
            BlockPos startPos = getEntityPathingBlockPos(anchor.entity);
            this.startPos = startPos;
            BlockPos target = pathTargetPos;
            if (target == null) {
                failureReason = "missing_target";
                return false;
            }
            int worldMin = level.getMinBuildHeight();
            int worldMax = level.getMaxBuildHeight() - 1;
            if (target.getY() < worldMin || target.getY() > worldMax) {
                failureReason = "target_out_of_world";
                if (debugEnabled(level)) {
                    logDebug(level,
                        "GroupPathDiag | init_failed reason={} entity={} start={} target={} worldY={}..{}",
                        failureReason, anchor.entity.getUUID(), startPos, target, worldMin, worldMax);
                }
                return false;
            }

            // Example: start (0,64,0), target (10,70,-5) and padding 4 give X -4..14, Z -9..4 and
            // Y 60..74, with Y clamped to the world's build range.
            int minX = Math.min(startPos.getX(), target.getX()) - searchPadding;
            int maxX = Math.max(startPos.getX(), target.getX()) + searchPadding;
            int minZ = Math.min(startPos.getZ(), target.getZ()) - searchPadding;
            int maxZ = Math.max(startPos.getZ(), target.getZ()) + searchPadding;
            int minY = Mth.clamp(Math.min(startPos.getY(), target.getY()) - searchPadding, worldMin, worldMax);
            int maxY = Mth.clamp(Math.max(startPos.getY(), target.getY()) + searchPadding, worldMin, worldMax);
            if (minY > maxY) { int tmp = minY; minY = maxY; maxY = tmp; }
            if (!isNavigationRegionReasonable(minX, maxX, minY, maxY, minZ, maxZ)) {
                failureReason = "navigation_region_too_large";
                if (debugEnabled(level)) {
                    logDebug(level,
                        "GroupPathDiag | init_failed reason={} entity={} start={} target={} bounds=({}, {}, {})..({}, {}, {})",
                        failureReason, anchor.entity.getUUID(), startPos, target,
                        minX, minY, minZ, maxX, maxY, maxZ);
                }
                return false;
            }

            LoadedPathRegion region = LoadedPathRegion.create(
                level, new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ),
                startPos, 1024);
            // A null region fails without setting a reason, so tick reports invalid_endpoints.
            if (region == null) return false;
            PathTerrainDependencies reads = new PathTerrainDependencies();
            // Region reads and evaluator reads both feed this one dependency set, which
            // searchWatch and trackTerrain then use.
            region.observeReads(reads::observe, null);
            region.recordSharedTerrain();
            searchRegion = region; searchMin = new BlockPos(minX, minY, minZ);
            searchMax = new BlockPos(maxX, maxY, maxZ); searchReads = reads;
            evaluator = new LadderAwareNodeEvaluator();
            ((LadderAwareNodeEvaluator) evaluator)
                    .observeTerrainReads(reads);
            ((LadderAwareNodeEvaluator) evaluator).setAllowGateBreach(true);
            applyNavigationSettings(anchor.entity, evaluator);
            evaluator.prepare(region, anchor.entity);
            Node start = evaluator.getStart();
            // The evaluator may choose a start node other than startPos, so its Y is checked
            // against the clamped bounds.
            if (start == null || start.y < minY || start.y > maxY) {
                failureReason = start == null ? "missing_start_node" : "start_node_out_of_bounds";
                if (debugEnabled(level)) {
                    logDebug(level,
                        "GroupPathDiag | init_failed reason={} entity={} logicalStart={} evaluatorStart={} target={} startDetail={} targetDetail={} boundsY={}..{}",
                        failureReason, anchor.entity.getUUID(), startPos,
                        start == null ? null : start.asBlockPos(), target,
                        describePathPoint(level, anchor.entity, startPos, clearanceWidth, clearanceHeight),
                        describePathPoint(level, anchor.entity, target, clearanceWidth, clearanceHeight),
                        minY, maxY);
                }
                // The evaluator is released and cleared on this failure so a later attempt does
                // not reuse a prepared evaluator.
                evaluator.done(); evaluator = null;
                return false;
            }
            if (debugEnabled(level)) {
                logDebug(level,
                    "GroupPathDiag | init_ok entity={} logicalStart={} evaluatorStart={} target={} clearance={}x{} startDetail={} targetDetail={} bounds=({}, {}, {})..({}, {}, {})",
                    anchor.entity.getUUID(), startPos, start.asBlockPos(), target,
                        clearanceWidth, clearanceHeight,
                        describePathPoint(level, anchor.entity, start.asBlockPos(), clearanceWidth, clearanceHeight),
                        describePathPoint(level, anchor.entity, target, clearanceWidth, clearanceHeight),
                        minX, minY, minZ, maxX, maxY, maxZ);
            }
            // With instantAccess, a cap of 5000 becomes 1600 while a cap of 1000 stays 1000.
            pathfinder = new GroupPathfinder(evaluator, start, target,
                    this.instantAccess ? Math.min(1_600, maxExpandedNodes) : maxExpandedNodes, minX, maxX, minZ, maxZ,
                    minY, maxY, 0, intersectionChecker);
            // Max corners get +1 so the box covers the whole volume of the boundary blocks.
            AABB bounds = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
            searchProfile = MarchPathSearch.traversalProfile(List.of(anchor.entity));
            searchWatch = new ExhaustedPathResult(level, bounds, clearanceWidth,
                startPos, List.of(anchor.entity), reads);
            searchWatch.observe(start.asBlockPos());
            LadderAwareNodeEvaluator terrainEvaluator = (LadderAwareNodeEvaluator) evaluator;
            // When tracked terrain changes, the evaluator caches are refreshed, and the start cell
            // is re-read and rechecked for clearance before the search continues.
            pathfinder.trackTerrain(reads, terrainEvaluator::refreshTerrainCaches,
                () -> { terrainEvaluator.terrainNode(start.asBlockPos());
                    return isPathTargetValid(level, anchor.entity, start.asBlockPos(),
                        clearanceWidth, clearanceHeight); });
            // Invalidations the watch sees become repair requests on the pathfinder rather than
            // immediate failures.
            searchWatch.repairWith(pathfinder::requestTerrainRepair);
            BlockPos debugMin = new BlockPos(minX, minY, minZ);
            BlockPos debugMax = new BlockPos(maxX, maxY, maxZ);
            trace = new PathSearchTrace(level, anchor.entity.getUUID(),
                "ground-main", Vec3.atBottomCenterOf(startPos),
                Vec3.atBottomCenterOf(target),
                () -> region.debugBounds(debugMin, debugMax, startPos.getY() + 1),
                terrainEvaluator::searchFootprint);
            trace.sync(pathfinder);
            initialized = true;
            return true;
        }

        /**
         * Steps the connector search from the reuse anchor toward a cached route, and on success
         * splices the main prefix onto that route's tail.
         */
        private Result tickConnector(PathWorkBudget work) {
            if (connectorPathfinder == null) return Result.IN_PROGRESS;
            // The attempt is abandoned when the candidate is gone or retired, the anchor is no
            // longer reachable, the path is no longer usable for this task, or connector terrain
            // is invalid. The logged reason follows that order.
            if (reuseCandidate == null || reuseAnchorNode == null
                    || reuseCandidate.path.retired
                    || pathfinder == null || !pathfinder.isReachable(reuseAnchorNode)
                    || !reuseCandidate.path.usable(this)
                    || connectorWatch != null
                        && !connectorWatch.validFor(List.of(anchor.entity))) {
                logDebug(level,
                        "GroupPath | reuse_cancel entity={} cache={} reason={}", anchor.entity.getUUID(),
                        reuseCandidate == null ? -1L : reuseCandidate.path.id,
                        reuseCandidate == null || reuseAnchorNode == null
                                ? "missing_candidate"
                                : reuseCandidate.path.retired ? "invalidated_path"
                                : pathfinder != null && pathfinder.isReachable(reuseAnchorNode)
                                ? "connector_terrain_changed"
                                : "detached_anchor");
                closeConnectorPathfinder();
                resetReuseState();
                // Cancelling reuse is not a failure, so the main search continues on later ticks.
                return Result.IN_PROGRESS;
            }
            if (connectorTrace != null) connectorTrace.sync(connectorPathfinder);
            boolean repairing = connectorPathfinder.repairingTerrain();
            // A repairing connector needs a repair token and takes exactly one step without
            // charging node budget.
            if (repairing && !work.takeRepair()) return Result.IN_PROGRESS;
            int iterations = repairing ? 1
                : Math.min(stepsPerTick, work.nodeCapacity(nodeWork));
            for (int index = 0; index < iterations
                    && (repairing || work.takeNode(nodeWork)); index++) {
                GroupPathfinder.Status status = connectorPathfinder.step(1);
                if (connectorTrace != null) {
                    if (!repairing && connectorPathfinder.getLastPopped() != null) {
                        connectorTrace.record(connectorPathfinder.getLastPopped()
                            .asBlockPos());
                    }
                    connectorTrace.status(repairing ? "terrain_repair" : "running",
                        connectorPathfinder.expandedNodes(),
                        connectorPathfinder.frontierSize());
                }
                if (status == GroupPathfinder.Status.IN_PROGRESS) continue;
                if (status == GroupPathfinder.Status.FOUND) {
                    List<BlockPos> connectorNodes = connectorPathfinder.buildPath();
                    int connectorExpanded = connectorPathfinder.expandedNodes();
                    // Only the reads under the connector route's clearance footprint are retained,
                    // not everything the connector search touched.
                    if (connectorNodes != null && connectorReads != null) {
                        PathTerrainDependencies used = connectorReads.forRoute(
                            connectorNodes, clearanceWidth, clearanceHeight);
                        retainedReads.include(used);
                        reusableTerrain &= connectorRegion.canShareReads(used.queriedCells());
                    }
                    closeConnectorPathfinder();
                    if (connectorNodes == null || connectorNodes.isEmpty()) {
                        markReuseFailed(); resetReuseState(); return Result.IN_PROGRESS;
                    }
                    // The result is the main path up to the reuse anchor plus a tail built from
                    // the connector and the cached route; if either part is empty, the reuse
                    // fails.
                    List<BlockPos> prefix = buildPathToNode(reuseAnchorNode);
                    List<BlockPos> tail = buildReuseTail(reuseCandidate, connectorNodes);
                    if (prefix == null || prefix.isEmpty()
                            || tail == null || tail.isEmpty()) {
                        markReuseFailed(); resetReuseState(); return Result.IN_PROGRESS;
                    }
                    logDebug(level,
                        "GroupPath | reuse_merged entity={} cache={} mainExpanded={} " +
                            "connectorExpanded={} sharedNodes={} reached={}",
                        anchor.entity.getUUID(), reuseCandidate.path.id,
                        pathfinder.expandedNodes(), connectorExpanded,
                        reuseCandidate.endIndex - reuseCandidate.intersectionIndex + 1,
                        status == GroupPathfinder.Status.FOUND);
                    retainedReads.include(reuseCandidate.path.reads);
                    reusableTerrain &= reuseCandidate.path.reusableTerrain;
                    // The prefix becomes pathNodes and the spliced tail becomes the intersection
                    // route, which joins at the candidate's intersectionIndex.
                    this.pathNodes = prefix;
                    this.reachesTarget = true;
                    this.intersection = new GroupPathfinder.IntersectionResult(
                        tail, reuseCandidate.intersectionIndex, this.reachesTarget);
                    closePathfinder(); resetReuseState(); return Result.MERGED;
                }
                closeConnectorPathfinder();
                // A non-FOUND connector either retries another branch or marks the reuse as
                // failed; both keep the main search going.
                if (retryTerminalBranch()) return Result.IN_PROGRESS;
                markReuseFailed(); resetReuseState(); return Result.IN_PROGRESS;
            }
            return Result.IN_PROGRESS;
        }

        /*
         * Runs server-side group path searches that can reuse routes already held in a per-manager global
         * path cache instead of searching every block again. When the main search expands a node, a
         * budgeted probe of the cache picks the best cached route that crosses it. The task then re-walks
         * part of that route with a fresh evaluator to confirm it still holds, and either merges with it
         * directly or starts a bounded connector search from a branch node on it to the target. Reuse
         * state, borrower counts and terrain-read sets are shared across these steps, and resetReuseState
         * is the one place that releases them all together.
         */

        /**
         * Builds the connector search from a cached route node to pathTargetPos. Returns false,
         * leaving no connector, when the anchor is gone, either end is outside build height, the
         * box is empty or unreasonable, or no region loads.
         */
        private boolean initConnectorPathfinder(BlockPos startPos) {
            if (startPos == null || anchor.entity == null || anchor.entity.isRemoved()) {
                return false;
            }
            int worldMin = level.getMinBuildHeight();
            int worldMax = level.getMaxBuildHeight() - 1;
            BlockPos target = pathTargetPos;
            if (target.getY() < worldMin || target.getY() > worldMax) {
                return false;
            }
            if (startPos.getY() < worldMin || startPos.getY() > worldMax) {
                return false;
            }
            // Box is the start-target span padded by 16 and clamped to the task's search bounds.
            // For example, start (0,64,0) and target (40,70,10) give x -16..56, y 48..86 and z
            // -16..26 before clamping.
            int margin = REUSE_CONNECT_RANGE;
            int minX = Math.max(searchMin.getX(), Math.min(startPos.getX(), target.getX()) - margin);
            int maxX = Math.min(searchMax.getX(), Math.max(startPos.getX(), target.getX()) + margin);
            int minZ = Math.max(searchMin.getZ(), Math.min(startPos.getZ(), target.getZ()) - margin);
            int maxZ = Math.min(searchMax.getZ(), Math.max(startPos.getZ(), target.getZ()) + margin);
            int minY = Math.max(searchMin.getY(), Math.min(startPos.getY(), target.getY()) - margin);
            int maxY = Math.min(searchMax.getY(), Math.max(startPos.getY(), target.getY()) + margin);
            // Clamping to searchMin/searchMax can invert a range when both ends lie outside the
            // allowed search box.
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                return false;
            }
            if (!isNavigationRegionReasonable(minX, maxX, minY, maxY, minZ, maxZ)) {
                return false;
            }
            LoadedPathRegion region = LoadedPathRegion.create(
                    level,
                    new BlockPos(minX, minY, minZ),
                    new BlockPos(maxX, maxY, maxZ),
                    startPos);
            if (region == null) {
                return false;
            }
            PathTerrainDependencies reads = new PathTerrainDependencies();
            connectorReads = reads;
            connectorRegion = region;
            // Region terrain is recorded as shared, and every block it serves is logged into
            // reads, so the connector's dependencies can later be merged or watched.
            region.recordSharedTerrain(); region.observeReads(reads::observe, null);
            LadderAwareNodeEvaluator connectEvaluator = new LadderAwareNodeEvaluator();
            connectEvaluator.observeTerrainReads(reads);
            connectEvaluator.setAllowGateBreach(true);
            applyNavigationSettings(anchor.entity, connectEvaluator);
            connectEvaluator.prepare(region, anchor.entity);
            Node start = connectEvaluator.terrainNode(startPos);
            // terrainNode may settle the start on a different y than startPos, so the resolved
            // node is re-checked against the box and the evaluator is released on failure.
            if (start.y < minY || start.y > maxY) {
                connectEvaluator.done();
                return false;
            }
            connectorPathfinder = new GroupPathfinder(
                    connectEvaluator, start, target, REUSE_CONNECT_MAX_EXPANDED_NODES,
                    minX, maxX, minZ, maxZ, minY, maxY,
                    0, null);
            // AABB max is exclusive, so +1 makes the watched volume cover the last block row of
            // the box.
            connectorWatch = new ExhaustedPathResult(level,
                    new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1),
                    clearanceWidth,
                    startPos, List.of(anchor.entity), reads);
            // On terrain change the evaluator caches are refreshed, and the start is accepted only
            // if it is still a valid standing spot for the anchor's clearance.
            connectorPathfinder.trackTerrain(
                    reads, connectEvaluator::refreshTerrainCaches,
                    () -> {
                        connectEvaluator.terrainNode(start.asBlockPos());
                        return isPathTargetValid(
                                level, anchor.entity, start.asBlockPos(),
                                clearanceWidth, clearanceHeight);
                    });
            // Changes seen by the watch are routed to the connector so it can repair its search,
            // rather than only being recorded.
            connectorWatch.repairWith(connectorPathfinder::requestTerrainRepair);

            // Bounds are captured here so the debug supplier keeps these exact corners.
            BlockPos debugMin = new BlockPos(minX, minY, minZ);
            BlockPos debugMax = new BlockPos(maxX, maxY, maxZ);

            connectorTrace = new PathSearchTrace(
                    level,
                    anchor.entity.getUUID(),
                    "ground-connector",
                    Vec3.atBottomCenterOf(startPos),
                    Vec3.atBottomCenterOf(target),
                    () -> region.debugBounds(
                            debugMin,
                            debugMax,
                            startPos.getY() + 1),
                    connectEvaluator::searchFootprint
            );
            connectorTrace.sync(connectorPathfinder);

            return true;
        }

        /**
         * Joins the cached route up to the branch with the connector result. Cached [A,B,C,D] with
         * endIndex 2 and connector [C,E,F] give [A,B,C,E,F], because the repeated C is skipped.
         * Returns null on a bad index or a missing input.
         */
        private List<BlockPos> buildReuseTail(ReuseCandidate candidate, List<BlockPos> connectorNodes) {
            if (candidate == null || candidate.path == null || connectorNodes == null) {
                return null;
            }
            List<BlockPos> cachedNodes = candidate.path.nodes;
            if (cachedNodes.isEmpty()) {
                return null;
            }
            int connectIndex = candidate.endIndex;
            if (connectIndex < 0 || connectIndex >= cachedNodes.size()) {
                return null;
            }
            List<BlockPos> tail = new ArrayList<>(connectIndex + 1 + connectorNodes.size());
            for (int i = 0; i <= connectIndex; i++) {
                tail.add(cachedNodes.get(i));
            }
            // The tail must still contain the intersection, otherwise the main path would have no
            // node to join at.
            if (candidate.intersectionIndex < 0 || candidate.intersectionIndex >= tail.size()) {
                return null;
            }
            int startIndex = 0;
            if (!connectorNodes.isEmpty() && connectorNodes.get(0).equals(tail.get(tail.size() - 1))) {
                startIndex = 1;
            }
            for (int i = startIndex; i < connectorNodes.size(); i++) {
                tail.add(connectorNodes.get(i));
            }
            return tail;
        }

        /**
         * The watch is closed even when no connector exists. The trace reports "cancelled" if the
         * connector had not stopped on its own, otherwise the lowercased stop reason.
         */
        private void closeConnectorPathfinder() {
            if (connectorWatch != null) {
                connectorWatch.close();
                connectorWatch = null;
            }
            if (connectorPathfinder == null) {
                return;
            }
            if (connectorTrace != null) {
                connectorTrace.finish(
                        connectorPathfinder.stopReason() == GroupPathfinder.StopReason.NONE
                                ? "cancelled"
                                : connectorPathfinder.stopReason().name().toLowerCase(Locale.ROOT),
                        connectorPathfinder.expandedNodes(),
                        connectorPathfinder.frontierSize());
            }
            connectorPathfinder.close();
            connectorPathfinder = null;
        }

        /**
         * Advances the cache probe within this tick's probe budget. Once the probe finishes, it
         * either starts validation of the chosen route, finishes reuse at once, or drops reuse and
         * lets the main search go on.
         */
        private Result tickReuseProbe(PathWorkBudget work) {
            if (reuseProbe == null || reuseAnchorNode == null) {
                resetReuseState();
                return Result.IN_PROGRESS;
            }
            if (work.probeRemaining() == 0) {
                return Result.IN_PROGRESS;
            }
            int before = reuseProbe.checked;
            // At most 64 entries per call, and only the entries actually checked are charged to
            // the budget.
            boolean done = globalCache.advanceReuseProbe(
                    reuseProbe,
                    Math.min(64, work.probeRemaining()),
                    level.getGameTime());
            work.chargeProbe(reuseProbe.checked - before);
            if (!done) {
                return Result.IN_PROGRESS;
            }
            GlobalPathCache.ReuseProbe completedProbe = reuseProbe;
            ReuseCandidate candidate = completedProbe.getBestCandidate();
            // Borrowing raises the route's borrower count; resetReuseState lowers it again. A
            // retired route is never borrowed, so reuseCandidate stays null and nothing is lowered
            // for it later.
            if (candidate != null && !candidate.path.retired) {
                candidate.path.borrowers++;
                reuseCandidate = candidate;
            }
            // Cleared before closing so reusePending no longer sees a probe.
            reuseProbe = null;
            completedProbe.close();
            if (candidate == null || candidate.path.retired) {
                logDebug(level, "GroupPath | reuse_probe_end entity={} reason={} scanned={}",
                        anchor.entity.getUUID(), candidate == null ? "no_candidate" : "invalidated_path",
                        completedProbe.scanIndex);
                resetReuseState();
                return Result.IN_PROGRESS;
            }
            // A branch before the entry point would mean walking the cached route backwards, so
            // that route is rejected for this task.
            if (candidate.endIndex < candidate.intersectionIndex) {
                rejectedReuse.add(candidate.path.id);
                resetReuseState();
                return Result.IN_PROGRESS;
            }
            // With the same geometry and shareable terrain, only the part up to actorPrefixEnd is
            // re-walked. Intersection 5, end 20 and prefix end 12 validate 5..12; otherwise 5..20.
            // When nothing lies past the intersection, reuse finishes now.
            boolean sameGeometry = reuseProfile.sameGeometry(candidate.path.profile);
            int validateTo = sameGeometry && candidate.path.reusableTerrain
                    ? Math.min(candidate.endIndex, candidate.path.actorPrefixEnd)
                    : candidate.endIndex;
            if (validateTo > candidate.intersectionIndex) {
                validation = new RouteValidation(candidate.intersectionIndex, validateTo);
                // The region could not be built or the origin node is blocked, so this route is
                // rejected.
                if (!validation.initialized) {
                    markReuseFailed();
                    resetReuseState();
                }
                return Result.IN_PROGRESS;
            }
            return finishRouteReuse();
        }

        private boolean reusePending() {
            return reuseProbe != null || validation != null || connectorPathfinder != null;
        }

        /**
         * Order matters: probe, then validation, then connector. A probe that finished this tick
         * and handed off to validation falls through, so validation can start in the same tick.
         */
        private Result tickRouteReuse(PathWorkBudget work) {
            if (reuseProbe != null) {
                Result result = tickReuseProbe(work);
                if (result != Result.IN_PROGRESS || reuseProbe != null) {
                    return result;
                }
            }
            if (validation != null) {
                if (!validation.advance(work)) {
                    return Result.IN_PROGRESS;
                }
                // Only accepted validation reads are kept. Shareability also depends on whether
                // the validation region can share the cells it queried.
                boolean accepted = !validation.failed;
                if (accepted) {
                    retainedReads.include(validation.reads);
                    reusableTerrain &= validation.terrain.canShareReads(validation.reads.queriedCells());
                }
                validation.close();
                validation = null;
                if (!accepted) {
                    markReuseFailed(); resetReuseState(); return Result.IN_PROGRESS;
                }
                // IN_PROGRESS here means a connector was started or reuse was dropped, so control
                // goes on to the connector step.
                Result result = finishRouteReuse();
                if (result != Result.IN_PROGRESS) return result;
            }
            return tickConnector(work);
        }

        /**
         * Merges directly when the branch is the route's last node and both target and resolved
         * target match. A route that reached its target must also end exactly on pathTargetPos, or
         * on the same surface node. Otherwise a connector is started from the branch.
         */
        private Result finishRouteReuse() {
            if (reuseCandidate == null || !reuseCandidate.path.usable(this)) {
                resetReuseState(); return Result.IN_PROGRESS;
            }
            CachedPath path = reuseCandidate.path;
            BlockPos endpoint = path.nodes.get(path.nodes.size() - 1);
            boolean exactEndpoint = path.resolvedTarget.equals(pathTargetPos)
                    && (endpoint.equals(pathTargetPos)
                    || ((LadderAwareNodeEvaluator) evaluator).sameSurfaceNode(endpoint, pathTargetPos));
            boolean sameTarget = path.matchesTarget(targetPos) && path.resolvedTarget.equals(pathTargetPos);
            if (reuseCandidate.endIndex == path.nodes.size() - 1 && sameTarget
                    && (!path.reachesTarget || exactEndpoint)) {
                // The prefix is the main search's own chain back from the node where the probe
                // began.
                List<BlockPos> prefix = buildPathToNode(reuseAnchorNode);
                if (prefix == null || prefix.isEmpty()) {
                    resetReuseState(); return Result.IN_PROGRESS;
                }
                // Marked as reaching the target only when the cached route did and its end is
                // exact.
                pathNodes = prefix; reachesTarget = path.reachesTarget && exactEndpoint;
                intersection = new GroupPathfinder.IntersectionResult(
                        path.nodes, reuseCandidate.intersectionIndex, reachesTarget);
                retainedReads.include(path.reads);
                reusableTerrain &= path.reusableTerrain;
                logDebug(level, "GroupPath | route_reused entity={} cache={} mainExpanded={} reached={}",
                        anchor.entity.getUUID(), path.id, pathfinder.expandedNodes(), reachesTarget);
                closePathfinder(); resetReuseState(); return Result.MERGED;
            }
            // The branch node becomes the connector start; the cached nodes after it are not used.
            BlockPos branch = path.nodes.get(reuseCandidate.endIndex);
            if (!initConnectorPathfinder(branch)) {
                // If the connector cannot start, one retry from the route's last node is tried
                // before the route is rejected.
                if (retryTerminalBranch()) return Result.IN_PROGRESS;
                markReuseFailed(); resetReuseState(); return Result.IN_PROGRESS;
            }
            logDebug(level, "GroupPath | reuse_connector_start entity={} cache={} mainExpanded={} entry={} branch={} remaining={} connect={} target={}",
                    anchor.entity.getUUID(), path.id, pathfinder.expandedNodes(),
                    reuseCandidate.intersectionIndex, reuseCandidate.endIndex,
                    path.nodes.size() - 1 - reuseCandidate.endIndex, branch, pathTargetPos);
            return Result.IN_PROGRESS;
        }

        /**
         * Retries once per reuse attempt, branching from the route's last node. That node must lie
         * past the old branch and within 16 blocks of the target: 256 is 16 squared, so last
         * (10,64,0) and target (20,64,5) give 125 and qualify.
         */
        private boolean retryTerminalBranch() {
            if (terminalBranchTried || reuseCandidate == null) return false;
            CachedPath path = reuseCandidate.path;
            int previous = reuseCandidate.endIndex;
            int last = path.nodes.size() - 1;
            if (previous >= last || !path.usable(this)
                    || path.nodes.get(last).distSqr(pathTargetPos) > 256.0D) return false;
            terminalBranchTried = true; closeConnectorPathfinder();
            reuseCandidate = new ReuseCandidate(
                    path, reuseCandidate.intersectionIndex, last, path.nodes.get(last).distSqr(pathTargetPos));
            int validateTo = reuseProfile.sameGeometry(path.profile) && path.reusableTerrain
                    ? Math.min(last, path.actorPrefixEnd)
                    : last;
            logDebug(level, "GroupPath | reuse_terminal_retry entity={} cache={} previous={} branch={}",
                    anchor.entity.getUUID(), path.id, previous, last);
            // Validation resumes at the old branch index, since the nodes before it were already
            // checked.
            if (validateTo > previous) {
                validation = new RouteValidation(previous, validateTo);
                if (!validation.initialized) {
                    validation.close();
                    validation = null;
                    return false;
                }
                return true;
            }
            // terminalBranchTried is already set, so a failure inside finishRouteReuse cannot
            // retry again. Success is reported as whether any reuse step is still live.
            finishRouteReuse();
            return reusePending();
        }

        /**
         * Exact-position hit in the cache. Its reads and shareability are folded in before the
         * main search joins the route at that index.
         */
        private GroupPathfinder.IntersectionResult findReusableIntersection(Node node) {
            GlobalPathNodeRef ref = globalCache.exactIntersection(node.asBlockPos(), this);
            if (ref == null) {
                return null;
            }
            retainedReads.include(ref.path.reads);
            reusableTerrain &= ref.path.reusableTerrain;
            logDebug(level, "GroupPath | route_reused entity={} cache={} mainExpanded={} reached={}",
                    anchor.entity.getUUID(), ref.path.id, pathfinder.expandedNodes(), ref.path.reachesTarget);
            return new GroupPathfinder.IntersectionResult(ref.path.nodes, ref.index, ref.path.reachesTarget);
        }

        /**
         * Re-walks cached nodes from start to end with a fresh evaluator. Each next node must be
         * among the current node's generated neighbors, so terrain that no longer links two steps
         * fails the route.
         */
        private final class RouteValidation implements AutoCloseable {
            private final PathTerrainDependencies reads = new PathTerrainDependencies();
            private final LadderAwareNodeEvaluator probe = new LadderAwareNodeEvaluator();
            private ExhaustedPathResult watch;
            private LoadedPathRegion terrain;
private int cursor;
            private final int end;
private Node current;
            private boolean initialized;
private boolean failed;
            private final Node[] neighbors = new Node[32];

            private RouteValidation(int start, int end) {
                cursor = start; this.end = end;
                BlockPos origin = reuseCandidate.path.nodes.get(start);
                LoadedPathRegion region = LoadedPathRegion.create(
                        level, searchMin, searchMax, origin, 1024);
                if (region == null) return;
                terrain = region; region.recordSharedTerrain(); region.observeReads(reads::observe, null);
                probe.observeTerrainReads(reads); probe.setAllowGateBreach(true);
                applyNavigationSettings(anchor.entity, probe); probe.prepare(region, anchor.entity);
                watch = new ExhaustedPathResult(level,
                        new AABB(Vec3.atLowerCornerOf(searchMin),
                                Vec3.atLowerCornerOf(searchMax.offset(1, 1, 1))),
                        clearanceWidth, origin, List.of(anchor.entity), reads);
                // The node is detached so later neighbor generation does not link back into this
                // chain. A negative malus marks a blocked node, which leaves validation
                // uninitialized.
                current = GroupPathfinder.detachedNode(probe.terrainNode(origin));
                initialized = current.costMalus >= 0.0F;
            }

            /**
             * Returns true when validation is finished, whether it passed or failed; failed tells
             * them apart. Each call first re-checks that the route is still usable, that the watch
             * is still valid for the anchor, and that the main search can still reach the anchor
             * node.
             */
            private boolean advance(PathWorkBudget work) {
                if (!initialized || reuseCandidate == null || !reuseCandidate.path.usable(GroupPathTask.this)
                        || !watch.validFor(List.of(anchor.entity))
                        || !pathfinder.isReachable(reuseAnchorNode)) {
                    failed = true; return true;
                }
                // Steps are limited both by stepsPerTick and by the shared node budget, whichever
                // runs out first.
                for (int i = 0; cursor < end && i < stepsPerTick && work.takeNode(nodeWork); i++) {
                    BlockPos wanted = reuseCandidate.path.nodes.get(cursor + 1);
                    int count = probe.getNeighbors(neighbors, current);
                    Node next = null;
                    for (int j = 0; j < count; j++) {
                        if (neighbors[j] != null && neighbors[j].asBlockPos().equals(wanted)) {
                            next = neighbors[j]; break;
                        }
                    }
                    if (next == null) {
                        failed = true; return true;
                    }
                    current = GroupPathfinder.detachedNode(next); cursor++;
                }
                // False means the budget ran out before end; the walk resumes from cursor on the
                // next tick.
                return cursor == end;
            }

            @Override
            public void close() {
                // watch is set only after the region and evaluator were prepared, so this guard
                // also makes close safe to call twice.
                if (watch != null) {
                    probe.done(); watch.close(); watch = null;
                }
            }
        }

        /**
         * Starts a probe only when no reuse attempt is live. Anchors under follow constraints
         * never reuse routes, and that is logged only once per task.
         */
        private boolean tryStartReuseProbe(Node current) {
            if (current == null || reuseProbe != null || reuseCandidate != null || validation != null
                    || connectorPathfinder != null) return false;
            if (anchor.entity == null || anchor.entity.isRemoved()) return false;
            if (MarchFollowConstraint.profile(anchor.entity) != null) {
                if (!reuseConstraintReported) {
                    reuseConstraintReported = true;
                    logDebug(level, "GroupPath | reuse_disabled entity={} reason=follow_constraints",
                            anchor.entity.getUUID());
                }
                return false;
            }
            GlobalPathCache.ReuseProbe probe = globalCache.startReuseProbe(current.asBlockPos(), this);
            if (probe == null) {
                return false;
            }
            reuseProbe = probe;
            reuseAnchorNode = current;
            logDebug(level, "GroupPath | reuse_probe_start entity={} candidates={} mainExpanded={} node={} target={}",
                    anchor.entity.getUUID(), probe.minIndexByPath.size(), pathfinder.expandedNodes(),
                    current.asBlockPos(), targetPos);
            return true;
        }

        /**
         * Walks cameFrom back to the root and reverses it. A repeated node means a cycle and
         * yields null. Consecutive equal positions collapse, so a chain A,B,B,C gives [A,B,C].
         */
        private List<BlockPos> buildPathToNode(Node node) {
            if (node == null) {
                return null;
            }
            List<Node> chain = new ArrayList<>();
            Set<Node> seen = new HashSet<>();
            for (Node current = node; current != null; current = current.cameFrom) {
                if (!seen.add(current)) {
                    return null;
                }
                chain.add(current);
            }
            Collections.reverse(chain);
            if (chain.isEmpty()) {
                return null;
            }
            List<BlockPos> nodes = new ArrayList<>(chain.size());
            for (Node step : chain) {
                BlockPos pos = step.asBlockPos();
                if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).equals(pos)) {
                    nodes.add(pos);
                }
            }
            return nodes;
        }

        private void markReuseFailed() {
            if (reuseCandidate == null) {
                return;
            }
            rejectedReuse.add(reuseCandidate.path.id);
        }

        /**
         * Releases everything a reuse attempt holds, in any state: connector, validation, the
         * borrower count and the probe. Safe to call when nothing is live.
         */
        private void resetReuseState() {
            terminalBranchTried = false;
            closeConnectorPathfinder();
            if (validation != null) {
                validation.close(); validation = null;
            }
            if (reuseCandidate != null) reuseCandidate.path.borrowers--;
            if (reuseProbe != null) reuseProbe.close();
            reuseCandidate = null;
            reuseAnchorNode = null;
            reuseProbe = null;
        }

        /**
         * Reuse metadata is attached only when no query failed and the anchor's current profile
         * still equals the one the task started with.
         */
        private void describeRoute(SharedPath path) {
            if (failedQuery != null || !reuseProfile.equals(GroundPathReuseProfile.of(anchor.entity))) return;
            path.reuseProfile = reuseProfile;
            path.reuseActor = anchor.entity;
            path.reuseReads = retainedReads;
            path.resolvedTarget = pathTargetPos;
            path.reusableTerrain = reusableTerrain;
        }

        /*
         * Keeps the state of group path searches and of each entity's progress along a shared route. A
         * GroupPathTask follows one search, anchored on an entity and aimed at a target block, through its
         * pathfinder, node evaluator, terrain reads and watches. When the search is cancelled or closed,
         * the task releases these in a fixed order and keeps the terrain reads along the found route.
         * Terminal failures are stored as a FailedQuery whose watch is kept until the watched terrain
         * changes. A PathAssignment moves an entity from connecting to a shared-path node to following it;
         * its index only moves forward, and it abandons after three timed-out attempts.
         */
        /*
         * Every search and assignment created here works against this one server level.
         */

        private List<BlockPos> getPathNodes() { return pathNodes; }
        private GroupPathfinder.IntersectionResult getIntersection() { return intersection; }
        private boolean reachesTarget() { return reachesTarget; }
        private BlockPos getStartPos() { return startPos; }
        /**
         * Never returns null, so log and cancel callers always get a usable reason.
         */
        private String getFailureReason() { return failureReason == null ? "unknown" : failureReason; }

        /**
         * Records a failure even when no search ran, but only for the listed endpoint or region
         * reasons and only while the anchor entity still exists. The watch covers both footprints,
         * at the origin and at the target. Its box is the origin block inflated by 32 on each
         * side, so an origin at x=0 gives x from -32 to 33. finish(true) and the EXHAUSTED reason
         * mark it as a complete failure.
         */
        private void retainEndpointFailure() {
            if (anchor == null || anchor.entity == null || anchor.entity.isRemoved()) return;
            // Set.of builds an immutable set, whose contains(null) throws a NullPointerException,
            // so a missing reason is mapped to an empty string first.
            String reason = failureReason == null ? "" : failureReason;
            if (!Set.of("invalid_endpoints", "missing_start_node", "start_node_out_of_bounds",
                    "target_adjust_exhausted", "target_out_of_world", "navigation_region_too_large")
                    .contains(reason)) {
                return;
            }
            BlockPos origin = getEntityPathingBlockPos(anchor.entity);
            PathTerrainDependencies reads = new PathTerrainDependencies();
            reads.observeFootprint(origin, clearanceWidth, clearanceHeight);
            reads.observeFootprint(targetPos, clearanceWidth, clearanceHeight);
            ExhaustedPathResult watch = new ExhaustedPathResult(level, new AABB(origin).inflate(32.0),
                    clearanceWidth, origin, List.of(anchor.entity), reads);
            // Remember the endpoint failure until the watched terrain changes.
            watch.ownedBy(anchor.entity);
            watch.watchGroundShips();
            watch.retainUntilChanged();
            watch.finish(true);
            failedQuery = new FailedQuery(anchor.entity.getUUID(), targetPos,
                    MarchPathSearch.traversalProfile(List.of(anchor.entity)), watch,
                    GroupPathfinder.StopReason.EXHAUSTED);
        }

        /**
         * Does nothing without a live search watch. A failure is recorded only if the stop reason
         * is terminal, the anchor's traversal profile still matches the one searched with, and the
         * watch is still valid for the anchor.
         */
        private void finishFailureWatch(GroupPathfinder finder) {
            if (searchWatch == null) {
                return;
            }
            GroupPathfinder.StopReason reason = finder.stopReason();
            logDebug(level, "GroupPath | search_finished entity={} reason={} expanded={} limit={}",
                    anchor.entity.getUUID(), reason, finder.expandedNodes(), maxExpandedNodes);
            if (!PathSearchPolicy.terminal(reason)
                    || !searchProfile.equals(MarchPathSearch.traversalProfile(List.of(anchor.entity)))
                    || !searchWatch.validFor(List.of(anchor.entity))) {
                // Non-terminal or no longer valid searches are not recorded as failures.
                return;
            }
            searchWatch.ownedBy(anchor.entity);
            searchWatch.watchGroundShips();
            searchWatch.retainUntilChanged();
            // Only an exhausted search is finished as a complete failure.
            searchWatch.finish(reason == GroupPathfinder.StopReason.EXHAUSTED);
            failedQuery = new FailedQuery(anchor.entity.getUUID(), targetPos, searchProfile, searchWatch, reason);
            // Hands ownership of the watch to failedQuery. Without clearing the field,
            // closePathfinder or cancel would close a watch that is still in use.
            searchWatch = null;
        }

        private void cancel() {
            cancel(failureReason == null ? "cancelled" : failureReason);
        }

        /**
         * Resources are released in order. The delivery watch goes first. The log comes next,
         * because it reads pathfinder.expandedNodes before closePathfinder clears the pathfinder.
         * Then the search watch closes, then the pathfinder or a lone evaluator.
         */
        private void cancel(String reason) {
            if (deliveryWatch != null) {
                deliveryWatch.close();
                deliveryWatch = null;
            }
            if (pathfinder != null && MarchSearchDebug.isEnabled(level)) {
                HywLogger.LOGGER.info(
                        "GroupPath | query_cancel entity={} reason={} start={} target={} expanded={}",
                        anchor.entity.getUUID(), reason, startPos, pathTargetPos,
                        pathfinder.expandedNodes());
            }
            if (searchWatch != null) {
                searchWatch.close();
                searchWatch = null;
            }
            targetAdjustment = null;
            // closePathfinder clears the evaluator without calling done, so done is called here
            // only when no pathfinder exists.
            if (pathfinder != null) {
                closePathfinder();
            } else if (evaluator != null) {
                evaluator.done();
                evaluator = null;
            }
            resetReuseState();
            reachesTarget = false;
        }

        private void closePathfinder() {
            // When a route was found, narrows the search's reads to the cells along the route's
            // clearance footprint and adds them to retainedReads. Terrain stays reusable only if
            // the search region can share exactly those queried cells. This step runs even if the
            // pathfinder is already null.
            if (pathNodes != null && searchReads != null) {
                PathTerrainDependencies used = searchReads.forRoute(pathNodes, clearanceWidth, clearanceHeight);
                retainedReads.include(used);
                reusableTerrain &= searchRegion != null && searchRegion.canShareReads(used.queriedCells());
            }
            // The watch is still set only if finishFailureWatch did not record it, so here it is
            // simply closed.
            if (searchWatch != null) {
                searchWatch.close();
                searchWatch = null;
            }
            if (pathfinder == null) {
                return;
            }
            if (trace != null) {
                // A NONE stop reason means the search was interrupted and is reported as
                // "cancelled". Any other reason uses its lowercase name, so EXHAUSTED becomes
                // "exhausted". Locale.ROOT keeps the lowercasing from changing with the server's
                // default locale.
                trace.finish(pathfinder.stopReason() == GroupPathfinder.StopReason.NONE
                                ? "cancelled"
                                : pathfinder.stopReason().name().toLowerCase(Locale.ROOT),
                        pathfinder.expandedNodes(),
                        pathfinder.frontierSize());
            }
            pathfinder.close();
            pathfinder = null;
            evaluator = null;
        }
    }

    /**
     * Connecting targets sharedPath.nodes at startIndex, and following advances currentIndex.
     * Every progress update only raises currentIndex. markFollowing rewinds it to startIndex, and
     * requestReconnect keeps startIndex at or past it.
     */
    public static final class PathAssignment {
        private enum State {
CONNECTING, FOLLOWING }

        private final SharedPath sharedPath;
        private int startIndex;
        private int connectRange;
        private int currentIndex;
        private State state = State.CONNECTING;
        private boolean connectIssued;
        private long connectIssuedTick;
        private int connectRetries;
        private boolean followIssued;
        private long followIssuedTick;
        private int followRetries;
        private boolean abandoned;
        private Path lastIssuedPath;
        private int lastIssuedPathStartIndex;
        private Path preparedConnection;
        private Vec3 connectionOrigin;

        // The prepared connection is consumed once and only handed out while the entity is still at its origin.
        public Path takePreparedConnection(BaseCombatEntity entity) {
            Path result = preparedConnection;
            preparedConnection = null;
            // The stored connection is cleared even when it is refused. It is returned only within
            // one block, by squared distance, of where it was prepared. A move of 0.8 in x and 0.8
            // in z gives 1.28, so null is returned.
            return result != null && connectionOrigin != null
                    && getEntityPathingPosition(entity).distanceToSqr(connectionOrigin) <= 1.0
                    ? result : null;
        }

        private PathAssignment(SharedPath sharedPath, int startIndex, int connectRange) {
            this.sharedPath = sharedPath;
            this.startIndex = startIndex;
            this.connectRange = connectRange;
            this.currentIndex = startIndex;
        }

        public boolean isActive() { return !abandoned; }
        public boolean isConnecting() { return state == State.CONNECTING && !abandoned; }
        public boolean isFollowing() { return state == State.FOLLOWING && !abandoned; }
        SharedPath getSharedPath() { return sharedPath; }
        public BlockPos getConnectNode() { return sharedPath.nodes.get(startIndex); }
        public int getStartIndex() { return startIndex; }
        public int getCurrentIndex() { return currentIndex; }

        /**
         * Clamps the index to the node range and never lowers progress. With 10 nodes and
         * currentIndex 4, an index of 12 becomes 9 and an index of 2 leaves 4.
         */
        void bumpCurrentIndex(int index) {
            int maxIndex = sharedPath.nodes.size() - 1;
            int clamped = Mth.clamp(index, 0, maxIndex);
            currentIndex = Math.max(currentIndex, clamped);
        }

        public int getNodeCount() { return sharedPath.nodes.size(); }

        /**
         * Moves forward by at most one node per call, and only when the entity is near the current
         * node both horizontally and vertically. It never moves past the last node. The range is
         * half the clearance width but at least 0.75, so a width of 3 gives 1.5.
         */
        public void advanceIfNearCurrentNode(BaseCombatEntity entity) {
            if (entity == null || sharedPath == null || sharedPath.nodes.isEmpty()) {
                return;
            }
            int maxIndex = sharedPath.nodes.size() - 1;
            int index = Mth.clamp(currentIndex, 0, maxIndex);
            if (index >= maxIndex) {
                return;
            }
            int width = Math.max(1, sharedPath.clearanceWidth);
            double range = Math.max(0.75, width * 0.5);
            BlockPos node = sharedPath.nodes.get(index);
            if (isEntityNearNode(entity, node, width, range) && isEntityNearNodeVertical(entity, node)) {
                currentIndex = index + 1;
            }
        }

        public int getConnectRange() { return connectRange; }
        public boolean reachesTarget() { return sharedPath.reachesTarget; }

        /**
         * The caller's range is raised to at least half the clearance width, and never below 1.0.
         * A range of 0.5 becomes 1.0 at width 1 and 2.0 at width 4.
         */
        public boolean isNearEndNode(BaseCombatEntity entity, double range) {
            if (entity == null || sharedPath == null || sharedPath.nodes.isEmpty()) {
                return false;
            }
            BlockPos node = sharedPath.nodes.get(sharedPath.nodes.size() - 1);
            int width = Math.max(1, sharedPath.clearanceWidth);
            double adjustedRange = Math.max(range, Math.max(1.0, width * 0.5));
            if (!isEntityNearNode(entity, node, width, adjustedRange)) {
                return false;
            }
            return isEntityNearNodeVertical(entity, node);
        }

        /**
         * Uses the same horizontal range as advanceIfNearCurrentNode, then also requires vertical
         * closeness.
         */
        public boolean isNearConnectNode(BaseCombatEntity entity) {
            if (entity == null || sharedPath == null || sharedPath.nodes.isEmpty()) {
                return false;
            }
            BlockPos node = getConnectNode();
            int width = Math.max(1, sharedPath.clearanceWidth);
            double range = Math.max(0.75, width * 0.5);
            if (!isEntityNearNode(entity, node, width, range)) {
                return false;
            }
            return isEntityNearNodeVertical(entity, node);
        }

        public boolean isConnectIssued() { return connectIssued; }

        public void markConnectIssued(long tick) {
            connectIssued = true;
            connectIssuedTick = tick;
        }

        /**
         * A connect may be retried 40 ticks after it was issued, while fewer than three retries
         * have been used.
         */
        public boolean shouldRetryConnect(long tick) {
            return connectIssued && connectRetries < MAX_CONNECT_RETRIES && tick - connectIssuedTick >= RETRY_DELAY_TICKS;
        }

        /**
         * Every reset counts as a retry. The third one abandons the assignment, which makes
         * isActive false and stops further retries.
         */
        public void resetConnectIssued() {
            connectIssued = false;
            connectRetries++;
            if (connectRetries >= 3) {
                abandoned = true;
            }
        }

        /**
         * Following starts again from the connect node, and the base for an issued path's node
         * indices is reset to match.
         */
        public void markFollowing() {
            state = State.FOLLOWING;
            followIssued = false;
            followRetries = 0;
            currentIndex = startIndex;
            lastIssuedPath = null;
            lastIssuedPathStartIndex = currentIndex;
        }

        /**
         * Restarts connecting with fresh retry counts and clears abandonment. With currentIndex 7,
         * a requested start of 3 stays 7. A connect range below 1 is raised to 1.
         */
        public void requestReconnect(int newStartIndex, int newConnectRange) {
            int maxIndex = sharedPath.nodes.size() - 1;
            // Never move the start back behind progress already made.
            startIndex = Math.max(currentIndex, Mth.clamp(newStartIndex, 0, maxIndex));
            connectRange = Math.max(1, newConnectRange);
            currentIndex = startIndex;
            state = State.CONNECTING;
            connectIssued = false;
            followIssued = false;
            connectRetries = 0;
            followRetries = 0;
            abandoned = false;
            lastIssuedPath = null;
        }

        public boolean isFollowIssued() { return followIssued; }

        /**
         * The start index at issue time lets the navigation path's own node index be mapped back
         * onto shared-path indices.
         */
        public void markFollowIssued(long tick, Path path) {
            followIssued = true;
            followIssuedTick = tick;
            lastIssuedPath = path;
            lastIssuedPathStartIndex = currentIndex;
        }

        /**
         * Progress on the running path is synced first, so a retry does not rebuild from a stale
         * index.
         */
        public boolean shouldRetryFollow(long tick) {
            synchronizeIssuedPathProgress();
            return followIssued && followRetries < MAX_FOLLOW_RETRIES && tick - followIssuedTick >= RETRY_DELAY_TICKS;
        }

        public void resetFollowIssued() {
            synchronizeIssuedPathProgress();
            followIssued = false;
            followRetries++;
            if (followRetries >= 3) {
                abandoned = true;
            }
            lastIssuedPath = null;
        }

        /**
         * Unlike resetFollowIssued, this drops the issued path without using up a retry.
         */
        public void invalidateFollowIssued() {
            synchronizeIssuedPathProgress();
            followIssued = false;
            lastIssuedPath = null;
        }

        public Path getLastIssuedPath() { return lastIssuedPath; }

        /**
         * Checks only the next node after currentIndex, so one call advances at most one node. The
         * caller's range can only narrow the strict range, never widen it. At width 2, a range of
         * 3 gives 1.0 and a range of 0.5 stays 0.5. Distances are compared squared.
         */
        public void updateProgress(BaseCombatEntity entity, double range) {
            if (!followIssued || entity == null || sharedPath.nodes.isEmpty()) {
                return;
            }
            synchronizeIssuedPathProgress();
            int maxIndex = sharedPath.nodes.size() - 1;
            int start = Math.min(currentIndex, maxIndex);
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double entityX = pathingPosition.x;
            double entityZ = pathingPosition.z;
            int width = Math.max(1, sharedPath.clearanceWidth);
            double strictRange = Math.min(range, Math.max(0.75, width * 0.5));
            double rangeSq = strictRange * strictRange;
            int next = start + 1;
            if (next > maxIndex) {
                return;
            }
            BlockPos node = sharedPath.nodes.get(next);
            if (getHorizontalDistanceSq(entityX, entityZ, node, width) <= rangeSq
                    && isEntityNearNodeVertical(entity, node)) {
                currentIndex = next;
            }
        }

        // Carries the navigation progress of the last issued path over into the shared path index.
        private void synchronizeIssuedPathProgress() {
            if (followIssued && lastIssuedPath != null && !sharedPath.nodes.isEmpty()) {
                // If the path was issued at shared index 5 and navigation now reports next node 3,
                // currentIndex is raised to 8.
                bumpCurrentIndex(lastIssuedPathStartIndex + lastIssuedPath.getNextNodeIndex());
            }
        }

        public Path createPath(BaseCombatEntity entity) {
            // The path begins at currentIndex, so nodes already passed are left out of a reissued
            // path.
            Path path = buildNavigationPath(sharedPath.nodes, currentIndex, sharedPath.reachesTarget);
            SableEntityRotationCompat.markLongDistancePath(entity, path);
            return path;
        }

        public Path createPath() {
            return createPath(null);
        }

        /**
         * Only requestReconnect clears this flag again.
         */
        public void abandon() {
            abandoned = true;
            lastIssuedPath = null;
        }
    }
}
