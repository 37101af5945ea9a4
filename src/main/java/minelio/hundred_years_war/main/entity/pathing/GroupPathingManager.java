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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyCombatTargets;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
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

    private final ServerLevel level;
    /**
     * Maps a formation UUID to its group. A group leaves this map once it reports itself
     * removable, or when its tick throws.
     */
    private final Map<UUID, GroupPathGroup> groups = new HashMap<>();
    /**
     * Holds the UUIDs of players who receive debug path nodes. While this set is non-empty,
     * tickWorld marks the paths dirty every 10 game ticks.
     */
    private final Set<UUID> debugPathViewers = new HashSet<>();
    private boolean debugPathsDirty = false;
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
}
