/*
 * Coordinates shared group pathfinding for one server level, with entities registered into groups
 * keyed by UUID. Each group keeps records of its members, a queue of pending requests, its shared
 * paths with an index of references into them, and removals scheduled for later ticks. On each
 * group tick, the group prunes its members, expires due path removals and updates entity states.
 * It then spends a bounded work budget on at most one GroupPathTask at a time, picking an anchor
 * from the queue and delivering each finished result. Static helpers size clearance footprints
 * from bounding boxes, and debug viewers receive deduplicated snapshots of path nodes.
 */
package minelio.hundred_years_war.main.entity.pathing;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class GroupPathingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathingManager.class);
    private final ServerLevel level;
    /**
     * Group id to group state; each group owns its own queue, shared paths and removal schedule.
     */
    private final Map<UUID, GroupPathGroup> groups = new HashMap<UUID, GroupPathGroup>();
    /**
     * Player UUIDs that receive debug path nodes; broadcastDebugPaths prunes those who are offline
     * or in another level.
     */
    private final Set<UUID> debugPathViewers = new HashSet<UUID>();
    /**
     * Only ever set while at least one viewer exists, so no snapshot work is queued when nobody is
     * watching.
     */
    private boolean debugPathsDirty;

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
        double range = Math.max(entity.getAttributeValue(Attributes.FOLLOW_RANGE), 64.0);
        return Math.min(range, 128.0);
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
        if (spanX > 1024L || spanZ > 1024L) {
            return false;
        }
        if (spanY > 384L) {
            return false;
        }
        long volume = spanX * spanY * spanZ;
        return volume <= 402653184L;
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
     * Cached outcome of a failed search; its watch must be closed whenever the record drops or
     * replaces it, as register, remove and clearAll do.
     */
    private record FailedQuery(UUID entity, BlockPos target, MarchTraversalProfile profile, ExhaustedPathResult watch, GroupPathfinder.StopReason reason) {
    }

    /**
     * Points at one node of a shared path by index; pathIndex stores lists of these under long
     * keys.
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
     */
    private final class GroupPathGroup {
        private final UUID groupId;
        /**
         * LinkedHashMap keeps members in registration order when iterated.
         */
        private final Map<UUID, EntityRecord> entities = new LinkedHashMap<UUID, EntityRecord>();
        private final Deque<EntityRecord> pending = new ArrayDeque<EntityRecord>();
        private final List<SharedPath> paths = new ArrayList<SharedPath>();
        /**
         * Per entity, the path it most recently owns. Dropping an entry schedules that path for
         * delayed removal rather than deleting it at once.
         */
        private final Map<UUID, SharedPath> latestPaths = new HashMap<UUID, SharedPath>();
        private final Long2ObjectOpenHashMap<List<PathIntersectionRef>> pathIndex = new Long2ObjectOpenHashMap();
        /**
         * Keyed by object identity, so paths with equal contents are tracked separately. The value
         * is the game tick from which the path may be removed.
         */
        private final Map<SharedPath, Long> pendingRemoval = new IdentityHashMap<SharedPath, Long>();
        /**
         * At most one search runs per group; remove and register cancel it when its anchor record
         * goes away or changes target.
         */
        private GroupPathTask currentTask;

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
            this.schedulePathRemoval(path, now, 20);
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
            try (PathWorkBudget work = new PathWorkBudget(level, ServerModConfig.INSTANCE.getGroupPathfindingStepsPerTick(), 1024)) {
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
    }
}
