/*
 * Extends the game's walking path evaluator so that large mobs, ladder-climbing mobs and mobs held
 * to a formation get neighbor nodes and path types that fit their real bodies. prepare captures
 * the region and the mob, the door, float and fence abilities, a follow profile that can narrow
 * those abilities, the body sizes and the nearby shield obstacles. done undoes all of this, and
 * refreshTerrainCaches runs done and then prepare again while keeping the node map. getNeighbors
 * takes the base neighbors and adds ladder, trapdoor, platform and partial-block step-up nodes. It
 * then trims the buffer and runs the returnable-ground, shield, follow and mounted filters in that
 * order, compacting the buffer each time. Floor and node reads can be reported to a
 * PathTerrainDependencies observer, and each dropped candidate goes to reportSearchRejection with
 * a reason.
 */
package minelio.hundred_years_war.main.entity.navigation;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyGroundClearance;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseObstacleIndex;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.pathing.MarchFollowConstraint;
import minelio.hundred_years_war.main.entity.pathing.MarchTraversalProfile;
import minelio.hundred_years_war.main.entity.pathing.MountedGroundTraversal;
import minelio.hundred_years_war.main.entity.pathing.PathNodeSurfaceHelper;
import minelio.hundred_years_war.main.entity.pathing.PathSearchFootprint;
import minelio.hundred_years_war.main.entity.pathing.PathSearchRejection;
import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.entity.pathing.PathTerrainDependencies;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;
import minelio.hundred_years_war.main.entity.pathing.WaterloggedPathingHelper;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * Node objects come from nodesByPosition rather than from the base cache, so a type or cost malus
 * written by the ladder or step-up code stays on the same Node for the rest of the search.
 */
public class LadderAwareNodeEvaluator extends WalkNodeEvaluator {
    private static final Logger LOGGER = LoggerFactory.getLogger(LadderAwareNodeEvaluator.class);
    /**
     * Slack for floating-point floor heights. A rise up to a step limit plus this amount still
     * passes, and a step-up must rise by more than this amount to count as a climb.
     */
    private static final double STEP_HEIGHT_EPSILON = 1.0E-4;
    /**
     * Largest floor rise that a partial-block step-up node may add. A current floor of 64.0 allows
     * candidate floors above 64.0001 and up to 65.125.
     */
    private static final double COPYCAT_STEP_UP_LIMIT = 1.125;
    /**
     * Holds one Node per packed BlockPos. prepare and done clear it unless a terrain refresh is
     * running, so refreshTerrainCaches can reapply closed flags to the same objects.
     */
    private final Long2ObjectOpenHashMap<Node> nodesByPosition = new Long2ObjectOpenHashMap<>();
    /**
     * Climbability lookups, cleared on every prepare and done and also whenever
     * SableEntityRotationCompat reports a sub-level for the mob or the cell.
     */
    private final ClimbabilityCache climbability = new ClimbabilityCache();
    /**
     * Optional observer for terrain cells and connections that the search reads; null turns
     * recording off.
     */
    private PathTerrainDependencies terrainReads;
    /**
     * Set by prepare and nulled by done; refreshTerrainCaches needs both fields to rebuild the
     * evaluator state.
     */
    private PathNavigationRegion preparedRegion;
    private Mob preparedMob;
    /**
     * True only inside refreshTerrainCaches, where it tells prepare and done to keep
     * nodesByPosition and the ground origin.
     */
    private boolean refreshingTerrain;

    public void observeTerrainReads(PathTerrainDependencies dependencies) {
        terrainReads = dependencies;
        // Also gives the climbability cache a reader that forwards to dependencies.observe, or
        // null so that it stops reporting.
        climbability.observeReads(dependencies == null ? null : dependencies::observe);
    }

    private void observeTerrainRead(BlockPos position) {
        // Passes the larger of entityWidth and entityDepth as the footprint size, together with
        // entityHeight, so a non-square body is reported by its wider side.
        if (terrainReads != null) terrainReads.observeFootprint(position, Math.max(entityWidth, entityDepth),
                entityHeight);
    }
    /**
     * Rebuilds terrain-derived state in place by calling done and then prepare on the same region
     * and mob, keeping the node objects. Each node then gets its closed flag from preserveClosed
     * and a zero cost malus. It throws IllegalStateException unless prepare has run with no done
     * since.
     */
    public void refreshTerrainCaches(Predicate<Node> preserveClosed) {
        // Captured into locals first because done nulls both fields.
        var region = preparedRegion;
        var refreshedMob = preparedMob;
        if (region == null || refreshedMob == null) throw new IllegalStateException("Evaluator is not prepared");
        // The finally block makes sure later prepare and done calls clear nodes again, even if
        // prepare throws.
        refreshingTerrain = true;
        try {
            done();
            prepare(region, refreshedMob);
            // Only nodes created so far are touched; those the predicate rejects become open again
            // and can be expanded again.
            for (var node : nodesByPosition.values()) {
                node.closed = preserveClosed.test(node);
                node.costMalus = 0.0F;
            }
        } finally {
            refreshingTerrain = false;
        }
    }

    /**
     * Gives callers a start-style node for any cell, recording the read first so that dependency
     * tracking sees it.
     */
    public Node terrainNode(BlockPos position) {
        observeTerrainRead(position);
        return getStartNode(position);
    }

    @Override
    protected Node findAcceptedNode(int x, int y, int z, int verticalDelta, double prevFeetY,
                                    Direction direction, PathType nodeType) {
        // Every node the base walker considers is recorded as a terrain read before the base logic
        // inspects it.
        observeTerrainRead(new BlockPos(x, y, z));
        return super.findAcceptedNode(x, y, z, verticalDelta, prevFeetY, direction, nodeType);
    }
    /**
     * Shield obstacles near the mob that do not let it pass, taken as a snapshot in prepare and
     * emptied in done.
     */
    private List<PaviseBounds> paviseObstacles = List.of();
    /**
     * Passed to MarchFollowConstraint.blocksGateEdge; it keeps its value across prepare and done.
     */
    private boolean allowGateBreach;
    /**
     * Non-null only between prepare and done, for a mob that MarchFollowConstraint gives a
     * profile. The profile narrows the mob's abilities and widens its footprint.
     */
    private MarchTraversalProfile followProfile;

    /**
     * Abilities read in prepare before the follow profile narrows them, and restored in done.
     */
    private boolean nativeOpensDoors;
    private boolean nativePassesDoors;
    private boolean nativeFloats;
    private boolean nativeWalksFences;
    /**
     * Corridor cost per candidate cell, kept for one span from prepare to done.
     */
    private final Map<BlockPos, Float> followCorridorCosts = new HashMap<>();
    /**
     * Half-width and height of the body swept along each edge when testing shields and gates. Each
     * is the larger of the collision body's value and the profile's physical size.
     */
    private double pavisePathRadius, pavisePathHeight;
    /**
     * The first node filterPaviseNeighbors visits decides, once per search, whether the start sits
     * on the body's actual ground. A terrain refresh keeps this result.
     */
    private boolean groundOriginChecked;
    private BlockPos groundOriginNode;
    private Vec3 groundOriginPosition;
    /**
     * While a profile is active the base getters return narrowed values, so these getters return
     * what the mob could do on its own.
     */
    public boolean nativeCanOpenDoors() { return followProfile == null ? canOpenDoors() : nativeOpensDoors; }
    public boolean nativeCanPassDoors() { return followProfile == null ? canPassDoors() : nativePassesDoors; }
    public boolean nativeCanFloat() { return followProfile == null ? canFloat() : nativeFloats; }
    public boolean nativeCanWalkOverFences() { return followProfile == null ? canWalkOverFences() : nativeWalksFences; }

    /**
     * Collects collision boxes from all prepared obstacles. The set drops duplicates, and the
     * returned copy cannot be modified.
     */
    public Set<AABB> preparedPaviseGeometry() {
        var geometry = new HashSet<AABB>();
        for (var obstacle : paviseObstacles) geometry.addAll(obstacle.collisionBoxes());
        return Set.copyOf(geometry);
    }
    public void setAllowGateBreach(boolean allow) { allowGateBreach = allow; }

    @Override
    protected Node getNode(int x, int y, int z) {
        var key = BlockPos.asLong(x, y, z);
        Node node = nodesByPosition.get(key);
        if (node == null) {
            node = new Node(x, y, z);
            nodesByPosition.put(key, node);
        }
        return node;
    }

    public PathSearchFootprint searchFootprint() {
        // Width and depth are raised to at least 1 even if the size fields are zero.
        return PathSearchFootprint.anchored(Math.max(1, entityWidth), Math.max(1, entityDepth));
    }

    @Override
    public void prepare(PathNavigationRegion region, Mob mob) {
        // Native abilities are read from the current flags. If a profile from an earlier prepare
        // was not undone by done, they would capture the narrowed values instead.
        if (!refreshingTerrain) nodesByPosition.clear();
        climbability.clear();
        super.prepare(region, mob);
        preparedRegion = region;
        preparedMob = mob;
        if (!refreshingTerrain) {
            groundOriginChecked = false;
            groundOriginNode = null;
            groundOriginPosition = null;
        }

        nativeOpensDoors = canOpenDoors();
        nativePassesDoors = canPassDoors();
        nativeFloats = canFloat();
        nativeWalksFences = canWalkOverFences();
        followProfile = MarchFollowConstraint.profile(mob);
        followCorridorCosts.clear();
        if (followProfile != null) {
            // Each ability stays on only if both the mob and the profile allow it. A mob that
            // opens doors, under a profile that forbids doors, plans as if it cannot.
            setCanOpenDoors(nativeOpensDoors && followProfile.opensDoors());
            setCanPassDoors(nativePassesDoors && followProfile.passesDoors());
            setCanFloat(nativeFloats && followProfile.floats());
            setCanWalkOverFences(nativeWalksFences && followProfile.walksFences());
        }
        // A combat entity can name another entity whose size drives pathing; a null target falls
        // back to the mob.
        var sizeSource = mob instanceof BaseCombatEntity combat ? combat.getCollisionSizeTarget() : mob;
        if (sizeSource == null) sizeSource = mob;
        // Example: a body 1.4 wide and 2.2 high gives radius 0.7 and height 2.2. A profile
        // physical width of 2.0 raises the radius to 1.0.
        pavisePathRadius = sizeSource.getBbWidth() * 0.5;
        pavisePathHeight = sizeSource.getBbHeight();
        if (followProfile != null) {
            pavisePathRadius = Math.max(pavisePathRadius, followProfile.physicalWidth() * 0.5);
            pavisePathHeight = Math.max(pavisePathHeight, followProfile.physicalHeight());
        }
        // Searches a box around the mob, grown by the follow range plus 16 and never by less than
        // 32; a follow range of 48 grows it by 64. Obstacles that allow this mob through are
        // dropped.
        paviseObstacles = PaviseObstacleIndex.snapshot(mob.level(), mob.getBoundingBox().inflate(Math.max(32.0,
                mob.getAttributeValue(Attributes.FOLLOW_RANGE) + 16.0))).stream()
                .filter(obstacle -> !obstacle.allowsPassage(mob)).toList();
        if (mob instanceof BaseCombatEntity combatEntity) {
            var collisionSize = combatEntity.getCollisionSizeTarget();
            if (collisionSize != null && collisionSize != mob) {
                // Cell counts are floor(size + 1), so a 2.4-wide body spans 3 cells and a 1.0-wide
                // body spans 2.
                this.entityWidth = Mth.floor(collisionSize.getBbWidth() + 1.0F);
                this.entityHeight = Mth.floor(collisionSize.getBbHeight() + 1.0F);
                this.entityDepth = Mth.floor(collisionSize.getBbWidth() + 1.0F);
            }
        }

        // The profile can only enlarge the footprint, never shrink it below the body's own cells.
        if (followProfile != null) {
            entityWidth = Math.max(entityWidth, followProfile.width());
            entityDepth = Math.max(entityDepth, followProfile.width());
            entityHeight = Math.max(entityHeight, followProfile.height());
        }
    }

    public boolean sameSurfaceNode(BlockPos first, BlockPos second) {
        // Reads currentContext, so the evaluator must be prepared.
        return PathSurfaceSupport.sameSurface(currentContext.level(), first, second, entityWidth, entityDepth);
    }

    /**
     * Tries floor sources in a fixed order and returns the first that applies. The order is the
     * footprint floor for wide profiled bodies, the water surface for floaters, a partial centre
     * block with room above, the supported floor, and then the base floor. A NaN from a helper
     * means that source does not apply.
     */
    @Override
    protected double getFloorLevel(BlockPos pos) {
        var blockGetter = currentContext.level();
        observeTerrainRead(pos);

        // Wide profiled bodies measure floor over the whole footprint, so a formation member sees
        // the floor under every cell it will cover.
        if (followProfile != null && entityWidth > 1) {
            return PathNodeSurfaceHelper.getFloorLevel(blockGetter, pos, entityWidth);
        }

        // Floating mobs use the water surface as their floor when there is one.
        if (canFloat()) {
            double waterFloor = PathNodeSurfaceHelper.waterFloorLevel(blockGetter, pos);
            if (Double.isFinite(waterFloor)) return waterFloor;
        }

        // A partial center support counts as floor only with passable space above it.
        double centerFloor = PathSurfaceSupport.getCenterSupportFloorLevel(blockGetter, pos);
        if (!Double.isNaN(centerFloor)
                && PathSurfaceSupport.hasPartialCenterSupport(blockGetter, pos)
                && TrapdoorPathingHelper.isPassableForNavigation(blockGetter.getBlockState(pos.above()))) {
            return centerFloor;
        }

        // NaN means no supported floor was found, so the base height calculation decides.
        double supportedFloorLevel = PathSurfaceSupport.getSupportedFloorLevel(blockGetter, pos);
        return Double.isNaN(supportedFloorLevel) ? super.getFloorLevel(pos) : supportedFloorLevel;
    }

    /**
     * Neighbors pass through fixed stages. Each filter compacts the buffer to its first n entries
     * and returns the new count, so later stages see only the survivors.
     */
    @Override
    public int getNeighbors(Node[] outputBuffer, Node currentNode) {
        int nodeCount = super.getNeighbors(outputBuffer, currentNode);
        // The base count is kept only for the diagnostic log.
        int vanillaNodeCount = nodeCount;

        BlockPos currentPos = new BlockPos(currentNode.x, currentNode.y, currentNode.z);
        // The ladder stage looks up, down and around the node, and also one block above and below
        // each side, so climbs that start beside a ladder are found.
        boolean shouldUseLadderLogic = shouldUseLadderPathfinding(currentPos);

        if (shouldUseLadderLogic) {
            nodeCount = addVerticalNodes(outputBuffer, nodeCount, currentNode, currentPos);
            nodeCount = addLadderNodesAtLevel(outputBuffer, nodeCount, currentNode, currentPos.above());
            nodeCount = addLadderNodesAtLevel(outputBuffer, nodeCount, currentNode, currentPos.below());
            Direction[] directions = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
            for (Direction dir : directions) {
                BlockPos sidePos = currentPos.relative(dir);
                nodeCount = addLadderNodesAtLevel(outputBuffer, nodeCount, currentNode, sidePos);
                nodeCount = addLadderNodesAtLevel(outputBuffer, nodeCount, currentNode, sidePos.above());
                nodeCount = addLadderNodesAtLevel(outputBuffer, nodeCount, currentNode, sidePos.below());
            }
        }

        if (isCopycatNearby(currentPos)) {
            nodeCount = addCopycatStepUpNodes(outputBuffer, nodeCount, currentNode, currentPos);
        }
        // One slot is always left free at the end of the buffer. A full 32-slot buffer keeps 31
        // nodes and reports the 32nd as a BUFFER rejection.
        int acceptedCount = Math.min(nodeCount, outputBuffer.length - 1);
        for (int index = acceptedCount; index < nodeCount && index < outputBuffer.length; index++) {
            if (outputBuffer[index] != null) {
                reportSearchRejection(outputBuffer[index].x, outputBuffer[index].y, outputBuffer[index].z,
                        PathSearchRejection.BUFFER);
            }
        }
        nodeCount = acceptedCount;
        // The filters run after truncation, so none of them sees a dropped entry.
        nodeCount = filterReturnableNeighbors(outputBuffer, currentNode, nodeCount);
        nodeCount = filterPaviseNeighbors(outputBuffer, currentNode, nodeCount);
        if (followProfile != null) nodeCount = filterFollowNeighbors(outputBuffer, currentNode, nodeCount);
        // Mounted bodies measure floor across the footprint when no profile is active. With a
        // profile, getFloorLevel already does this for wide bodies.
        if (MountedGroundTraversal.applies(mob)) {
            nodeCount = MountedGroundTraversal.filter(currentContext.level(), mob, currentNode,
                    outputBuffer, nodeCount, entityWidth, entityDepth,
                    canOpenDoors() && canPassDoors(),
                    followProfile == null
                            ? node -> MountedGroundTraversal.footprintFloor(node, entityWidth,
                                    entityDepth, this::getFloorLevel)
                            : node -> getFloorLevel(node.asBlockPos()),
                    terrainReads,
                    node -> reportSearchRejection(node.x, node.y, node.z, PathSearchRejection.CLEARANCE));
        }
        // Logging comes last so that it shows the final neighbor set next to the base count.
        logCopycatNeighborDiagnostics(outputBuffer, vanillaNodeCount, nodeCount, currentNode, currentPos, shouldUseLadderLogic);
        return nodeCount;
    }

    @Override
    protected boolean isDiagonalValid(Node fromNode) {
        // Wraps the base check only to report why a diagonal was refused: CLOSED if the node is
        // already closed, DIAGONAL otherwise.
        boolean valid = super.isDiagonalValid(fromNode);
        if (!valid && fromNode != null) {
            reportSearchRejection(fromNode.x, fromNode.y, fromNode.z,
                    fromNode.closed ? PathSearchRejection.CLOSED : PathSearchRejection.DIAGONAL);
        }
        return valid;
    }

    /** Navigation-specific rejection telemetry hook; base evaluator stays quiet. */
    public void reportSearchRejection(int x, int y, int z, PathSearchRejection reason) {}

    /**
     * Applies only to mobs that ReturnableGround covers. A candidate survives if the edge from the
     * current floor to its floor is allowed within climbHeight, which comes from the profile's
     * step height when a profile exists. Null slots are dropped without a report; other dropped
     * candidates report HEIGHT.
     */
    private int filterReturnableNeighbors(Node[] outputBuffer, Node currentNode, int nodeCount) {
        if (!ReturnableGround.applies(mob)) return nodeCount;
        int accepted = 0;
        double departing = getFloorLevel(currentNode.asBlockPos());
        double climbHeight = followProfile == null
                ? ReturnableGround.returnHeight(mob)
                : followProfile.stepHeight();
        for (int index = 0; index < nodeCount; index++) {
            Node candidate = outputBuffer[index];
            if (candidate == null || !ReturnableGround.edgeAllowed(currentContext.level(),
                    currentNode.asBlockPos(), candidate.asBlockPos(), departing,
                    getFloorLevel(candidate.asBlockPos()), climbHeight,
                    ReturnableGround.allowsClimbing(mob))) {
                if (candidate != null) {
                    reportSearchRejection(candidate.x, candidate.y, candidate.z,
                            PathSearchRejection.HEIGHT);
                }
                continue;
            }
            outputBuffer[accepted++] = candidate;
        }
        return accepted;
    }

    /**
     * Drops a candidate whose type name the profile forbids, that rises more than the step height
     * plus epsilon, that drops more than the fall distance, or where the body cannot stand.
     * Example: a step height of 1.0 keeps a rise of 1.00005 and drops 1.0002, and a fall distance
     * of 3 drops a rise of -3.5.
     */
    private int filterFollowNeighbors(Node[] outputBuffer, Node currentNode, int nodeCount) {
        int accepted = 0;
        double departing = getFloorLevel(currentNode.asBlockPos());
        for (int index = 0; index < nodeCount; index++) {
            Node candidate = outputBuffer[index];
            if (candidate == null || followProfile.forbiddenTypes().contains(candidate.type.name())) continue;
            double rise = getFloorLevel(candidate.asBlockPos()) - departing;
            if (rise > followProfile.stepHeight() + STEP_HEIGHT_EPSILON) continue;
            if (rise < -followProfile.fallDistance()) continue;
            if (!MarchFollowConstraint.standable(mob, candidate.asBlockPos(), entityWidth, entityHeight)) continue;
            // The corridor is reported to terrainReads on every visit, even when its cost comes
            // from the memo, so dependency tracking stays complete.
            MarchFollowConstraint.observeCorridor(mob, candidate.asBlockPos(), entityWidth,
                    entityHeight, terrainReads);
            float corridorCost = followCorridorCosts.computeIfAbsent(candidate.asBlockPos(),
                    pos -> MarchFollowConstraint.corridorCost(mob, pos, entityWidth,
                            entityHeight)).floatValue();
            // Max keeps any higher malus that an earlier stage already put on this shared node.
            candidate.costMalus = Math.max(candidate.costMalus, corridorCost);
            outputBuffer[accepted++] = candidate;
        }
        return accepted;
    }

    /**
     * Tests each edge from the current node to a candidate against shield boxes, open trapdoors,
     * gates and ground clearance, in that order. Only edges that pass all four are kept, and the
     * first failure is reported.
     */
    private int filterPaviseNeighbors(Node[] outputBuffer, Node currentNode, int nodeCount) {
        Vec3 start = obstaclePathPosition(currentNode);
        var sizeTarget = mob instanceof BaseCombatEntity combatEntity
                ? combatEntity.getCollisionSizeTarget() : mob;
        if (sizeTarget == null) sizeTarget = mob;
        // The body counts as standing on this node if its floored centre or its bounding-box
        // minimum corner falls in the node's column and its Y is within 1.01 of the node floor.
        // For example, Y 64.0 against a floor of 64.5 qualifies.
        boolean centeredAtStart = Mth.floor(sizeTarget.getX()) == currentNode.x
                && Mth.floor(sizeTarget.getZ()) == currentNode.z;
        boolean cornerAtStart = Mth.floor(sizeTarget.getBoundingBox().minX) == currentNode.x
                && Mth.floor(sizeTarget.getBoundingBox().minZ) == currentNode.z;
        boolean sameSurface = useActualObstacleStart() && (centeredAtStart || cornerAtStart)
                && Math.abs(sizeTarget.getY() - start.y) < 1.01;
        // The body's real position replaces the node position when it stands on this node.
        if (sameSurface) start = sizeTarget.position();

        // The first visited node records whether the search starts from the body's actual ground.
        if (!groundOriginChecked) {
            // The flag is set before the test, so only the first visited node is ever checked,
            // even when that check fails.
            groundOriginChecked = true;
            if (useActualObstacleStart() && (centeredAtStart || cornerAtStart)
                    && NavyGroundClearance.actualWorldSource(sizeTarget, start)) {
                groundOriginNode = currentNode.asBlockPos();
                groundOriginPosition = start;
            }
        }
        // Ground clearance gets the bridge-origin allowance only for the recorded node, and only
        // with the same start point it had when recorded.
        boolean bridgeOrigin = groundOriginNode != null
                && groundOriginNode.equals(currentNode.asBlockPos())
                && groundOriginPosition.equals(start);

        int accepted = 0;
        for (int index = 0; index < nodeCount; index++) {
            Node candidate = outputBuffer[index];
            Vec3 target = obstaclePathPosition(candidate);
            // Each edge is reported as a swept volume of full body width and body height before it
            // is tested.
            if (terrainReads != null) {
                terrainReads.observeConnection(start, target, pavisePathRadius * 2.0, pavisePathHeight);
            }
            boolean blocked = false;
            for (PaviseBounds obstacle : paviseObstacles) {
                if (obstacle.blocksPath(start, target, pavisePathRadius, pavisePathHeight)) {
                    blocked = true;
                    reportSearchRejection(candidate.x, candidate.y, candidate.z,
                            PathSearchRejection.PAVISE);
                    break;
                }
            }
            // Later checks run only while the edge is still unblocked, so each candidate reports
            // at most one reason.
            if (!blocked && OpenTrapdoorCollision.blocksMovement(currentContext.level(), start, target,
                    trapdoorBodyWidth(), trapdoorBodyHeight())) {
                blocked = true;
                reportSearchRejection(candidate.x, candidate.y, candidate.z, PathSearchRejection.TRAPDOOR);
            }
            if (!blocked && blocksGateEdge(start, target)) {
                blocked = true;
                reportSearchRejection(candidate.x, candidate.y, candidate.z, PathSearchRejection.GATE);
            }
            if (!blocked && !NavyGroundClearance.clear(sizeTarget, start, target,
                    trapdoorBodyWidth(), trapdoorBodyHeight(), bridgeOrigin)) {
                blocked = true;
                reportSearchRejection(candidate.x, candidate.y, candidate.z, PathSearchRejection.CLEARANCE);
            }
            if (!blocked) outputBuffer[accepted++] = candidate;
        }
        return accepted;
    }

    /** Representative physical path position for a node: footprint center at its floor. */
    protected Vec3 obstaclePathPosition(Node node) {
        // Example: node (10, 64, -3) with a 2 by 2 footprint and floor 64.5 gives (11, 64.5, -2).
        // A NaN or infinite floor falls back to the node's Y.
        double floorY = getFloorLevel(node.asBlockPos());
        return new Vec3(node.x + entityWidth * 0.5, Double.isFinite(floorY) ? floorY : node.y,
                node.z + entityDepth * 0.5);
    }

    /** Body width used for open-trapdoor and ground clearance checks. */
    protected double trapdoorBodyWidth() {
        // The profile's physical width wins when it is larger, so a profiled mob is tested at its
        // profile size.
        var bodyTarget = mob instanceof BaseCombatEntity combatBody
                ? combatBody.getCollisionSizeTarget() : mob;
        return Math.max((bodyTarget == null ? mob : bodyTarget).getBbWidth(),
                followProfile == null ? 0.0 : followProfile.physicalWidth());
    }

    /** Body height used for open-trapdoor and ground clearance checks. */
    protected double trapdoorBodyHeight() {
        // Height follows the same rule as trapdoorBodyWidth: the larger of the body's height and
        // the profile's physical height.
        var bodyTarget = mob instanceof BaseCombatEntity combatBody
                ? combatBody.getCollisionSizeTarget() : mob;
        return Math.max((bodyTarget == null ? mob : bodyTarget).getBbHeight(),
                followProfile == null ? 0.0 : followProfile.physicalHeight());
    }

    /** Whether the body's actual position may stand in for its start node's path position. */
    protected boolean useActualObstacleStart() { return true; }

    /**
     * Uses the same sweep radius and height as the shield test and passes allowGateBreach on to
     * MarchFollowConstraint, which decides the result.
     */
    protected boolean blocksGateEdge(Vec3 from, Vec3 to) {
        return MarchFollowConstraint.blocksGateEdge(mob, from, to, pavisePathRadius, pavisePathHeight,
                allowGateBreach);
    }

    @Override
    public void done() {
        // During a refresh the node map survives so that closed flags can be restored onto it.
        if (!refreshingTerrain) nodesByPosition.clear();
        climbability.clear();
        paviseObstacles = List.of();
        followCorridorCosts.clear();
        super.done();
        preparedRegion = null;
        preparedMob = null;
        // Native abilities are restored only when a profile narrowed them. Clearing followProfile
        // means a second done leaves the flags alone.
        if (followProfile != null) {
            setCanOpenDoors(nativeOpensDoors);
            setCanPassDoors(nativePassesDoors);
            setCanFloat(nativeFloats);
            setCanWalkOverFences(nativeWalksFences);
            followProfile = null;
        }
    }

    /**
     * Adds step-up neighbors that the base walker misses. Each side cell, and the cell above it,
     * becomes a walkable neighbor when its supported floor rises by more than STEP_HEIGHT_EPSILON
     * and at most COPYCAT_STEP_UP_LIMIT. Nothing is added if the current cell has no supported
     * floor.
     */
    private int addCopycatStepUpNodes(Node[] outputBuffer, int nodeCount, Node currentNode,
                                      BlockPos currentPos) {
        BlockGetter level = currentContext.level();
        double currentFloorY = PathSurfaceSupport.getSupportedFloorLevel(level, currentPos);
        if (Double.isNaN(currentFloorY)) {
            return nodeCount;
        }

        int count = nodeCount;
        Direction[] directions = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        for (Direction direction : directions) {
            BlockPos sidePos = currentPos.relative(direction);
            count = addCopycatStepUpNode(outputBuffer, count, currentNode, currentFloorY, sidePos);
            count = addCopycatStepUpNode(outputBuffer, count, currentNode, currentFloorY, sidePos.above());
        }
        return count;
    }

    private int addCopycatStepUpNode(Node[] outputBuffer, int nodeCount, Node currentNode,
                                     double currentFloorY, BlockPos candidate) {
        // Keeps the last buffer slot free, matching the truncation in getNeighbors.
        if (nodeCount >= outputBuffer.length - 1) {
            return nodeCount;
        }

        BlockGetter level = currentContext.level();
        // Only cells that are, or sit on, a namespace-matched block, or that have partial centre
        // support, are considered.
        if (!isCopycatBlock(level, candidate)
                && !isCopycatBlock(level, candidate.below())
                && !PathSurfaceSupport.hasPartialCenterSupport(level, candidate)) {
            return nodeCount;
        }

        double candidateFloorY = PathSurfaceSupport.getSupportedFloorLevel(level, candidate);
        // Example: a current floor of 64.0 accepts 64.5 or 65.125, but not 64.00005 (treated as
        // flat) or 65.5.
        if (Double.isNaN(candidateFloorY)
                || candidateFloorY - currentFloorY <= STEP_HEIGHT_EPSILON
                || candidateFloorY - currentFloorY > COPYCAT_STEP_UP_LIMIT) {
            return nodeCount;
        }
        if (!isCopycatStepUpCandidate(candidate)) {
            return nodeCount;
        }

        Node neighbor = getNode(candidate.getX(), candidate.getY(), candidate.getZ());
        // Skips nodes already in the buffer, so the base or ladder stages cannot cause duplicates.
        if (neighbor == null || containsNode(outputBuffer, nodeCount, neighbor)
                || !isNeighborValid(neighbor, currentNode)) {
            return nodeCount;
        }

        // The type is forced to WALKABLE and a negative malus is lifted to zero, overriding
        // whatever an earlier stage put on this shared node.
        neighbor.type = PathType.WALKABLE;
        neighbor.costMalus = Math.max(0.0F, neighbor.costMalus);
        outputBuffer[nodeCount++] = neighbor;
        return nodeCount;
    }

    /**
     * Requires the cell to be passable or partially supported, two passable cells of headroom
     * above it, and a WALKABLE or OPEN type from getPathType.
     */
    private boolean isCopycatStepUpCandidate(BlockPos candidate) {
        BlockGetter level = currentContext.level();
        var state = level.getBlockState(candidate);
        // The step-up cell must be passable or partially supported, with two passable cells above it.
        if (!TrapdoorPathingHelper.isPassableForNavigation(state)
                && !PathSurfaceSupport.hasPartialCenterSupport(level, candidate)) {
            return false;
        }
        if (!TrapdoorPathingHelper.isPassableForNavigation(level.getBlockState(candidate.above()))
                || !TrapdoorPathingHelper.isPassableForNavigation(level.getBlockState(candidate.above(2)))) {
            return false;
        }

        PathType candidateType = getPathType(currentContext, candidate.getX(), candidate.getY(), candidate.getZ());
        return candidateType == PathType.WALKABLE || candidateType == PathType.OPEN;
    }

    /**
     * Matches by coordinates, not by identity, and is bounded by both the count and the buffer
     * length.
     */
    private static boolean containsNode(Node[] outputBuffer, int nodeCount, Node candidate) {
        for (int index = 0; index < nodeCount && index < outputBuffer.length; index++) {
            Node existing = outputBuffer[index];
            if (existing != null && existing.x == candidate.x && existing.y == candidate.y && existing.z == candidate.z) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only on a server level with group pathing debug on and a namespace-matched block
     * nearby. The log lists every final neighbor with its type and malus, plus a probe of nearby
     * candidate cells.
     */
    private void logCopycatNeighborDiagnostics(Node[] outputBuffer, int vanillaNodeCount, int finalNodeCount,
                                               Node currentNode, BlockPos currentPos, boolean shouldUseLadderLogic) {
        if (this.mob == null || !(this.mob.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (!GroupPathingManager.isDebugEnabled(serverLevel) || !isCopycatNearby(currentPos)) {
            return;
        }

        int upNeighbors = 0;
        StringBuilder neighbors = new StringBuilder();
        for (int index = 0; index < finalNodeCount && index < outputBuffer.length; index++) {
            Node neighbor = outputBuffer[index];
            if (neighbor == null) {
                continue;
            }
            if (neighbor.y > currentNode.y) {
                upNeighbors++;
            }
            if (neighbors.length() > 0) {
                neighbors.append(';');
            }
            neighbors.append('(').append(neighbor.x).append(',').append(neighbor.y).append(',').append(neighbor.z).append(')')
                    .append(':').append(neighbor.type).append("/malus=").append(neighbor.costMalus);
        }

        LOGGER.info("CopycatPathDiag | neighbors entity={} node={} vanillaCount={} finalCount={} upNeighbors={} ladderLogic={} current={} neighbors={} candidates={}",
                this.mob == null ? null : this.mob.getUUID(),
                currentPos,
                vanillaNodeCount,
                finalNodeCount,
                upNeighbors,
                shouldUseLadderLogic,
                describeNavigationPoint(currentPos),
                neighbors,
                describeCopycatCandidates(currentPos));
    }

    /**
     * Scans the 3 by 3 by 3 cube around the cell, up to 27 lookups, stopping at the first match.
     */
    private boolean isCopycatNearby(BlockPos center) {
        BlockGetter level = currentContext.level();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (isCopycatBlock(level, center.offset(dx, dy, dz))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Probes cells in the same pattern as the ladder search: self, above and below, then each side
     * with its up and down cells.
     */
    private String describeCopycatCandidates(BlockPos currentPos) {
        StringBuilder result = new StringBuilder();
        appendCopycatCandidate(result, "self", currentPos);
        appendCopycatCandidate(result, "above", currentPos.above());
        appendCopycatCandidate(result, "below", currentPos.below());

        Direction[] directions = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        for (Direction direction : directions) {
            BlockPos sidePos = currentPos.relative(direction);
            appendCopycatCandidate(result, direction.getName(), sidePos);
            appendCopycatCandidate(result, direction.getName() + "+up", sidePos.above());
            appendCopycatCandidate(result, direction.getName() + "+down", sidePos.below());
        }
        return result.toString();
    }

    private void appendCopycatCandidate(StringBuilder result, String label, BlockPos pos) {
        BlockGetter level = currentContext.level();
        // Only cells that could yield a step-up are written, separated by a vertical bar.
        if (!isCopycatBlock(level, pos)
                && !isCopycatBlock(level, pos.below())
                && !PathSurfaceSupport.hasPartialCenterSupport(level, pos)) {
            return;
        }
        if (result.length() > 0) {
            result.append(" | ");
        }
        result.append(label).append('=').append(describeNavigationPoint(pos));
    }

    /**
     * Dumps the block, the block below, the path type, floor, support flags and two cells of
     * headroom for one cell.
     */
    private String describeNavigationPoint(BlockPos pos) {
        BlockGetter level = currentContext.level();
        var state = level.getBlockState(pos);
        var below = level.getBlockState(pos.below());
        return "pos=" + pos
                + ",block=" + blockId(state)
                + ",below=" + blockId(below)
                + ",type=" + getPathType(currentContext, pos.getX(), pos.getY(), pos.getZ())
                + ",floor=" + PathSurfaceSupport.getSupportedFloorLevel(level, pos)
                + ",center=" + PathSurfaceSupport.hasCenterSupport(level, pos)
                + ",partial=" + PathSurfaceSupport.hasPartialCenterSupport(level, pos)
                + ",footprint=" + PathSurfaceSupport.hasFootprintSupport(level, pos, entityWidth)
                + ",passable=" + TrapdoorPathingHelper.isPassableForNavigation(state)
                + ",abovePassable=" + TrapdoorPathingHelper.isPassableForNavigation(level.getBlockState(pos.above()))
                + ",above2Passable=" + TrapdoorPathingHelper.isPassableForNavigation(level.getBlockState(pos.above(2)));
    }

    private static boolean isCopycatBlock(BlockGetter level, BlockPos pos) {
        return isCopycatBlock(level.getBlockState(pos));
    }

    /**
     * True when the block's registry key is in the namespace checked here; a block with no key
     * never matches.
     */
    private static boolean isCopycatBlock(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && "copycats".equals(id.getNamespace());
    }

    private static String blockId(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Falls back to the block's string form when the block has no registry key.
        return id == null ? String.valueOf(state.getBlock()) : id.toString();
    }

    /**
     * Adds at most two nodes. Straight up is added only from a climbable cell. A downward node is
     * added when the cell is climbable, is a passable ladder entry for the body height, or lies
     * above a climbable within the max fall distance.
     */
    private int addVerticalNodes(Node[] outputBuffer, int nodeCount, Node currentNode, BlockPos currentPos) {
        int count = nodeCount;
        boolean isClimbable = VerticalTraversalHelper.isPathfindingClimbable(
                currentContext.level().getBlockState(currentPos));
        boolean isLadderEntry = VerticalTraversalHelper.isPassableLadderEntry(currentContext.level(), currentPos, entityHeight);
        boolean hasBelowLadder = VerticalTraversalHelper.hasClimbableBelow(currentContext.level(), currentPos,
                mob.getMaxFallDistance());

        if (isClimbable) {
            Node upNode = getVerticalNode(currentNode.x, currentNode.y + 1, currentNode.z, Direction.UP);
            if (upNode != null && isNeighborValid(upNode, currentNode) && count < outputBuffer.length) {
                outputBuffer[count++] = upNode;
            }
        }

        if (isClimbable || isLadderEntry || hasBelowLadder) {
            Node downNode = getDownwardNode(currentPos);
            if (downNode != null && isNeighborValid(downNode, currentNode) && count < outputBuffer.length) {
                outputBuffer[count++] = downNode;
            }
        }

        return count;
    }

    /**
     * Cells outside build height add nothing. A climbable cell or ladder trapdoor becomes a node
     * with zero malus, plus platform nodes beside it. Otherwise a standable platform adds the cell
     * above it, costing 1.8 going up, 1.5 going down and 1.2 on the level, so ladder steps are
     * preferred.
     */
    private int addLadderNodesAtLevel(Node[] outputBuffer, int nodeCount, Node currentNode, BlockPos checkPos) {
        int count = nodeCount;

        if (checkPos.getY() < currentContext.level().getMinBuildHeight() ||
                checkPos.getY() >= currentContext.level().getMaxBuildHeight()) {
            return count;
        }

        if (VerticalTraversalHelper.isPathfindingClimbable(currentContext.level().getBlockState(checkPos))
                || isLadderTraversalPassage(currentContext.level(), checkPos)) {
            Node ladderNode = getNode(checkPos.getX(), checkPos.getY(), checkPos.getZ());
            if (ladderNode != null && isNeighborValid(ladderNode, currentNode) && count < outputBuffer.length) {
                // The node type comes from the trapdoor state: a closed usable trapdoor becomes
                // WALKABLE_DOOR or BLOCKED depending on the door ability.
                ladderNode.type = getLadderTraversalNodeType(checkPos);

                int yDiff = checkPos.getY() - currentNode.y;
                if (yDiff > 0) {
                    ladderNode.costMalus = 0.0F;
                } else if (yDiff < 0) {
                    ladderNode.costMalus = 0.0F;
                } else {
                    ladderNode.costMalus = 0.0F;
                }

                if (ladderNode.type != PathType.BLOCKED) {
                    outputBuffer[count++] = ladderNode;
                }
            }
            // Platform nodes are tried even if the ladder node itself was refused or the buffer
            // was full; they check the bound themselves.
            count = addAdjacentPlatformNodes(outputBuffer, count, currentNode, checkPos);
        }
        else if (isStandablePlatform(checkPos)) {
            // The platform block is the support, and the mob stands in the cell above it.
            BlockPos standingPos = checkPos.above();
            Node platformNode = getNode(standingPos.getX(), standingPos.getY(), standingPos.getZ());
            if (platformNode != null && isNeighborValid(platformNode, currentNode) && count < outputBuffer.length) {
                platformNode.type = PathType.OPEN;

                int yDiff = standingPos.getY() - currentNode.y;
                if (yDiff > 0) {
                    platformNode.costMalus = 1.8F;
                } else if (yDiff < 0) {
                    platformNode.costMalus = 1.5F;
                } else {
                    platformNode.costMalus = 1.2F;
                }

                outputBuffer[count++] = platformNode;
            }
        }

        return count;
    }

    /**
     * Upward targets may be climbable, passable, a ladder trapdoor or a standable platform,
     * costing 1.5 for a platform and 1.1 otherwise. Downward targets must be climbable or a ladder
     * trapdoor and cost 1.0. Targets outside build height give null.
     */
    private Node getVerticalNode(int x, int y, int z, Direction direction) {
        if (y < currentContext.level().getMinBuildHeight() || y >= currentContext.level().getMaxBuildHeight()) {
            return null;
        }

        BlockPos targetPos = new BlockPos(x, y, z);

        if (direction == Direction.UP) {
            if (VerticalTraversalHelper.isPathfindingClimbable(currentContext.level().getBlockState(targetPos))
                    || TrapdoorPathingHelper.isPassableForNavigation(currentContext.level().getBlockState(targetPos))
                    || isLadderTraversalPassage(currentContext.level(), targetPos)
                    || isStandablePlatform(targetPos)) {
                Node ladderNode = getNode(x, y, z);
                if (ladderNode != null) {
                    ladderNode.type = getLadderTraversalNodeType(targetPos);
                    if (ladderNode.type == PathType.BLOCKED) {
                        return null;
                    }
                    if (isStandablePlatform(targetPos)) {
                        ladderNode.costMalus = 1.5F;
                    } else {
                        ladderNode.costMalus = 1.1F;
                    }

                    return ladderNode;
                }
            }
        } else if (direction == Direction.DOWN) {
            if (VerticalTraversalHelper.isPathfindingClimbable(currentContext.level().getBlockState(targetPos))
                    || isLadderTraversalPassage(currentContext.level(), targetPos)) {
                Node ladderNode = getNode(x, y, z);
                if (ladderNode != null) {
                    ladderNode.type = getLadderTraversalNodeType(targetPos);
                    ladderNode.costMalus = 1.0F;
                    return ladderNode;
                }
            }
        }

        return null;
    }

    private Node getDownwardNode(BlockPos currentPos) {
        // VerticalTraversalHelper picks a landing within the mob's max fall distance that fits the
        // body height. The node is marked OPEN at cost 1.0, or null is returned when there is no
        // landing.
        BlockPos targetPos = VerticalTraversalHelper.findDownwardTarget(
                currentContext.level(), currentPos, entityHeight, mob.getMaxFallDistance());
        if (targetPos == null) return null;

        Node downNode = getNode(targetPos.getX(), targetPos.getY(), targetPos.getZ());
        if (downNode == null) return null;

        downNode.type = PathType.OPEN;
        downNode.costMalus = 1.0F;

        return downNode;
    }

    /**
     * A platform needs a centre support floor no higher than the top of its own cell plus epsilon,
     * and two passable cells above. At Y 64, a floor of 65.0 passes, while 65.2 or NaN fails.
     */
    private boolean isStandablePlatform(BlockPos pos) {
        double floorY = PathSurfaceSupport.getCenterSupportFloorLevel(currentContext.level(), pos);
        if (Double.isNaN(floorY) || floorY > pos.getY() + 1.0 + STEP_HEIGHT_EPSILON) {
            return false;
        }

        BlockPos above1 = pos.above();
        BlockPos above2 = pos.above(2);

        return TrapdoorPathingHelper.isPassableForNavigation(currentContext.level().getBlockState(above1))
                && TrapdoorPathingHelper.isPassableForNavigation(currentContext.level().getBlockState(above2));
    }

    /**
     * Ladder trapdoors are decided first, then cobwebs, open trapdoors and ignored vines, and all
     * other cells use the base type. The result is then adjusted for waterlogging, an open
     * trapdoor below and fence gates. Finally, OPEN is promoted to WALKABLE when the full entity
     * width has footprint support.
     */
    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);

        if (isLadderTraversalPassage(context.level(), pos)) {
            BlockState trapdoorState = context.level().getBlockState(pos);
            if (TrapdoorPathingHelper.isUsableTrapdoor(trapdoorState)
                    && !TrapdoorPathingHelper.isTrapdoorOpen(trapdoorState)) {
                return canOpenDoors() ? PathType.WALKABLE_DOOR : PathType.BLOCKED;
            }
            return PathType.OPEN;
        }

        // Cobwebs are never pathed through.
        if (context.level().getBlockState(pos).is(Blocks.COBWEB)) return PathType.BLOCKED;

        // An open trapdoor is walkable only if a 1-wide footprint is supported there; otherwise it
        // is OPEN.
        PathType pathType = TrapdoorPathingHelper.isTrapdoorOpen(context.level().getBlockState(pos))
                ? (PathSurfaceSupport.hasFootprintSupport(context.level(), pos, 1)
                ? PathType.WALKABLE : PathType.OPEN)
                : VerticalTraversalHelper.isIgnoredVine(context.level().getBlockState(pos))
                ? PathType.OPEN : super.getPathType(context, x, y, z);
        pathType = WaterloggedPathingHelper.adjustPathType(context.level(), pos, pathType);
        // A walkable cell directly over an open trapdoor, without its own footprint support, is
        // downgraded to OPEN.
        if (pathType == PathType.WALKABLE
                && TrapdoorPathingHelper.isTrapdoorOpen(context.level().getBlockState(pos.below()))
                && !PathSurfaceSupport.hasFootprintSupport(context.level(), pos, 1)) {
            pathType = PathType.OPEN;
        }
        pathType = FenceGatePathingHelper.adjustBlockPathType(context.level().getBlockState(pos),
                pathType, canOpenDoors(), canPassDoors());

        if (pathType == PathType.OPEN && PathSurfaceSupport.hasFootprintSupport(context.level(), pos, entityWidth)) {
            return PathType.WALKABLE;
        }

        return pathType;
    }

    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        // Only a BLOCKED result can change; it becomes WALKABLE when the footprint is made of
        // partial blocks with headroom.
        PathType pathType = super.getPathTypeOfMob(context, x, y, z, mob);

        if (pathType == PathType.BLOCKED && isPartialStandableCollision(context.level(), x, y, z)) {
            return PathType.WALKABLE;
        }

        return pathType;
    }

    /**
     * The origin must have partial centre support. For a 2 by 2 by 3 body, four foot cells must
     * each be partial or passable, and the twelve cells above them must all be passable.
     */
    private boolean isPartialStandableCollision(BlockGetter blockGetter, int x, int y, int z) {
        BlockPos origin = new BlockPos(x, y, z);

        if (!PathSurfaceSupport.hasPartialCenterSupport(blockGetter, origin)) {
            return false;
        }

        for (int dx = 0; dx < entityWidth; ++dx) {
            for (int dz = 0; dz < entityDepth; ++dz) {
                BlockPos footPos = origin.offset(dx, 0, dz);
                if (!PathSurfaceSupport.hasPartialCenterSupport(blockGetter, footPos)
                        && !TrapdoorPathingHelper.isPassableForNavigation(blockGetter.getBlockState(footPos))) {
                    return false;
                }

                for (int dy = 1; dy <= entityHeight; ++dy) {
                    if (!TrapdoorPathingHelper.isPassableForNavigation(blockGetter.getBlockState(footPos.above(dy)))) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Each side of a ladder cell that has a standable platform adds the cell above that platform,
     * as OPEN at cost 1.6.
     */
    private int addAdjacentPlatformNodes(Node[] outputBuffer, int nodeCount, Node currentNode, BlockPos ladderPos) {
        int count = nodeCount;

        Direction[] horizontalDirections = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        for (Direction dir : horizontalDirections) {
            BlockPos adjacentPos = ladderPos.relative(dir);
            if (isStandablePlatform(adjacentPos) && count < outputBuffer.length) {
                BlockPos standingPos = adjacentPos.above();
                Node platformNode = getNode(standingPos.getX(), standingPos.getY(), standingPos.getZ());
                if (platformNode != null && isNeighborValid(platformNode, currentNode)) {
                    platformNode.type = PathType.OPEN;
                    platformNode.costMalus = 1.6F;
                    outputBuffer[count++] = platformNode;
                }
            }
        }

        return count;
    }

    /**
     * Standable platforms always qualify as starts. Other cells need a path type that is not OPEN
     * and that the mob does not refuse, meaning a malus of zero or more.
     */
    @Override
    protected boolean canStartAt(BlockPos pos) {
        PathType pathTypeOfMob = this.getPathType(this.mob, pos);

        // Climbable cells and ladder trapdoors are always valid starts.
        if (VerticalTraversalHelper.isPathfindingClimbable(currentContext.level().getBlockState(pos))
                || isLadderTraversalPassage(currentContext.level(), pos)) {
            return true;
        }

        if (isStandablePlatform(pos)) {
            return true;
        }

        return pathTypeOfMob != PathType.OPEN && this.mob.getPathfindingMalus(pathTypeOfMob) >= 0.0F;
    }

    /**
     * Callers here pass the candidate first and the current node second, so reports name the
     * candidate's cell. After the base test, a straight descent the helper approves passes at
     * once. A ladder link spanning more than one block passes only through an unbroken ladder
     * column.
     */
    @Override
    public boolean isNeighborValid(Node fromNode, Node neighborNode) {
        if (fromNode == null || neighborNode == null) {
            return false;
        }

        boolean baseCheck = super.isNeighborValid(fromNode, neighborNode);
        if (!baseCheck) {
            reportSearchRejection(fromNode.x, fromNode.y, fromNode.z,
                    fromNode.closed ? PathSearchRejection.CLOSED : PathSearchRejection.NEIGHBOR);
            return false;
        }

        if (canUseDirectDownTraversal(fromNode, neighborNode)) {
            return true;
        }

        if (isLadderNode(fromNode) || isLadderNode(neighborNode)) {
            int heightDiff = Math.abs(fromNode.y - neighborNode.y);
            if (heightDiff > 1) {
                boolean hasLadderConnection = hasLadderConnection(fromNode, neighborNode);
                if (!hasLadderConnection) reportSearchRejection(fromNode.x, fromNode.y, fromNode.z,
                        PathSearchRejection.NEIGHBOR);
                return hasLadderConnection;
            }
        }

        return true;
    }

    private boolean isLadderNode(Node node) {
        if (node == null) return false;
        BlockPos pos = new BlockPos(node.x, node.y, node.z);
        return VerticalTraversalHelper.isLadderTraversalCell(currentContext.level(), pos);
    }

    /**
     * Returns true when the current column, or any column one or two blocks away horizontally, has
     * a climbable at, above or below the cell, or below it within the max fall distance.
     */
    private boolean shouldUseLadderPathfinding(BlockPos currentPos) {
        if (SableEntityRotationCompat.isInSableSubLevel(mob)
                || SableEntityRotationCompat.isInSableSubLevel(mob.level(), currentPos)) {
            // Climbability cached for a Sable sub-level is not reused.
            climbability.clear();
        }
        // The cache is started with this level and the game time before each batch of lookups.
        climbability.begin(currentContext.level(), mob.level().getGameTime());
        int maxFallDistance = mob.getMaxFallDistance();
        if (climbableColumn(currentPos, maxFallDistance)) return true;
        for (var direction : HORIZONTAL_DIRECTIONS) {
            if (climbableColumn(currentPos.relative(direction), maxFallDistance)
                    || climbableColumn(currentPos.relative(direction, 2), maxFallDistance)) return true;
        }
        return false;
    }

    private static final Direction[] HORIZONTAL_DIRECTIONS = {Direction.NORTH, Direction.SOUTH,
            Direction.EAST, Direction.WEST};

    private boolean climbableColumn(BlockPos position, int maxFallDistance) {
        return climbability.at(position) || climbability.at(position.below())
                || climbability.at(position.above())
                || climbability.below(position, maxFallDistance);
    }

    /**
     * Applies when the second node is directly above the first in the same column; the descent
     * runs from the second node down to the first.
     */
    private boolean canUseDirectDownTraversal(Node fromNode, Node neighborNode) {
        if (fromNode.x == neighborNode.x && fromNode.z == neighborNode.z && fromNode.y < neighborNode.y) {
            BlockPos fromPos = new BlockPos(neighborNode.x, neighborNode.y, neighborNode.z);
            BlockPos targetPos = new BlockPos(fromNode.x, fromNode.y, fromNode.z);
            return VerticalTraversalHelper.canDescendDirectly(
                    currentContext.level(), fromPos, targetPos, entityHeight, mob.getMaxFallDistance());
        }
        return false;
    }

    /**
     * Example: going from Y 64 to Y 67 in one column requires cells 64, 65, 66 and 67 all to be
     * ladder traversal cells. Nodes in different columns always fail.
     */
    private boolean hasLadderConnection(Node from, Node to) {
        if (from == null || to == null) {
            return false;
        }

        if (from.x == to.x && from.z == to.z) {
            int minY = Math.min(from.y, to.y);
            int maxY = Math.max(from.y, to.y);

            for (int y = minY; y <= maxY; y++) {
                BlockPos checkPos = new BlockPos(from.x, y, from.z);
                if (!VerticalTraversalHelper.isLadderTraversalCell(currentContext.level(), checkPos)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * A trapdoor counts as a ladder passage when it is passable for ladder traversal and a
     * climbable block is directly above or below it.
     */
    private boolean isLadderTraversalPassage(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        return TrapdoorPathingHelper.isTrapdoor(state)
                && TrapdoorPathingHelper.isPassableForLadderTraversal(state)
                && (VerticalTraversalHelper.isPathfindingClimbable(level.getBlockState(pos.below()))
                || VerticalTraversalHelper.isPathfindingClimbable(level.getBlockState(pos.above())));
    }

    /**
     * Uses the same trapdoor rule as getPathType, so ladder nodes and path types agree.
     */
    private PathType getLadderTraversalNodeType(BlockPos pos) {
        BlockState trapdoorState = currentContext.level().getBlockState(pos);
        if (TrapdoorPathingHelper.isUsableTrapdoor(trapdoorState)
                && !TrapdoorPathingHelper.isTrapdoorOpen(trapdoorState)) {
            return canOpenDoors() ? PathType.WALKABLE_DOOR : PathType.BLOCKED;
        }

        return PathType.OPEN;
    }

    /**
     * With a profile, the start is the footprint's minimum corner. Otherwise a mob on or over a
     * ladder starts there, or one cell above or below. Failing that, a separate size target uses
     * its own start, and if there is none the base start is used.
     */
    @Override
    public Node getStart() {
        if (followProfile != null) {
            var pathingSource = mob instanceof BaseCombatEntity combatSource
                    ? combatSource.getPathingPositionTarget() : mob;
            // Anchor the start at the footprint's minimum corner.
            Vec3 sourcePosition = SableEntityRotationCompat.getLongDistancePathingPosition(pathingSource);
            // Example: X 100.5 with width 3 gives 99.0001, which is cell 99. The epsilon stops a
            // corner lying on a block edge from flooring into the previous block after rounding
            // error.
            BlockPos anchor = BlockPos.containing(sourcePosition.x - entityWidth * 0.5 + STEP_HEIGHT_EPSILON,
                    sourcePosition.y + STEP_HEIGHT_EPSILON,
                    sourcePosition.z - entityDepth * 0.5 + STEP_HEIGHT_EPSILON);
            return getStartNode(anchor);
        }
        BlockPos currentPos = mob.blockPosition();

        // 只有在真正处于梯子/陷阱门状态时才使用梯子位置
        if (VerticalTraversalHelper.isPathfindingClimbable(currentContext.level().getBlockState(currentPos))
                || VerticalTraversalHelper.isPathfindingClimbable(currentContext.level().getBlockState(currentPos.below()))
                || isLadderTraversalPassage(currentContext.level(), currentPos)) {
            if (canStartAt(currentPos)) {
                return getStartNode(currentPos);
            }

            BlockPos abovePos = currentPos.above();
            if (canStartAt(abovePos)) {
                return getStartNode(abovePos);
            }

            BlockPos belowPos = currentPos.below();
            if (canStartAt(belowPos)) {
                return getStartNode(belowPos);
            }
        }
        if (mob instanceof BaseCombatEntity combatEntity) {
            var sizeTarget = combatEntity.getCollisionSizeTarget();
            if (sizeTarget != null && sizeTarget != mob) {
                return this.getStartForEntity(sizeTarget);
            }
        }
        return super.getStart();
    }

    /**
     * Applies the base start rules to a different entity. It walks up out of fluid the entity can
     * stand on, or out of water if it floats; it drops through air and pathfindable blocks when
     * airborne; otherwise it rounds Y.
     */
    private Node getStartForEntity(Entity entity) {
        if (entity == null) {
            return super.getStart();
        } else {
            BlockPos.MutableBlockPos blockPos = new BlockPos.MutableBlockPos();
            var startY = entity.getBlockY();
            var blockState = this.currentContext.level().getBlockState(blockPos.set(entity.getX(), startY, entity.getZ()));
            if (entity instanceof LivingEntity && ((LivingEntity)entity).canStandOnFluid(blockState.getFluidState())) {
                while(((LivingEntity)entity).canStandOnFluid(blockState.getFluidState())) {
                    ++startY;
                    blockState = this.currentContext.level().getBlockState(blockPos.set(entity.getX(), startY, entity.getZ()));
                }

                // The loop exits one cell above the fluid, so stepping back lands on the top fluid
                // cell.
                --startY;
            } else if (this.canFloat() && entity.isInWater()) {
                while(blockState.is(Blocks.WATER) || blockState.getFluidState() == Fluids.WATER.getSource(false)) {
                    ++startY;
                    blockState = this.currentContext.level().getBlockState(blockPos.set(entity.getX(), startY, entity.getZ()));
                }

                --startY;
            } else if (!entity.onGround()) {
                BlockPos groundPos;
                // Stops at the first block that is neither air nor pathfindable, or at the minimum
                // build height; the start is the cell above it.
                for(groundPos = entity.blockPosition(); (this.currentContext.level().getBlockState(groundPos).isAir() || this.currentContext.level().getBlockState(groundPos).isPathfindable(PathComputationType.LAND)) && groundPos.getY() > entity.level().getMinBuildHeight(); groundPos = groundPos.below()) {
                }

                startY = groundPos.above().getY();
            } else {
                // Example: Y 64.5 gives floor(65.0) = 65, while Y 64.4 gives 64.
                startY = Mth.floor(entity.getY() + 0.5);
            }

            BlockPos feetPos = entity.blockPosition();
            if (!this.canStartAt(blockPos.set(feetPos.getX(), startY, feetPos.getZ()))) {
                AABB boundingBox = entity.getBoundingBox();
                // Corners are tried in order and || stops at the first one that can start, so the
                // mutable position still holds that corner when it is returned.
                if (this.canStartAt(blockPos.set(boundingBox.minX, startY, boundingBox.minZ)) || this.canStartAt(blockPos.set(boundingBox.minX, startY, boundingBox.maxZ)) || this.canStartAt(blockPos.set(boundingBox.maxX, startY, boundingBox.minZ)) || this.canStartAt(blockPos.set(boundingBox.maxX, startY, boundingBox.maxZ))) {
                    return this.getStartNode(blockPos);
                }
            }

            // Falls back to the centre column even if that column failed canStartAt.
            return this.getStartNode(new BlockPos(feetPos.getX(), startY, feetPos.getZ()));
        }
    }
}
