/*
 * Keeps a persistent graph of road nodes and segments for one dimension, plus a reference-counted
 * record of every world block turned into road, so overlapping roads share blocks and terrain
 * returns only when the last user lets go. A finished building comes in through
 * handleBuildingCompletion, or through captureBuildingCompletion followed later by
 * applyBuildingCompletion. Either path clears nodes the building now covers, places an anchor node
 * above its entrance and queues RoadGenerationTask jobs to link that anchor to the network. Jobs
 * are grouped by connected component, and at most one job per component computes at a time; the
 * rest wait in a FIFO queue. tick drives the active jobs, which call back into addNodeForTask,
 * addSegment, placeRoadBlock and the other public helpers. A debug overlay can push node positions
 * to subscribed players whenever the node set changes.
 */
package minelio.hundred_years_war.main.road;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.generation.group.StructureGroupJournal;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.BuildingTask;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.TerrainRestoreUtil;

/**
 * 道路网络数据管理
 * 
 * 功能：
 * - 最近节点连接 + 任务排队
 * - 维护道路方块引用计数
 */
public class RoadNetworkManager extends SavedData {
    /**
     * Key under which DimensionDataStorage stores this data. checkpointGroupCompletion reuses it
     * to build the file path.
     */
    private static final String DATA_NAME = "hundred_years_war_road_network";
    private static final Logger LOGGER = LoggerFactory.getLogger(RoadNetworkManager.class);
    /**
     * Default road width when the template sets no road_width. resolveRoadWidth makes any even
     * width odd.
     */
    private static final int DEFAULT_ROAD_WIDTH = 3;
    private static final int DEFAULT_CLEARANCE_HEIGHT = 2;
    /**
     * Search radius in blocks for nearby nodes and road blocks. It is compared against horizontal
     * squared distance only, so height differences never exclude a candidate.
     */
    private static final int CONNECT_RADIUS = 64;
    /**
     * Offset from the anchor for each seed target. The effective distance is max(CONNECT_RADIUS /
     * 16, SEED_DISTANCE) = max(4, 12) = 12.
     */
    private static final int SEED_DISTANCE = 12;
    /**
     * Upper bound on seed targets per anchor. With four fixed offsets and a bound of four, all
     * four are always scheduled.
     */
    private static final int SEED_COUNT = 4;

    /**
     * Block tag hundred_years_war:road_replaceable. Only states in this tag can be turned into
     * road by resolveRoadBlockState.
     */
    private static final TagKey<Block> ROAD_REPLACEABLE_TAG =
        TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("hundred_years_war", "road_replaceable"));

    /**
     * All graph nodes by id. Segments hold node ids, and nodes hold the ids of their connected
     * segments, so both maps must be edited together through addSegment, removeSegment and
     * removeNode.
     */
    private final Map<UUID, RoadNode> nodes = new HashMap<>();
    private final Map<UUID, RoadSegment> segments = new HashMap<>();
    /**
     * Road block records keyed by packed BlockPos longs. Each record holds the replaced state, the
     * road state and a reference count, one for each placeRoadBlock call that claimed the
     * position.
     */
    private final Long2ObjectOpenHashMap<RoadBlockRecord> roadBlocks = new Long2ObjectOpenHashMap<>();

    /**
     * Position index over nodes, used to find a node at an exact block. It is rebuilt on load and
     * kept in step by addNode, removeNode and updateNodePosition; only one node id is held per
     * position.
     */
    private final Long2ObjectOpenHashMap<UUID> nodeByPos = new Long2ObjectOpenHashMap<>();

    /**
     * Tasks ticked each server tick. This covers the task currently computing for each network and
     * any tasks that finished computing but are still placing blocks.
     */
    private final Map<UUID, RoadGenerationTask> activeTasks = new HashMap<>();
    /**
     * Waiting tasks per network key, in FIFO order. An entry is dropped when startNextQueuedTask
     * finds it empty.
     */
    private final Map<UUID, ArrayDeque<RoadGenerationTask>> pendingTasksByNetwork = new HashMap<>();
    /**
     * Network key each active task was started under. releaseNetworkComputation uses it to free
     * the right network.
     */
    private final Map<UUID, UUID> taskNetworkKeys = new HashMap<>();
    /**
     * Network keys that have a task still computing. While a key is present, new tasks for that
     * network go to the pending queue.
     */
    private final Set<UUID> activeComputationNetworks = new HashSet<>();
    /**
     * Active tasks that already freed their network. This stops a task that stays active after
     * computing from releasing the network again on later ticks.
     */
    private final Set<UUID> computationReleasedTasks = new HashSet<>();

    /**
     * Player ids that receive debug node updates. The set is not saved, so it is empty after every
     * load.
     */
    private final Set<UUID> debugNodeViewers = new HashSet<>();
    /**
     * Last tick handled by tick(). It is saved so that calls for the same or an earlier tick are
     * ignored, even across a reload.
     */
    private long lastTickTime;
    /**
     * Set by markDebugNodesDirty and cleared after broadcastDebugNodes, so many node changes
     * within one tick send only one packet per viewer.
     */
    private boolean debugNodesDirty;

    /**
     * Returns this dimension's instance, loading it from saved NBT or creating an empty one. The
     * factory passes the no-arg constructor for new data, the tag constructor for loading, and no
     * data fixer type.
     */
    public static RoadNetworkManager get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        return storage.computeIfAbsent(
            new SavedData.Factory<>(
                RoadNetworkManager::new,
                RoadNetworkManager::new,
                null
            ),
            DATA_NAME
        );
    }

    public RoadNetworkManager() {
    }

    /**
     * Rebuilds nodes, segments and road block records from the saved lists, and rebuilds the
     * nodeByPos index as nodes load. Debug state and all task queues start empty, because tasks
     * are not saved.
     */
    public RoadNetworkManager(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag nodeList = tag.getList("nodes", Tag.TAG_COMPOUND);
        for (int i = 0; i < nodeList.size(); i++) {
            RoadNode node = RoadNode.load(nodeList.getCompound(i));
            nodes.put(node.getNodeId(), node);
            nodeByPos.put(node.getPos().asLong(), node.getNodeId());
        }

        ListTag segmentList = tag.getList("segments", Tag.TAG_COMPOUND);
        for (int i = 0; i < segmentList.size(); i++) {
            RoadSegment segment = RoadSegment.load(segmentList.getCompound(i));
            segments.put(segment.getSegmentId(), segment);
        }

        ListTag roadBlockList = tag.getList("roadBlocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < roadBlockList.size(); i++) {
            RoadBlockRecord record = RoadBlockRecord.load(roadBlockList.getCompound(i));
            roadBlocks.put(record.getPos(), record);
        }

        lastTickTime = tag.getLong("lastTickTime");
    }

    /**
     * Writes nodes, segments and road block records as three compound lists, plus lastTickTime. It
     * is synchronized so it does not run at the same time as the file-based save or checkpoint.
     */
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag nodeList = new ListTag();
        for (RoadNode node : nodes.values()) {
            nodeList.add(node.save());
        }
        tag.put("nodes", nodeList);

        ListTag segmentList = new ListTag();
        for (RoadSegment segment : segments.values()) {
            segmentList.add(segment.save());
        }
        tag.put("segments", segmentList);

        ListTag roadBlockList = new ListTag();
        for (RoadBlockRecord record : roadBlocks.values()) {
            roadBlockList.add(record.save());
        }
        tag.put("roadBlocks", roadBlockList);

        tag.putLong("lastTickTime", lastTickTime);
        return tag;
    }

    /**
     * The guard makes repeated calls within one tick a no-op. For example, after tick 100 runs,
     * another call with 100 returns at once.
     */
    public void tick(ServerLevel level, long currentTick) {
        if (currentTick <= lastTickTime) {
            return;
        }
        lastTickTime = currentTick;

        if (!activeTasks.isEmpty()) {
            List<UUID> completed = new ArrayList<>();
            // Iterates over a copy, because releaseNetworkComputation may add the next queued task
            // to activeTasks during this loop. A task started this way is first ticked on the
            // following tick.
            List<RoadGenerationTask> tasks = new ArrayList<>(activeTasks.values());
            for (RoadGenerationTask task : tasks) {
                boolean finished = task.tick(level, this);
                UUID taskId = task.getTaskId();
                // Frees the network as soon as the task reports its computation done, even if it
                // is still placing blocks. This lets the next queued task for that network begin
                // while the current one finishes.
                if (!computationReleasedTasks.contains(taskId) && task.isComputationComplete()) {
                    releaseNetworkComputation(taskId);
                }
                if (finished) {
                    completed.add(task.getTaskId());
                }
            }
            // Finished tasks are removed after the loop, together with their key and release
            // marker, so the tracking maps do not grow.
            for (UUID taskId : completed) {
                activeTasks.remove(taskId);
                taskNetworkKeys.remove(taskId);
                computationReleasedTasks.remove(taskId);
            }
        }

        // Sends debug positions at most once per tick, after all task work for this tick has
        // changed the nodes.
        if (debugNodesDirty) {
            broadcastDebugNodes(level);
            debugNodesDirty = false;
        }
    }

    /**
     * Writes the data to a file only when it is dirty. The tag is wrapped under a "data" key with
     * the current data version, the same layout as vanilla SavedData files, and written through
     * StructureGroupJournal.writeAtomic. It then clears the dirty flag.
     */
    public synchronized void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        NbtUtils.addCurrentDataVersion(root);
        StructureGroupJournal.writeAtomic(file.toPath(), root);
        setDirty(false);
    }

    /**
     * Forces an immediate save to the dimension's data/<DATA_NAME>.dat file, the same file
     * DimensionDataStorage uses for this data, without waiting for the normal world save.
     */
    public synchronized void checkpointGroupCompletion(ServerLevel level) {
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        Path folder = DimensionType.getStorageFolder(level.dimension(), root);
        save(folder.resolve("data/" + DATA_NAME + ".dat").toFile(), level.registryAccess());
    }

    /**
     * Runs road generation right away for a building task that completed successfully and asks for
     * roads. It returns silently if the task failed, is incomplete, opted out, or its building is
     * no longer registered.
     */
    public void handleBuildingCompleted(ServerLevel level, BuildingTask task) {
        if (level == null || task == null || task.isFailed() || !task.isCompleted() || !task.shouldGenerateRoads()) {
            return;
        }
        if (task.getRegisteredBuildingId() == null) {
            return;
        }

        PlacedBuilding building = PlacedBuildingRegistry.get(level).getBuilding(task.getRegisteredBuildingId());
        if (building == null) {
            return;
        }

        applyBuildingCompletion(level, building,
            resolveRoadWidth(task.getTemplate()),
            resolveClearanceHeight(task.getTemplate()),
            resolveBlocksPerSecond(task),
            task.getNonAirPlacementPositions());
    }

    /**
     * Captures the inputs needed to run the completion later as a tag with the keys Building,
     * Width, Height, BlocksPerSecond and Occupied. It returns null when the task is not eligible
     * or the resolved width or height is not positive.
     */
    public CompoundTag captureBuildingCompletion(BuildingTask task) {
        if (task == null || task.isFailed() || !task.isCompleted() || !task.shouldGenerateRoads()) {
            return null;
        }
        if (task.getRegisteredBuildingId() == null) {
            return null;
        }
        int width = resolveRoadWidth(task.getTemplate());
        int height = resolveClearanceHeight(task.getTemplate());
        if (width <= 0 || height <= 0) {
            return null;
        }

        CompoundTag input = new CompoundTag();
        input.putUUID("Building", task.getRegisteredBuildingId());
        input.putInt("Width", width);
        input.putInt("Height", height);
        input.putDouble("BlocksPerSecond", resolveBlocksPerSecond(task));
        input.putLongArray("Occupied", task.getNonAirPlacementPositions().toLongArray());
        return input;
    }

    /**
     * Replays a tag produced by captureBuildingCompletion. It returns false when the tag has no
     * building id or the building has left the registry, and true once generation has been
     * scheduled.
     */
    public boolean applyBuildingCompletion(ServerLevel level, CompoundTag input) {
        if (level == null || input == null || !input.hasUUID("Building")) {
            return false;
        }
        UUID buildingId = input.getUUID("Building");
        PlacedBuilding building = PlacedBuildingRegistry.get(level).getBuilding(buildingId);
        if (building == null) {
            return false;
        }
        applyBuildingCompletion(level, building,
            input.getInt("Width"),
            input.getInt("Height"),
            input.getDouble("BlocksPerSecond"),
            new LongOpenHashSet(input.getLongArray("Occupied")));
        return true;
    }

    /**
     * Builds the road links for a finished building in this order: skip if an anchor already
     * exists, clear overlapping nodes, create the anchor, reconnect neighbours cut off by the
     * removal, then connect the anchor. The early anchor check makes repeated calls for the same
     * building harmless.
     */
    private void applyBuildingCompletion(ServerLevel level, PlacedBuilding building,
                                         int roadWidth, int clearanceHeight,
                                         double blocksPerSecond, LongSet occupiedPositions) {
        UUID buildingId = building.getBuildingId();
        RoadNode existingAnchor = findAnchorNodeForBuilding(buildingId);
        if (existingAnchor != null) {
            HywLogger.roadInfo(LOGGER, "Road | Skip roads (anchor already exists) | buildingId={}", buildingId);
            return;
        }

        if (roadWidth <= 0 || clearanceHeight <= 0) {
            LOGGER.warn("Road | Skip roads (invalid attributes) | buildingId={} roadWidth={} clearanceHeight={}",
                buildingId, roadWidth, clearanceHeight);
            return;
        }

        // Overlap is removed before the anchor exists. Removed nodes also drop their segments and
        // release their road blocks, which can restore terrain under the new building's footprint.
        RemovalImpact removalImpact = removeNodesOverlappingBuilding(level, occupiedPositions, buildingId);
        if (removalImpact.removedCount > 0) {
            HywLogger.roadInfo(LOGGER, "Road | Removed {} overlapping nodes | buildingId={}",
                removalImpact.removedCount, buildingId);
        }
        BlockPos entrancePos = building.getEntrancePos();
        if (entrancePos == null) {
            HywLogger.roadInfo(LOGGER, "Road | Skip anchor (no entrance) | buildingId={}", buildingId);
            if (!removalImpact.affectedNodes.isEmpty()) {
                scheduleReconnectTasks(level, removalImpact.affectedNodes, blocksPerSecond, buildingId, occupiedPositions);
            }
            return;
        }
        // The anchor sits one block above the entrance. If a node already sits there, it is reused.
        BlockPos anchorPos = entrancePos.above();
        RoadNode anchor = getOrCreateAnchorNode(buildingId, anchorPos, roadWidth, clearanceHeight);

        HywLogger.roadInfo(LOGGER, "Road | Anchor ready | buildingId={} pos={} width={} clearance={} blocksPerSecond={}",
            buildingId, anchor.getPos(), roadWidth, clearanceHeight, String.format("%.2f", blocksPerSecond));

        if (!removalImpact.affectedNodes.isEmpty()) {
            // Reconnect tasks are queued before the anchor's own connection. When the same network
            // is involved, they compute first.
            scheduleReconnectTasks(level, removalImpact.affectedNodes, blocksPerSecond, buildingId, occupiedPositions);
        }

        // Only ROAD-type nodes are candidates. Anchors of other buildings are never chosen
        // directly as targets.
        List<RoadNode> nearbyRoadNodes = getNearbyNodes(anchor.getPos(), CONNECT_RADIUS, RoadNode.Type.ROAD);
        if (nearbyRoadNodes.isEmpty()) {
            BlockPos roadBlockPos = findNearestRoadBlock(level, anchor.getPos(), CONNECT_RADIUS);
            if (roadBlockPos != null) {
                HywLogger.roadInfo(LOGGER, "Road | Connect to nearest road block | buildingId={} anchor={} target={}",
                    buildingId, anchor.getPos(), roadBlockPos);
                scheduleConnection(level, anchor, roadBlockPos, roadWidth, clearanceHeight, blocksPerSecond, buildingId, occupiedPositions);
                return;
            }
            // An anchor that seeds new roads becomes a network root. The retain flag keeps it as a
            // road node when its building is removed, so the seeded roads stay linked.
            anchor.setRetainOnBuildingRemoval(true);
            setDirty();
            HywLogger.roadInfo(LOGGER, "Road | No nearby nodes or road blocks, seeding connections | buildingId={} anchor={}",
                buildingId, anchor.getPos());
            scheduleSeedConnections(level, anchor, roadWidth, clearanceHeight, blocksPerSecond, buildingId, occupiedPositions);
            return;
        }

        RoadNode target = chooseBestTarget(anchor.getPos(), nearbyRoadNodes);
        if (target == null) {
            HywLogger.roadInfo(LOGGER, "Road | No target selected, seeding connections | buildingId={} anchor={}",
                buildingId, anchor.getPos());
            scheduleSeedConnections(level, anchor, roadWidth, clearanceHeight, blocksPerSecond, buildingId, occupiedPositions);
            return;
        }

        // A wider anchor asks the task to upgrade the target. For example, a width of 5 into a
        // node of width 3 gives upgradeTarget true.
        boolean upgradeTarget = roadWidth > target.getRoadWidth();
        HywLogger.roadInfo(LOGGER, "Road | Connect to road node | buildingId={} anchor={} target={} upgradeTarget={}",
            buildingId, anchor.getPos(), target.getPos(), upgradeTarget);
        scheduleConnection(level, anchor, target, roadWidth, clearanceHeight, blocksPerSecond, upgradeTarget, buildingId, occupiedPositions);
    }

    /**
     * Handles building removal. An anchor that was marked for retention, or that has more than one
     * segment and so acts as a junction, is turned into a plain ROAD node with no building. Any
     * other anchor is removed along with its segments, which releases their road blocks.
     */
    public void removeAnchorNodesForBuilding(ServerLevel level, UUID buildingId) {
        if (level == null || buildingId == null) {
            return;
        }

        List<RoadNode> toRemove = new ArrayList<>();
        for (RoadNode node : nodes.values()) {
            if (node.getType() != RoadNode.Type.ANCHOR) {
                continue;
            }
            if (!buildingId.equals(node.getBuildingId())) {
                continue;
            }
            toRemove.add(node);
        }

        for (RoadNode node : toRemove) {
            if (node.isRetainOnBuildingRemoval() || node.getConnectedSegments().size() > 1) {
                node.setRetainOnBuildingRemoval(false);
                node.setType(RoadNode.Type.ROAD);
                node.setBuildingId(null);
                setDirty();
            } else {
                removeNode(level, node.getNodeId());
            }
        }
    }

    /**
     * Schedules one new-node connection from the anchor toward each of four points 12 blocks away
     * along +X, -X, +Z and -Z at the anchor's height. For example, an anchor at (100, 64, 200)
     * targets (112, 64, 200), (88, 64, 200), (100, 64, 212) and (100, 64, 188).
     */
    private void scheduleSeedConnections(ServerLevel level, RoadNode anchor,
                                         int roadWidth, int clearanceHeight,
                                         double blocksPerSecond, UUID buildingId, LongSet anchorBlocks) {
        if (anchor == null || level == null) {
            return;
        }
        final int distance = Math.max(CONNECT_RADIUS / 16, SEED_DISTANCE);
        BlockPos base = anchor.getPos();
        BlockPos[] offsets = new BlockPos[] {
            new BlockPos(distance, 0, 0),
            new BlockPos(-distance, 0, 0),
            new BlockPos(0, 0, distance),
            new BlockPos(0, 0, -distance)
        };

        int created = 0;
        for (BlockPos offset : offsets) {
            if (created >= SEED_COUNT) {
                break;
            }
            BlockPos targetPos = base.offset(offset);
            scheduleConnection(level, anchor, targetPos, roadWidth, clearanceHeight, blocksPerSecond, buildingId, anchorBlocks);
            created++;
        }
        HywLogger.roadInfo(LOGGER, "Road | Seed connections scheduled | buildingId={} anchor={} count={} distance={}",
            buildingId, base, created, distance);
    }

    /**
     * Queues a task that links the source to an existing node. The clearance used is the larger of
     * the two, for example max(2, 4) = 4. The target's own width and clearance are passed so the
     * task can upgrade it when upgradeTarget is set.
     */
    private void scheduleConnection(ServerLevel level, RoadNode source, RoadNode target,
                                    int roadWidth, int clearanceHeight,
                                    double blocksPerSecond, boolean upgradeTarget, UUID buildingId, LongSet anchorBlocks) {
        if (target == null) {
            return;
        }

        int pathClearance = Math.max(clearanceHeight, target.getClearanceHeight());
        HywLogger.roadInfo(LOGGER, "Road | Schedule connection | source={} target={} roadWidth={} clearance={} upgradeTarget={}",
            source.getPos(), target.getPos(), roadWidth, pathClearance, upgradeTarget);
        RoadGenerationTask task = RoadGenerationTask.connectExisting(
            source.getNodeId(),
            target.getNodeId(),
            target.getPos(),
            roadWidth,
            pathClearance,
            target.getRoadWidth(),
            target.getClearanceHeight(),
            blocksPerSecond,
            upgradeTarget,
            buildingId,
            anchorBlocks
        );
        // The task is queued under the source's network, so it waits behind any task still
        // computing on the same connected component.
        enqueueTask(task, source.getNodeId());
    }

    /**
     * Queues a task that builds a road from the source to a position and creates a ROAD node
     * there. This is used for road block targets and seed points.
     */
    private void scheduleConnection(ServerLevel level, RoadNode source, BlockPos targetPos,
                                    int roadWidth, int clearanceHeight,
                                    double blocksPerSecond, UUID buildingId, LongSet anchorBlocks) {
        HywLogger.roadInfo(LOGGER, "Road | Schedule new node connection | source={} targetPos={} roadWidth={} clearance={}",
            source.getPos(), targetPos, roadWidth, clearanceHeight);
        RoadGenerationTask task = RoadGenerationTask.createNewNode(
            source.getNodeId(),
            targetPos,
            RoadNode.Type.ROAD,
            roadWidth,
            clearanceHeight,
            blocksPerSecond,
            buildingId,
            anchorBlocks
        );
        enqueueTask(task, source.getNodeId());
    }

    /**
     * Starts the task at once if its network has nothing computing; otherwise it joins the
     * network's FIFO queue. A null network key happens only for a null source id. Such a task
     * starts immediately, without claiming any network, and is keyed under that null id.
     */
    private void enqueueTask(RoadGenerationTask task, UUID sourceNodeId) {
        if (task == null) {
            return;
        }
        UUID networkKey = resolveNetworkKey(sourceNodeId);
        if (networkKey == null) {
            activeTasks.put(task.getTaskId(), task);
            taskNetworkKeys.put(task.getTaskId(), sourceNodeId);
            return;
        }

        // The queue is created even when the task starts at once. This leaves an entry that
        // startNextQueuedTask later removes if it is still empty.
        ArrayDeque<RoadGenerationTask> queue = pendingTasksByNetwork.computeIfAbsent(networkKey, key -> new ArrayDeque<>());
        if (!activeComputationNetworks.contains(networkKey)) {
            activeComputationNetworks.add(networkKey);
            activeTasks.put(task.getTaskId(), task);
            taskNetworkKeys.put(task.getTaskId(), networkKey);
        } else {
            queue.add(task);
        }
    }

    /**
     * Called once per task when its computation ends. It frees the network and promotes the next
     * queued task for it. The releasedTasks marker prevents this from running twice for the same
     * task.
     */
    private void releaseNetworkComputation(UUID taskId) {
        UUID networkKey = taskNetworkKeys.get(taskId);
        if (networkKey == null) {
            return;
        }
        computationReleasedTasks.add(taskId);
        activeComputationNetworks.remove(networkKey);
        startNextQueuedTask(networkKey);
    }

    /**
     * Pops the oldest waiting task for the network, marks the network busy again and makes the
     * task active. If the queue is missing or empty, the map entry is dropped and the network
     * stays free.
     */
    private void startNextQueuedTask(UUID networkKey) {
        ArrayDeque<RoadGenerationTask> queue = pendingTasksByNetwork.get(networkKey);
        if (queue == null || queue.isEmpty()) {
            pendingTasksByNetwork.remove(networkKey);
            return;
        }
        RoadGenerationTask next = queue.poll();
        if (next == null) {
            return;
        }
        activeComputationNetworks.add(networkKey);
        activeTasks.put(next.getTaskId(), next);
        taskNetworkKeys.put(next.getTaskId(), networkKey);
    }

    /**
     * 以连通分量内最小的节点 UUID 作为网络键。
     */
    private UUID resolveNetworkKey(UUID startNodeId) {
        // Does a breadth-first walk over segments from the start node and returns the smallest
        // UUID seen, so every node in one component maps to the same key. An unknown start node is
        // its own key. Links are read when the task is queued, so two components later joined by a
        // road can still have tasks queued under different keys.
        if (startNodeId == null) {
            return null;
        }
        RoadNode start = getNode(startNodeId);
        if (start == null) {
            return startNodeId;
        }
        UUID minId = startNodeId;
        ArrayDeque<UUID> queue = new ArrayDeque<>();
        Set<UUID> visited = new HashSet<>();
        queue.add(startNodeId);
        visited.add(startNodeId);
        while (!queue.isEmpty()) {
            UUID nodeId = queue.poll();
            if (nodeId.compareTo(minId) < 0) {
                minId = nodeId;
            }
            RoadNode node = getNode(nodeId);
            if (node == null) {
                continue;
            }
            for (UUID segmentId : node.getConnectedSegments()) {
                RoadSegment segment = segments.get(segmentId);
                if (segment == null) {
                    continue;
                }
                UUID otherId = segment.getNodeA().equals(nodeId) ? segment.getNodeB() : segment.getNodeA();
                if (otherId != null && visited.add(otherId)) {
                    queue.add(otherId);
                }
            }
        }
        return minId;
    }

    /**
     * Picks the candidate with the smallest Manhattan distance, counting X, Y and Z, skipping
     * nulls and excluded ids. On a tie the first candidate found wins, and the order follows
     * HashMap iteration.
     */
    private RoadNode chooseBestTarget(BlockPos anchorPos, List<RoadNode> candidates) {
        return chooseBestTarget(anchorPos, candidates, Collections.emptySet());
    }

    private RoadNode chooseBestTarget(BlockPos anchorPos, List<RoadNode> candidates, Set<UUID> excludedNodes) {
        if (anchorPos == null || candidates == null || candidates.isEmpty()) {
            return null;
        }
        RoadNode best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (RoadNode node : candidates) {
            if (node == null) {
                continue;
            }
            if (excludedNodes != null && excludedNodes.contains(node.getNodeId())) {
                continue;
            }
            int distance = anchorPos.distManhattan(node.getPos());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = node;
            }
        }
        return best;
    }

    /**
     * Reads road_width from the template's custom attributes, or uses the default, and makes it
     * odd so the road has a centre block. For example, 4 becomes 5 and 3 stays 3. Zero or less
     * becomes 0, which callers treat as "no roads".
     */
    private int resolveRoadWidth(HywStructureTemplate template) {
        int width = DEFAULT_ROAD_WIDTH;
        if (template != null) {
            width = TemplateAttributes.getIntOrDefault(template.getCustomAttributes(), "road_width", DEFAULT_ROAD_WIDTH);
        }
        if (width <= 0) {
            return 0;
        }
        if ((width & 1) == 0) {
            width = width + 1;
        }
        return width;
    }

    /**
     * Reads road_clearance_height or uses the default, clamped to at least 1.
     */
    private int resolveClearanceHeight(HywStructureTemplate template) {
        int height = DEFAULT_CLEARANCE_HEIGHT;
        if (template != null) {
            height = TemplateAttributes.getIntOrDefault(
                template.getCustomAttributes(),
                "road_clearance_height",
                DEFAULT_CLEARANCE_HEIGHT
            );
        }
        return Math.max(1, height);
    }

    /**
     * Derives the road build speed from the building's own pace, assuming 20 ticks per second. For
     * example, 400 blocks over 200 ticks is 10 s, or 40 blocks/s, while 5 blocks over 200 ticks
     * gives 0.5, raised to the floor of 1.0. A zero or negative build time gives infinity.
     */
    private double resolveBlocksPerSecond(BuildingTask task) {
        if (task == null) {
            return 1.0;
        }
        int totalBlocks = task.getTotalPlacementCount();
        long totalTimeTicks = task.getTotalBuildTimeTicks();
        if (totalTimeTicks <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        double seconds = totalTimeTicks / 20.0;
        if (seconds <= 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.max(1.0, totalBlocks / seconds);
    }

    /**
     * Reuses any node at the exact position by promoting it to ANCHOR for this building. Width and
     * clearance only ever grow. Otherwise it creates a fresh anchor with a random id.
     */
    private RoadNode getOrCreateAnchorNode(UUID buildingId, BlockPos pos, int roadWidth, int clearanceHeight) {
        RoadNode existing = getNodeAt(pos);
        if (existing != null) {
            existing.setType(RoadNode.Type.ANCHOR);
            existing.setBuildingId(buildingId);
            existing.setRoadWidth(Math.max(existing.getRoadWidth(), roadWidth));
            existing.setClearanceHeight(Math.max(existing.getClearanceHeight(), clearanceHeight));
            setDirty();
            return existing;
        }

        RoadNode node = new RoadNode(UUID.randomUUID(), pos, RoadNode.Type.ANCHOR, roadWidth, clearanceHeight, buildingId);
        addNode(node);
        return node;
    }

    /**
     * Linear scan over all nodes. The first ANCHOR bound to the building is returned.
     */
    private RoadNode findAnchorNodeForBuilding(UUID buildingId) {
        if (buildingId == null) {
            return null;
        }
        for (RoadNode node : nodes.values()) {
            if (node.getType() == RoadNode.Type.ANCHOR && buildingId.equals(node.getBuildingId())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Filters nodes by type (null matches any type) and by horizontal squared distance, ignoring
     * Y. For example, with radius 64, dx=40 and dz=50 gives 1600+2500=4100, which is more than
     * 4096, so the node is excluded.
     */
    private List<RoadNode> getNearbyNodes(BlockPos center, int radius, RoadNode.Type type) {
        List<RoadNode> result = new ArrayList<>();
        if (center == null) {
            return result;
        }
        int radiusSq = radius * radius;
        for (RoadNode node : nodes.values()) {
            if (type != null && node.getType() != type) {
                continue;
            }
            BlockPos pos = node.getPos();
            int dx = pos.getX() - center.getX();
            int dz = pos.getZ() - center.getZ();
            if (dx * dx + dz * dz <= radiusSq) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * Scans every road block record for the closest one within the horizontal radius. Positions
     * inside any placed building's bounds are skipped, because no building is passed as allowed.
     */
    private BlockPos findNearestRoadBlock(ServerLevel level, BlockPos center, int radius) {
        if (center == null || roadBlocks.isEmpty()) {
            return null;
        }
        int radiusSq = radius * radius;
        BlockPos bestPos = null;
        int bestDistance = Integer.MAX_VALUE;
        for (RoadBlockRecord record : roadBlocks.values()) {
            BlockPos pos = BlockPos.of(record.getPos());
            int dx = pos.getX() - center.getX();
            int dz = pos.getZ() - center.getZ();
            int distSq = dx * dx + dz * dz;
            // The distance check comes before the building lookup, so the registry is only queried
            // for positions that would become the new best.
            if (distSq <= radiusSq && distSq < bestDistance) {
                if (level != null && isBlockedByBuilding(level, pos, null)) {
                    continue;
                }
                bestDistance = distSq;
                bestPos = pos;
            }
        }
        return bestPos;
    }

    /**
     * Collects nodes whose exact position is one of the building's occupied blocks. The building's
     * own anchors are excluded. It also records, for each surviving neighbour linked to a removed
     * node, the shortest Manhattan distance to any removed node.
     */
    private RemovalImpact removeNodesOverlappingBuilding(ServerLevel level, LongSet occupiedPositions, UUID buildingId) {
        if (occupiedPositions == null || occupiedPositions.isEmpty()) {
            return new RemovalImpact(0, List.of());
        }
        List<RoadNode> toRemove = new ArrayList<>();
        for (RoadNode node : nodes.values()) {
            if (buildingId != null && buildingId.equals(node.getBuildingId())
                && node.getType() == RoadNode.Type.ANCHOR) {
                continue;
            }
            if (!occupiedPositions.contains(node.getPos().asLong())) {
                continue;
            }
            toRemove.add(node);
        }
        if (toRemove.isEmpty()) {
            return new RemovalImpact(0, List.of());
        }

        Set<UUID> removeIds = new HashSet<>();
        for (RoadNode node : toRemove) {
            removeIds.add(node.getNodeId());
        }

        Map<UUID, AffectedNode> affected = new HashMap<>();
        for (RoadNode node : toRemove) {
            BlockPos removedPos = node.getPos();
            for (UUID segmentId : node.getConnectedSegments()) {
                RoadSegment segment = segments.get(segmentId);
                if (segment == null) {
                    continue;
                }
                UUID otherId = segment.getNodeA().equals(node.getNodeId()) ? segment.getNodeB() : segment.getNodeA();
                // Neighbours that are also being removed are skipped, so only nodes that survive
                // are reported for reconnection.
                if (otherId == null || removeIds.contains(otherId)) {
                    continue;
                }
                RoadNode other = getNode(otherId);
                if (other == null) {
                    continue;
                }
                int distance = removedPos.distManhattan(other.getPos());
                AffectedNode existing = affected.get(otherId);
                if (existing == null || distance < existing.distance) {
                    affected.put(otherId, new AffectedNode(other, distance));
                }
            }
        }

        // Removal happens only after every neighbour has been recorded, because removeNode deletes
        // the segments the scan walks over.
        for (RoadNode node : toRemove) {
            removeNode(level, node.getNodeId());
        }
        return new RemovalImpact(toRemove.size(), new ArrayList<>(affected.values()));
    }

    /**
     * Sorts the affected list in place by distance, so neighbours closest to the removed nodes are
     * queued first and compute first within a shared network.
     */
    private void scheduleReconnectTasks(ServerLevel level, List<AffectedNode> affectedNodes,
                                        double blocksPerSecond, UUID buildingId, LongSet anchorBlocks) {
        if (affectedNodes == null || affectedNodes.isEmpty()) {
            return;
        }
        affectedNodes.sort(Comparator.comparingInt(affectedNode -> affectedNode.distance));
        for (AffectedNode affected : affectedNodes) {
            RoadNode node = affected.node;
            if (node == null) {
                continue;
            }
            scheduleReconnect(level, node, blocksPerSecond, buildingId, anchorBlocks);
        }
    }

    /**
     * Reconnects a node cut off by removal using the same fallbacks as a new anchor: the nearest
     * ROAD node, then the nearest road block, then four seed roads. The node's own width and
     * clearance are used.
     */
    private void scheduleReconnect(ServerLevel level, RoadNode source, double blocksPerSecond, UUID buildingId, LongSet anchorBlocks) {
        if (source == null) {
            return;
        }
        List<RoadNode> nearbyRoadNodes = getNearbyNodes(source.getPos(), CONNECT_RADIUS, RoadNode.Type.ROAD);
        // The node itself and its current neighbours are excluded, so it is never linked to itself
        // or given a duplicate link.
        Set<UUID> connected = collectConnectedNodes(source);
        RoadNode target = chooseBestTarget(source.getPos(), nearbyRoadNodes, connected);
        if (target != null) {
            boolean upgradeTarget = source.getRoadWidth() > target.getRoadWidth();
            scheduleConnection(level, source, target, source.getRoadWidth(), source.getClearanceHeight(),
                blocksPerSecond, upgradeTarget, buildingId, anchorBlocks);
            return;
        }

        BlockPos roadBlockPos = findNearestRoadBlock(level, source.getPos(), CONNECT_RADIUS);
        if (roadBlockPos != null) {
            scheduleConnection(level, source, roadBlockPos, source.getRoadWidth(), source.getClearanceHeight(),
                blocksPerSecond, buildingId, anchorBlocks);
            return;
        }

        scheduleSeedConnections(level, source, source.getRoadWidth(), source.getClearanceHeight(),
            blocksPerSecond, buildingId, anchorBlocks);
    }

    /**
     * Returns the ids of the node and every node one segment away. Segments missing from the map
     * are skipped.
     */
    private Set<UUID> collectConnectedNodes(RoadNode node) {
        Set<UUID> connected = new HashSet<>();
        if (node == null) {
            return connected;
        }
        for (UUID segmentId : node.getConnectedSegments()) {
            RoadSegment segment = segments.get(segmentId);
            if (segment == null) {
                continue;
            }
            UUID otherId = segment.getNodeA().equals(node.getNodeId()) ? segment.getNodeB() : segment.getNodeA();
            if (otherId != null) {
                connected.add(otherId);
            }
        }
        connected.add(node.getNodeId());
        return connected;
    }

    /**
     * Copies the node positions into a new list, so callers and packets never see later changes to
     * the node map.
     */
    public List<BlockPos> getNodePositionsSnapshot() {
        List<BlockPos> positions = new ArrayList<>(nodes.size());
        for (RoadNode node : nodes.values()) {
            positions.add(node.getPos());
        }
        return positions;
    }

    /**
     * Subscribes or unsubscribes a player and sends the current state at once. Later changes
     * arrive through tick.
     */
    public void setDebugNodesEnabled(ServerPlayer player, boolean enabled) {
        if (player == null) {
            return;
        }
        if (enabled) {
            debugNodeViewers.add(player.getUUID());
            ServerPacketHandler.sendRoadDebugNodes(player, true, getNodePositionsSnapshot());
        } else {
            debugNodeViewers.remove(player.getUUID());
            ServerPacketHandler.sendRoadDebugNodes(player, false, Collections.emptyList());
        }
    }

    public boolean isDebugNodesEnabled(ServerPlayer player) {
        return player != null && debugNodeViewers.contains(player.getUUID());
    }

    /**
     * Only flags a broadcast when someone is listening, so node changes cost nothing when no one
     * is viewing.
     */
    private void markDebugNodesDirty() {
        if (!debugNodeViewers.isEmpty()) {
            debugNodesDirty = true;
        }
    }

    /**
     * Sends one shared snapshot to every viewer. Players no longer online are dropped from the set
     * as it is walked.
     */
    private void broadcastDebugNodes(ServerLevel level) {
        if (level == null || debugNodeViewers.isEmpty()) {
            return;
        }
        List<BlockPos> positions = getNodePositionsSnapshot();
        Iterator<UUID> iterator = debugNodeViewers.iterator();
        while (iterator.hasNext()) {
            UUID playerId = iterator.next();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player == null) {
                iterator.remove();
                continue;
            }
            ServerPacketHandler.sendRoadDebugNodes(player, true, positions);
        }
    }

    /**
     * Adds to both the id map and the position index, and replaces any index entry already at that
     * position.
     */
    private void addNode(RoadNode node) {
        nodes.put(node.getNodeId(), node);
        nodeByPos.put(node.getPos().asLong(), node.getNodeId());
        markDebugNodesDirty();
        setDirty();
    }

    /**
     * Lets a generation task register the node it created, merging into any node already at that
     * position. Width and clearance take the larger value. The type becomes ANCHOR only if the
     * incoming node is an anchor, and the retain flag can be set but never cleared here. The
     * caller must use the returned node, which may not be the one passed in.
     */
    public RoadNode addNodeForTask(RoadNode node) {
        if (node == null) {
            return null;
        }
        RoadNode existing = getNodeAt(node.getPos());
        if (existing != null) {
            existing.setRoadWidth(Math.max(existing.getRoadWidth(), node.getRoadWidth()));
            existing.setClearanceHeight(Math.max(existing.getClearanceHeight(), node.getClearanceHeight()));
            if (node.getType() == RoadNode.Type.ANCHOR) {
                existing.setType(RoadNode.Type.ANCHOR);
                existing.setBuildingId(node.getBuildingId());
                if (node.isRetainOnBuildingRemoval()) {
                    existing.setRetainOnBuildingRemoval(true);
                }
            }
            setDirty();
            return existing;
        }
        addNode(node);
        return node;
    }

    /**
     * Looks up a node by exact block through the position index. It returns null if the index has
     * no entry or the id no longer resolves.
     */
    private RoadNode getNodeAt(BlockPos pos) {
        if (pos == null) {
            return null;
        }
        UUID nodeId = nodeByPos.get(pos.asLong());
        return nodeId != null ? nodes.get(nodeId) : null;
    }

    private RoadNode getNode(UUID nodeId) {
        return nodeId != null ? nodes.get(nodeId) : null;
    }

    /**
     * Lets generation tasks read nodes by id.
     */
    public RoadNode getNodeForTask(UUID nodeId) {
        return getNode(nodeId);
    }

    /**
     * Moves a node and re-keys it in the position index: the old key is removed before the node's
     * position changes, then the new key is added.
     */
    public void updateNodePosition(UUID nodeId, BlockPos newPos) {
        RoadNode node = getNode(nodeId);
        if (node == null || newPos == null) {
            return;
        }
        nodeByPos.remove(node.getPos().asLong());
        node.setPos(newPos);
        nodeByPos.put(newPos.asLong(), nodeId);
        markDebugNodesDirty();
        setDirty();
    }

    /**
     * Stores the segment and adds its id to each endpoint node that exists. An endpoint missing
     * from the map is skipped.
     */
    public void addSegment(RoadSegment segment) {
        segments.put(segment.getSegmentId(), segment);
        RoadNode nodeA = getNode(segment.getNodeA());
        RoadNode nodeB = getNode(segment.getNodeB());
        if (nodeA != null) {
            nodeA.addSegment(segment.getSegmentId());
        }
        if (nodeB != null) {
            nodeB.addSegment(segment.getSegmentId());
        }
        setDirty();
    }

    /**
     * Removes the node, then every connected segment. The segment list is copied first because
     * removeSegment removes ids from this same node's list while the loop runs.
     */
    public void removeNode(ServerLevel level, UUID nodeId) {
        RoadNode node = nodes.remove(nodeId);
        if (node == null) {
            return;
        }
        nodeByPos.remove(node.getPos().asLong());
        for (UUID segmentId : new ArrayList<>(node.getConnectedSegments())) {
            removeSegment(level, segmentId);
        }
        markDebugNodesDirty();
        setDirty();
    }

    /**
     * Unlinks the segment from both endpoints and releases one reference on each of its blocks.
     * With a null level, the block counts are left as they were.
     */
    public void removeSegment(ServerLevel level, UUID segmentId) {
        RoadSegment segment = segments.remove(segmentId);
        if (segment == null) {
            return;
        }

        RoadNode nodeA = getNode(segment.getNodeA());
        RoadNode nodeB = getNode(segment.getNodeB());
        if (nodeA != null) {
            nodeA.removeSegment(segmentId);
        }
        if (nodeB != null) {
            nodeB.removeSegment(segmentId);
        }

        if (level != null) {
            for (long pos : segment.getBlockPositions()) {
                releaseRoadBlock(level, pos);
            }
        }
        setDirty();
    }

    /**
     * Only raises width or clearance, never lowers them, and marks the data dirty only when
     * something changed.
     */
    public void upgradeNodeIfNeeded(UUID nodeId, int roadWidth, int clearanceHeight) {
        RoadNode node = getNode(nodeId);
        if (node == null) {
            return;
        }
        boolean changed = false;
        if (roadWidth > node.getRoadWidth()) {
            node.setRoadWidth(roadWidth);
            changed = true;
        }
        if (clearanceHeight > node.getClearanceHeight()) {
            node.setClearanceHeight(clearanceHeight);
            changed = true;
        }
        if (changed) {
            setDirty();
        }
    }

    /**
     * Looks only at buildings the registry lists for the chunk containing pos, and tests inclusive
     * min/max bounds. The building with allowedBuildingId is ignored, so a road may pass through
     * its own building's area.
     */
    public boolean isBlockedByBuilding(ServerLevel level, BlockPos pos, UUID allowedBuildingId) {
        if (level == null || pos == null) {
            return false;
        }
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        List<PlacedBuilding> buildings = registry.getBuildingsInChunk(new ChunkPos(pos));
        if (buildings.isEmpty()) {
            return false;
        }

        for (PlacedBuilding building : buildings) {
            if (allowedBuildingId != null && allowedBuildingId.equals(building.getBuildingId())) {
                continue;
            }
            if (pos.getX() >= building.getMinPos().getX() && pos.getX() <= building.getMaxPos().getX()
                && pos.getY() >= building.getMinPos().getY() && pos.getY() <= building.getMaxPos().getY()
                && pos.getZ() >= building.getMinPos().getZ() && pos.getZ() <= building.getMaxPos().getZ()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive bounding-box test against one building. It returns false if the building is no
     * longer registered.
     */
    public boolean isInsideBuilding(ServerLevel level, BlockPos pos, UUID buildingId) {
        if (level == null || pos == null || buildingId == null) {
            return false;
        }
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        PlacedBuilding building = registry.getBuilding(buildingId);
        if (building == null) {
            return false;
        }
        return pos.getX() >= building.getMinPos().getX() && pos.getX() <= building.getMaxPos().getX()
            && pos.getY() >= building.getMinPos().getY() && pos.getY() <= building.getMaxPos().getY()
            && pos.getZ() >= building.getMinPos().getZ() && pos.getZ() <= building.getMaxPos().getZ();
    }

    /**
     * Claims a road block. If a record already exists, its count goes up and the world is left
     * alone, even when roadState is null. Otherwise the current state is saved as the original and
     * the road state is placed without item drops. It returns true only when the world was
     * changed.
     */
    public boolean placeRoadBlock(ServerLevel level, long pos, BlockState roadState) {
        if (level == null) {
            return false;
        }
        RoadBlockRecord existing = roadBlocks.get(pos);
        if (existing != null) {
            existing.increment();
            setDirty();
            return false;
        }
        if (roadState == null) {
            return false;
        }

        BlockPos blockPos = BlockPos.of(pos);
        BlockState currentState = level.getBlockState(blockPos);
        CompoundTag originalTag = NbtUtils.writeBlockState(currentState);
        CompoundTag roadTag = NbtUtils.writeBlockState(roadState);
        roadBlocks.put(pos, new RoadBlockRecord(pos, originalTag, roadTag, 1));

        int flags = Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS;
        level.setBlock(blockPos, roadState, flags);
        setDirty();
        return true;
    }

    /**
     * Drops one reference. At zero the record is removed, and the block is restored only if it
     * still equals the recorded road state. A block that was changed since it was placed is left
     * as it is.
     */
    public void releaseRoadBlock(ServerLevel level, long pos) {
        RoadBlockRecord record = roadBlocks.get(pos);
        if (record == null) {
            return;
        }
        record.decrement();
        setDirty();
        if (record.getRefCount() > 0) {
            return;
        }

        roadBlocks.remove(pos);
        if (level != null) {
            HolderGetter<Block> holderGetter = level.holderLookup(Registries.BLOCK);
            BlockPos blockPos = BlockPos.of(pos);
            BlockState currentState = level.getBlockState(blockPos);
            BlockState roadState = NbtUtils.readBlockState(holderGetter, record.getRoadState());
            if (roadState == null || !currentState.equals(roadState)) {
                setDirty();
                return;
            }
            BlockState originalState = NbtUtils.readBlockState(holderGetter, record.getOriginalState());
            if (originalState != null) {
                // The restore state comes from TerrainRestoreUtil. If it gives null or air, the
                // exact original state is used, so releasing never digs a hole.
                BlockState restoreState = TerrainRestoreUtil.resolveRestoreState(originalState);
                if (restoreState == null || restoreState.isAir()) {
                    restoreState = originalState;
                }
                level.setBlock(blockPos, restoreState, Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS);
            }
        }
        setDirty();
    }

    /**
     * Returns null for states outside the replaceable tag. Grass, podzol, mycelium, dirt path and
     * anything tagged dirt or sand become dirt path; every other replaceable block becomes stone
     * bricks.
     */
    public BlockState resolveRoadBlockState(BlockState originalState) {
        if (originalState == null || !isRoadReplaceable(originalState)) {
            return null;
        }
        if (originalState.is(Blocks.GRASS_BLOCK) || originalState.is(Blocks.PODZOL) || originalState.is(Blocks.MYCELIUM)
            || originalState.is(Blocks.DIRT_PATH) || originalState.is(BlockTags.DIRT) || originalState.is(BlockTags.SAND)) {
            return Blocks.DIRT_PATH.defaultBlockState();
        }
        return Blocks.STONE_BRICKS.defaultBlockState();
    }

    public boolean isRoadReplaceable(BlockState state) {
        return state != null && state.is(ROAD_REPLACEABLE_TAG);
    }

    /**
     * True while any segment still holds a reference to the position.
     */
    public boolean isRoadBlock(long pos) {
        return roadBlocks.containsKey(pos);
    }

    /**
     * Null and air count as clear. Anything holding fluid, including waterlogged blocks, is not
     * clear. Other blocks are clear when they do not block motion, such as plants.
     */
    public boolean isClearBlock(BlockState state) {
        if (state == null || state.isAir()) {
            return true;
        }
        FluidState fluidState = state.getFluidState();
        if (!fluidState.isEmpty()) {
            return false;
        }
        return !state.blocksMotion();
    }

    /**
     * Gives the road surface below something to rest on. It must block motion and hold no fluid,
     * so air, null and waterlogged blocks are rejected.
     */
    public boolean isSolidSupport(BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }
        if (!state.getFluidState().isEmpty()) {
            return false;
        }
        return state.blocksMotion();
    }

    /**
     * A surviving neighbour of removed nodes, with its shortest Manhattan distance to any removed
     * node. This value sets the order in which it is reconnected.
     */
    private static final class AffectedNode {
        private final RoadNode node;
        private final int distance;

        private AffectedNode(RoadNode node, int distance) {
            this.node = node;
            this.distance = distance;
        }
    }

    /**
     * Result of overlap removal: how many nodes were removed and which neighbours need
     * reconnecting. A null list is stored as an empty one.
     */
    private static final class RemovalImpact {
        private final int removedCount;
        private final List<AffectedNode> affectedNodes;

        private RemovalImpact(int removedCount, List<AffectedNode> affectedNodes) {
            this.removedCount = removedCount;
            this.affectedNodes = affectedNodes != null ? affectedNodes : List.of();
        }
    }
}
