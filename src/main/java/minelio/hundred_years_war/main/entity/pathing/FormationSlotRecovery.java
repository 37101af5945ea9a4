/*
 * Runs a breadth-first search, spread across server ticks, outward from the unit's pathing
 * position over loaded terrain. It keeps only steps that can also be walked back, then picks the
 * explored cell that scores nearest the ideal slot and builds a path to it. Each tick draws on the
 * shared group pathing budget, sets up lazily on the first funded tick, and expands at most 16
 * cells, until the frontier empties or the node cap is hit. The result method reads the parents
 * and centers maps that tick fills, while valid rejects the search once the unit moves, changes
 * traits or sees watched terrain change.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/** Budgeted breadth-first search around a unit for a reachable slot close to its ideal formation position. */
public final class FormationSlotRecovery implements AutoCloseable {
    /**
     * RADIUS limits horizontal distance from origin and HEIGHT limits vertical distance. MAX_NODES
     * caps the size of parents, which counts every accepted cell including the root.
     */
    private static final int RADIUS = 16; private static final int HEIGHT = 8; private static final int MAX_NODES = 2048;

    private static final class Evaluator extends LadderAwareNodeEvaluator {
        /**
         * X and Z are offset from the block corner by half the entity footprint, and Y is the
         * evaluator's floor level; result skips any cell whose Y is not finite.
         */
        Vec3 center(BlockPos pos) { return new Vec3(pos.getX() + entityWidth * 0.5, getFloorLevel(pos), pos.getZ() + entityDepth * 0.5); }
    }

    private final BaseCombatEntity unit;
    private final BlockPos ideal;
    private final Vec3 origin;
    private final GroundPathReuseProfile profile;
    private final Evaluator forward = new Evaluator();
    private final ArrayDeque<BlockPos> pending = new ArrayDeque<>();
    /**
     * Maps each accepted cell to the cell it was reached from, with the root mapped to null.
     * Insertion order is discovery order, so when scores tie in result, the earliest-found cell
     * wins because the comparison there is strict.
     */
    private final Map<BlockPos, BlockPos> parents = new LinkedHashMap<>();
    private final Map<BlockPos, Vec3> centers = new LinkedHashMap<>();
    /**
     * Scratch buffers reused by every expansion, so no arrays are allocated per node.
     */
    private final Node[] neighbors = new Node[64], reverseNeighbors = new Node[64];
    private ExhaustedPathResult watch;
    private boolean initialized, finished, closed;

    public FormationSlotRecovery(BaseCombatEntity unit, BlockPos ideal) {
        this.unit = unit; this.ideal = ideal.immutable(); this.profile = GroundPathReuseProfile.of(unit);
        // Captured once; valid fails if the unit's pathing position later drifts more than one
        // block from here.
        this.origin = SableEntityRotationCompat.getLongDistancePathingPosition(unit.getPathingPositionTarget());
    }

    public boolean valid() {
        return !closed && !unit.isRemoved()
                && profile.equals(GroundPathReuseProfile.of(unit))
                && SableEntityRotationCompat.getLongDistancePathingPosition(unit.getPathingPositionTarget()).distanceToSqr(origin) <= 1.0
                && (watch == null || watch.valid() && watch.validFor(List.of(unit)));
    }

    private boolean initialize(ServerLevel level) {
        BlockPos start = BlockPos.containing(origin);
        // The box reaches 20 blocks horizontally and 12 vertically from start, which covers RADIUS
        // 16 and HEIGHT 8 with a 4-block margin.
        BlockPos min = start.offset(-HEIGHT * 2 - 4, -HEIGHT - 4, -HEIGHT * 2 - 4), max = start.offset(HEIGHT * 2 + 4, HEIGHT + 4, HEIGHT * 2 + 4);
        LoadedPathRegion region = LoadedPathRegion.create(level, min, max, start);
        // A null region leaves initialized false, so the next tick tries again.
        if (region == null) return false;
        var deps = new PathTerrainDependencies();
        // Every terrain read is recorded in deps, so watch can detect changes to exactly the
        // blocks the search depended on.
        region.observeReads(deps::observe, null);
        NodeEvaluator source = unit.getNavigation().getNodeEvaluator();
        for (Evaluator eval : List.of(forward)) {
            // Door, float and fence abilities are copied from the unit's own navigator so that
            // explored steps match its movement rules.
            eval.observeTerrainReads(deps); eval.setAllowGateBreach(false);
            if (source != null) { eval.setCanOpenDoors(source.canOpenDoors()); eval.setCanPassDoors(source.canPassDoors());
                eval.setCanFloat(source.canFloat()); eval.setCanWalkOverFences(source.canWalkOverFences()); }
            eval.prepare(region, unit);
        }
        initialized = true;
        // The watched box includes the max block, hence the +1. The footprint is the collision
        // width rounded up, and at least 1: 0.6 gives 1 and 1.4 gives 2.
        watch = new ExhaustedPathResult(level, new AABB(Vec3.atLowerCornerOf(min), Vec3.atLowerCornerOf(max).add(1, 1, 1)),
                Math.max(1, (int) Math.ceil(unit.getCollisionSizeTarget().getBbWidth())), start, List.of(unit), deps);
        watch.ownedBy(unit); watch.retainUntilChanged(); watch.watchGroundShips();
        Node first = forward.getStart();
        // With no start node the search ends with no cells, so result returns null.
        if (first == null) { finishSearch(); return true; }
        BlockPos root = first.asBlockPos();
        parents.put(root, null); centers.put(root, forward.center(root)); pending.add(root);
        return true;
    }

    public boolean tick() {
        if (finished || closed) return true;
        // Outside a server level the search ends empty, and watch stays null.
        if (!(unit.level() instanceof ServerLevel level)) { finished = true; return true; }
        try (var budget = PathingBudget.open(level, PathingBudget.Lane.GROUP)) {
            // Without budget nothing changes, so the next tick resumes from the same state.
            if (!budget.available()) return false;
            if (!initialized && !initialize(level)) return false;
            if (finished) return true;
            long nodeCost = PathSearchPolicy.nodeCost(unit.getCollisionSizeTarget().getBbWidth(), unit.getCollisionSizeTarget().getBbHeight());
            int slice = 0;
            // Each expansion takes nodeCost from the budget. The loop also stops after 16
            // expansions in one tick or when the cap is reached.
            while (!pending.isEmpty() && parents.size() < MAX_NODES && slice++ < 16 && budget.take(nodeCost)) {
                BlockPos from = pending.removeFirst();
                int count = forward.getNeighbors(neighbors, forward.terrainNode(from));
                for (int i = 0; i < count && parents.size() < MAX_NODES; i++) {
                    Node node = neighbors[i];
                    // A null node or a negative malus marks an impassable neighbour.
                    if (node == null || node.costMalus < 0) continue;
                    BlockPos to = node.asBlockPos();
                    // Bounds are measured from the fractional origin: with origin.x 10.5, x 27
                    // gives 16.5 and is skipped.
                    if (parents.containsKey(to) || Math.abs(to.getX() - origin.x) > RADIUS || Math.abs(to.getZ() - origin.z) > RADIUS || Math.abs(to.getY() - origin.y) > HEIGHT) continue;
                    // Each candidate is charged to the budget again, because it costs a reverse
                    // neighbour lookup.
                    budget.charge(1, nodeCost);
                    // Only keep steps that can be walked back to the node they came from.
                    boolean returns = false; int back = forward.getNeighbors(reverseNeighbors, forward.terrainNode(to));
                    for (int j = 0; j < back; j++) if (reverseNeighbors[j] != null && reverseNeighbors[j].costMalus >= 0 && reverseNeighbors[j].asBlockPos().equals(from)) { returns = true; break; }
                    // Rejected cells are not recorded, so a later neighbour that can be walked
                    // back from may still claim them.
                    if (returns) { parents.put(to, from); centers.put(to, forward.center(to)); pending.addLast(to); }
                }
            }
            // If neither limit is reached, pending carries the frontier into the next tick.
            if (pending.isEmpty() || parents.size() >= MAX_NODES) finishSearch();
        }
        return finished;
    }

    /**
     * Tells watch whether the frontier ran out rather than hitting the cap. Clearing initialized
     * keeps close from calling done a second time.
     */
    private void finishSearch() { finished = true; watch.finish(pending.isEmpty()); forward.done(); initialized = false; }

    /**
     * Arrived members count as neighbours only if they lie within 0.5 blocks of an explored
     * center. The lowest-scoring center that passes validDestination becomes the target, and its
     * parent chain, reversed, forms a path that is not group-managed.
     */
    public Path result(Predicate<Vec3> validDestination, List<Vec3> arrivedMembers) {
        if (!finished || !valid()) return null;
        List<Vec3> neighborPositions = new ArrayList<>();
        for (Vec3 arrived : arrivedMembers) if (centers.values().stream().anyMatch(center -> center.distanceToSqr(arrived) <= 0.5 * 0.5)) neighborPositions.add(arrived);
        BlockPos best = null; double bestScore = Double.POSITIVE_INFINITY; Vec3 idealCenter = Vec3.atBottomCenterOf(ideal);
        for (var entry : centers.entrySet()) {
            Vec3 center = entry.getValue();
            if (!Double.isFinite(center.y)) continue;
            double score = score(center, idealCenter, neighborPositions);
            if (score < bestScore && validDestination.test(center)) { bestScore = score; best = entry.getKey(); }
        }
        if (best == null) return null;
        List<Node> nodes = new ArrayList<>();
        // The walk ends at the root, whose parent is null.
        for (BlockPos walk = best; walk != null; walk = parents.get(walk)) nodes.add(new Node(walk.getX(), walk.getY(), walk.getZ()));
        Collections.reverse(nodes);
        Path path = new GroupPath(nodes, best, true, false); ReturnableGround.setLocalPath(path, true); return path;
    }

    /**
     * Squared horizontal distance, plus a quarter of the squared vertical distance, plus 0.05
     * times the squared distance to the nearest arrived member, or zero if there is none. For a
     * candidate 2 east and 1 up with the nearest member 3 away, the score is 4 + 0.25 + 0.45 =
     * 4.7.
     */
    static double score(Vec3 candidate, Vec3 idealCenter, List<Vec3> arrivedMembers) {
        double dx = candidate.x - idealCenter.x, dz = candidate.z - idealCenter.z, dy = candidate.y - idealCenter.y;
        double neighbor = arrivedMembers.stream().mapToDouble(candidate::distanceToSqr).min().orElse(0.0);
        return dx * dx + dz * dz + 0.25 * dy * dy + 0.05 * neighbor;
    }

    @Override public void close() {
        // Repeat calls do nothing; done is called only while the evaluator is still prepared.
        if (closed) return; closed = true; if (initialized) forward.done();
        if (watch != null) watch.close(); pending.clear(); parents.clear(); centers.clear();
    }
}
