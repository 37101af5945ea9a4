/*
 * One queued road job of the road network: link a source node either to an existing node
 * (connectExisting) or to a new node at a target position (createNewNode). tick first searches a
 * walkable route over the terrain in slices of at most 2,000 steps per tick (A* over block
 * columns, steps of one block sideways and at most one up or down, solid dry ground below and the
 * clearance height free above, never through another building or the source building's own
 * blocks), then registers the target node and a segment, and finally turns the ground along the
 * route into road, as wide as the road width, at the building's pace (blocksPerSecond). Every block
 * it claims goes through the manager's reference-counted placeRoadBlock and is listed in the
 * segment, so removing the segment gives it back. Tasks are not saved; a task cut off by a restart
 * leaves a shorter, still consistent segment.
 */
package minelio.hundred_years_war.main.road;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.utils.HywLogger;

/** 道路生成任务：寻路后按建筑速度铺设道路。 */
public class RoadGenerationTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(RoadGenerationTask.class);
    /** Search steps per tick and in total. */
    private static final int SEARCH_STEPS_PER_TICK = 2000;
    private static final int MAX_SEARCH_STEPS = 40000;
    /** How far beyond the straight box between the ends the search may wander. */
    private static final int SEARCH_MARGIN = 32;
    /** A new node may end this close (horizontally) to its requested position. */
    private static final int NEW_NODE_TOLERANCE = 2;
    /** Upper bound of blocks placed in one tick, even at unlimited pace. */
    private static final int MAX_BLOCKS_PER_TICK = 512;
    private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private final UUID taskId = UUID.randomUUID();
    private final UUID sourceNodeId;
    /** Existing target node, or null for a new node. */
    private final UUID targetNodeId;
    private final BlockPos targetPos;
    private final RoadNode.Type newNodeType;
    private final int roadWidth;
    private final int clearanceHeight;
    private final int targetWidth;
    private final int targetClearance;
    private final double blocksPerSecond;
    private final boolean upgradeTarget;
    private final UUID buildingId;
    /** Blocks of the source building, never turned into road. */
    private final LongSet anchorBlocks;

    private Search search;
    private boolean computationComplete;
    private boolean completed;
    private boolean failed;
    /** Road block positions still to claim, in route order. */
    private final List<Long> pendingBlocks = new ArrayList<>();
    private int placedIndex;
    private double placementCredit;
    private RoadSegment segment;
    private UUID resolvedTargetId;

    private RoadGenerationTask(UUID sourceNodeId, UUID targetNodeId, BlockPos targetPos, RoadNode.Type newNodeType,
                               int roadWidth, int clearanceHeight, int targetWidth, int targetClearance,
                               double blocksPerSecond, boolean upgradeTarget, UUID buildingId, LongSet anchorBlocks) {
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.targetPos = targetPos.immutable();
        this.newNodeType = newNodeType;
        this.roadWidth = Math.max(1, roadWidth);
        this.clearanceHeight = Math.max(1, clearanceHeight);
        this.targetWidth = targetWidth;
        this.targetClearance = targetClearance;
        this.blocksPerSecond = blocksPerSecond;
        this.upgradeTarget = upgradeTarget;
        this.buildingId = buildingId;
        this.anchorBlocks = anchorBlocks == null ? new LongOpenHashSet() : anchorBlocks;
    }

    /** Road from the source node to an existing node; upgradeTarget widens that node to this road. */
    public static RoadGenerationTask connectExisting(UUID sourceNodeId, UUID targetNodeId, BlockPos targetPos,
                                                     int roadWidth, int clearanceHeight, int targetWidth,
                                                     int targetClearance, double blocksPerSecond, boolean upgradeTarget,
                                                     UUID buildingId, LongSet anchorBlocks) {
        return new RoadGenerationTask(sourceNodeId, targetNodeId, targetPos, RoadNode.Type.ROAD, roadWidth,
                clearanceHeight, targetWidth, targetClearance, blocksPerSecond, upgradeTarget, buildingId, anchorBlocks);
    }

    /** Road from the source node to a new node of the given type at (or near) the position. */
    public static RoadGenerationTask createNewNode(UUID sourceNodeId, BlockPos targetPos, RoadNode.Type type,
                                                   int roadWidth, int clearanceHeight, double blocksPerSecond,
                                                   UUID buildingId, LongSet anchorBlocks) {
        return new RoadGenerationTask(sourceNodeId, null, targetPos, type, roadWidth, clearanceHeight,
                roadWidth, clearanceHeight, blocksPerSecond, false, buildingId, anchorBlocks);
    }

    public UUID getTaskId() {
        return taskId;
    }

    /** True once the route search has ended, found or not. */
    public boolean isComputationComplete() {
        return computationComplete;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isFailed() {
        return failed;
    }

    /** Advances the task; true when it has finished (completed or failed). */
    public boolean tick(ServerLevel level, RoadNetworkManager manager) {
        if (completed || failed) {
            return true;
        }
        if (!computationComplete) {
            tickSearch(level, manager);
            return failed;
        }
        return tickPlacement(level, manager);
    }

    private void tickSearch(ServerLevel level, RoadNetworkManager manager) {
        RoadNode source = manager.getNodeForTask(sourceNodeId);
        RoadNode target = targetNodeId == null ? null : manager.getNodeForTask(targetNodeId);
        if (source == null || targetNodeId != null && target == null) {
            fail("endpoint_missing");
            return;
        }
        if (search == null) {
            search = new Search(source.getPos(), target != null ? target.getPos() : targetPos);
        }
        List<BlockPos> route = search.run(level, manager, SEARCH_STEPS_PER_TICK);
        if (route == null) {
            if (search.exhausted) {
                fail("no_route");
            }
            return;
        }
        computationComplete = true;
        search = null;
        finishRoute(level, manager, source, route);
    }

    /**
     * Registers the target node and the segment, and lists the road blocks to place.
     */
    private void finishRoute(ServerLevel level, RoadNetworkManager manager, RoadNode source, List<BlockPos> route) {
        if (targetNodeId != null) {
            resolvedTargetId = targetNodeId;
            if (upgradeTarget) {
                manager.upgradeNodeIfNeeded(targetNodeId, Math.max(roadWidth, targetWidth),
                        Math.max(clearanceHeight, targetClearance));
            }
        } else {
            BlockPos end = route.get(route.size() - 1);
            RoadNode created = manager.addNodeForTask(new RoadNode(UUID.randomUUID(), end, newNodeType,
                    roadWidth, clearanceHeight, newNodeType == RoadNode.Type.ANCHOR ? buildingId : null));
            resolvedTargetId = created.getNodeId();
        }
        if (resolvedTargetId.equals(source.getNodeId())) {
            completed = true;
            return;
        }
        segment = new RoadSegment(UUID.randomUUID(), source.getNodeId(), resolvedTargetId, new LongArrayList());
        manager.addSegment(segment);
        LongLinkedOpenHashSet blocks = new LongLinkedOpenHashSet();
        int half = roadWidth / 2;
        for (int i = 0; i < route.size(); i++) {
            BlockPos pos = route.get(i);
            BlockPos previous = route.get(Math.max(0, i - 1));
            BlockPos next = route.get(Math.min(route.size() - 1, i + 1));
            // Crosswise direction of the route at this step: along z when the route runs along x.
            boolean alongX = Math.abs(next.getX() - previous.getX()) >= Math.abs(next.getZ() - previous.getZ());
            for (int offset = -half; offset < roadWidth - half; offset++) {
                int x = pos.getX() + (alongX ? 0 : offset);
                int z = pos.getZ() + (alongX ? offset : 0);
                BlockPos ground = groundNear(level, manager, x, pos.getY(), z);
                if (ground != null && acceptsRoadBlock(level, manager, ground)) {
                    blocks.add(ground.asLong());
                }
            }
        }
        pendingBlocks.addAll(blocks);
        HywLogger.roadInfo(LOGGER, "Road | Route found | task={} source={} target={} length={} blocks={}",
                taskId, source.getPos(), route.get(route.size() - 1), route.size(), pendingBlocks.size());
    }

    private boolean tickPlacement(ServerLevel level, RoadNetworkManager manager) {
        // The segment goes with either end node; placing on would leak references.
        if (segment != null && (manager.getNodeForTask(segment.getNodeA()) == null
                || manager.getNodeForTask(segment.getNodeB()) == null)) {
            completed = true;
            return true;
        }
        double perTick = Double.isInfinite(blocksPerSecond) || blocksPerSecond <= 0.0D
                ? MAX_BLOCKS_PER_TICK : blocksPerSecond / 20.0D;
        placementCredit = Math.min(MAX_BLOCKS_PER_TICK, placementCredit + perTick);
        while (placedIndex < pendingBlocks.size() && placementCredit >= 1.0D) {
            long pos = pendingBlocks.get(placedIndex++);
            boolean claimed;
            if (manager.isRoadBlock(pos)) {
                manager.placeRoadBlock(level, pos, null);
                claimed = true;
            } else {
                BlockState road = manager.resolveRoadBlockState(level.getBlockState(BlockPos.of(pos)));
                claimed = road != null && manager.placeRoadBlock(level, pos, road);
                if (claimed) {
                    placementCredit -= 1.0D;
                }
            }
            if (claimed) {
                segment.getBlockPositions().add(pos);
                manager.setDirty();
            }
        }
        if (placedIndex >= pendingBlocks.size()) {
            completed = true;
            HywLogger.roadInfo(LOGGER, "Road | Task complete | task={} blocks={}", taskId,
                    segment == null ? 0 : segment.getBlockPositions().size());
            return true;
        }
        return false;
    }

    private void fail(String reason) {
        failed = true;
        computationComplete = true;
        search = null;
        HywLogger.roadInfo(LOGGER, "Road | Task failed | task={} source={} target={} reason={}",
                taskId, sourceNodeId, targetNodeId != null ? targetNodeId : targetPos, reason);
    }

    /**
     * The ground block of the column near the standing height y: the first of y-1, y, y-2 whose
     * block is solid support with free space above it.
     */
    private BlockPos groundNear(ServerLevel level, RoadNetworkManager manager, int x, int y, int z) {
        for (int dy : new int[] {-1, 0, -2}) {
            BlockPos ground = new BlockPos(x, y + dy, z);
            if (level.isLoaded(ground) && manager.isSolidSupport(level.getBlockState(ground))
                    && manager.isClearBlock(level.getBlockState(ground.above()))) {
                return ground;
            }
        }
        return null;
    }

    private boolean acceptsRoadBlock(ServerLevel level, RoadNetworkManager manager, BlockPos ground) {
        long key = ground.asLong();
        if (anchorBlocks.contains(key) || manager.isBlockedByBuilding(level, ground, null)) {
            return false;
        }
        return manager.isRoadBlock(key) || manager.isRoadReplaceable(level.getBlockState(ground));
    }

    /**
     * A standing position: loaded, dry solid ground below, the clearance free above, and outside
     * every building but the source's own.
     */
    private boolean walkable(ServerLevel level, RoadNetworkManager manager, BlockPos pos) {
        if (!level.isLoaded(pos) || !manager.isSolidSupport(level.getBlockState(pos.below()))) {
            return false;
        }
        for (int dy = 0; dy < clearanceHeight; dy++) {
            if (!manager.isClearBlock(level.getBlockState(pos.above(dy)))) {
                return false;
            }
        }
        return !anchorBlocks.contains(pos.below().asLong()) && !manager.isBlockedByBuilding(level, pos, buildingId);
    }

    private record Open(double estimate, long key) {}

    /** Incremental A* over standing positions. */
    private final class Search {
        private final BlockPos start;
        private final BlockPos goal;
        private final int minX;
        private final int maxX;
        private final int minZ;
        private final int maxZ;
        private final PriorityQueue<Open> open = new PriorityQueue<>((a, b) -> Double.compare(a.estimate(), b.estimate()));
        private final Long2DoubleOpenHashMap cost = new Long2DoubleOpenHashMap();
        private final Long2LongOpenHashMap parent = new Long2LongOpenHashMap();
        private final LongOpenHashSet closed = new LongOpenHashSet();
        private int steps;
        boolean exhausted;

        Search(BlockPos start, BlockPos goal) {
            this.start = start.immutable();
            this.goal = goal.immutable();
            this.minX = Math.min(start.getX(), goal.getX()) - SEARCH_MARGIN;
            this.maxX = Math.max(start.getX(), goal.getX()) + SEARCH_MARGIN;
            this.minZ = Math.min(start.getZ(), goal.getZ()) - SEARCH_MARGIN;
            this.maxZ = Math.max(start.getZ(), goal.getZ()) + SEARCH_MARGIN;
            cost.defaultReturnValue(Double.MAX_VALUE);
            cost.put(this.start.asLong(), 0.0D);
            open.add(new Open(heuristic(this.start), this.start.asLong()));
        }

        private double heuristic(BlockPos pos) {
            return Math.abs(pos.getX() - goal.getX()) + Math.abs(pos.getZ() - goal.getZ())
                    + 0.5D * Math.abs(pos.getY() - goal.getY());
        }

        private boolean reached(BlockPos pos) {
            int dx = Math.abs(pos.getX() - goal.getX());
            int dz = Math.abs(pos.getZ() - goal.getZ());
            int tolerance = targetNodeId != null ? 1 : NEW_NODE_TOLERANCE;
            return dx + dz <= tolerance && Math.abs(pos.getY() - goal.getY()) <= (targetNodeId != null ? 2 : 8);
        }

        /** Runs up to the step budget; the route (start to end) once found, else null. */
        List<BlockPos> run(ServerLevel level, RoadNetworkManager manager, int budget) {
            for (int n = 0; n < budget; n++) {
                Open entry = open.poll();
                if (entry == null || steps++ >= MAX_SEARCH_STEPS) {
                    exhausted = true;
                    return null;
                }
                long key = entry.key();
                if (!closed.add(key)) continue;
                BlockPos pos = BlockPos.of(key);
                if (reached(pos)) {
                    return route(key);
                }
                double base = cost.get(key);
                for (int[] direction : DIRECTIONS) {
                    int x = pos.getX() + direction[0];
                    int z = pos.getZ() + direction[1];
                    if (x < minX || x > maxX || z < minZ || z > maxZ) continue;
                    // The column's standing height: level first, then one up, then one down.
                    BlockPos next = null;
                    for (int dy : new int[] {0, 1, -1}) {
                        BlockPos candidate = new BlockPos(x, pos.getY() + dy, z);
                        if (walkable(level, manager, candidate)) {
                            next = candidate;
                            break;
                        }
                    }
                    if (next == null || closed.contains(next.asLong())) continue;
                    long nextKey = next.asLong();
                    // Existing road is cheaper to follow; slopes cost extra.
                    double step = (manager.isRoadBlock(next.below().asLong()) ? 0.5D : 1.0D)
                            + (next.getY() != pos.getY() ? 1.0D : 0.0D);
                    double total = base + step;
                    if (total < cost.get(nextKey)) {
                        cost.put(nextKey, total);
                        parent.put(nextKey, key);
                        open.add(new Open(total + heuristic(next), nextKey));
                    }
                }
            }
            return null;
        }

        private List<BlockPos> route(long end) {
            List<BlockPos> route = new ArrayList<>();
            long key = end;
            route.add(BlockPos.of(key));
            while (parent.containsKey(key)) {
                key = parent.get(key);
                route.add(0, BlockPos.of(key));
            }
            return route;
        }
    }
}
