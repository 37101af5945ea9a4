/*
 * Joins a chain of leg paths into one vanilla path, so the base class sees every node in order
 * while followers move leg by leg with a cursor that only moves forward. Calling extended()
 * appends a suffix leg and builds a new path that keeps this one as its predecessor. Validity,
 * proof, proof revision, obstacle refresh and close all walk back through that predecessor chain.
 * A path owns its ground search, its evidence and its extension result, and releases them when
 * closed.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.pathing.DeploymentSearch;
import minelio.hundred_years_war.main.entity.pathing.ExhaustedPathResult;
import minelio.hundred_years_war.main.entity.pathing.PathTerrainDependencies;

public final class NavyHybridPath extends Path implements AutoCloseable {
    private final List<Path> legs;
    private final NavyAnchor destination;
    private final DeploymentSearch ground;
    private final NavyHybridPath predecessor;
    private final ExhaustedPathResult extension;
    private final BaseCombatEntity extensionUnit;
    private final AABB extensionBounds;
    private final Set<AABB> extensionGates;
    private boolean closed, returnable;
    private NavyRouteEvidence evidence;
    private int leg;

    /**
     * Carried into every extension and passed on to the evidence built for that extension's
     * suffix.
     */
    void policy(boolean value) { returnable = value; }
    boolean returnable() { return returnable; }
    /**
     * The path owns its evidence, so replacing it closes the previous evidence first.
     */
    void evidence(NavyRouteEvidence evidence) {
        if (this.evidence != null) this.evidence.close();
        this.evidence = evidence;
    }
    /**
     * Proof needs evidence on every link of the predecessor chain, not just on this path.
     */
    boolean hasProof() { return evidence != null && (predecessor == null || predecessor.hasProof()); }
    /**
     * Three results: false when the path is invalid, the predecessor's result when it is not TRUE
     * (false or null), null when this link has no evidence, otherwise this link's own check.
     */
    Boolean prove() {
        if (!valid()) return false;
        if (predecessor != null) {
            Boolean ready = predecessor.prove();
            if (!Boolean.TRUE.equals(ready)) return ready;
        }
        return evidence == null ? null : evidence.check();
    }
    /**
     * Sums evidence revisions down the chain, e.g. own revision 3 plus predecessor 5 gives 8; a
     * link without evidence adds 0.
     */
    long proofRevision() {
        return (evidence == null ? 0L : evidence.revision())
                + (predecessor == null ? 0L : predecessor.proofRevision());
    }

    NavyHybridPath(List<Path> legs, NavyAnchor destination, BlockPos target, DeploymentSearch ground) {
        this(legs, destination, target, ground, true);
    }

    NavyHybridPath(List<Path> legs, NavyAnchor destination, BlockPos target, DeploymentSearch ground, boolean reachesTarget) {
        this(legs, destination, target, ground, null, null, null, null, reachesTarget);
    }

    /**
     * The extension gate set is taken here as a snapshot; valid() later compares it with a fresh
     * query to notice gates that moved, appeared or vanished.
     */
    private NavyHybridPath(List<Path> legs, NavyAnchor destination, BlockPos target, DeploymentSearch ground,
                           NavyHybridPath predecessor, ExhaustedPathResult extension,
                           BaseCombatEntity extensionUnit, AABB extensionBounds, boolean reachesTarget) {
        super(flatten(legs), target, reachesTarget);
        this.legs = List.copyOf(legs);
        this.destination = destination;
        this.ground = ground;
        this.predecessor = predecessor;
        this.extension = extension;
        this.extensionUnit = extensionUnit;
        this.extensionBounds = extensionBounds;
        this.extensionGates = extensionBounds == null ? Set.of()
                : new HashSet<>(GateIndex.pathObstacles(extensionUnit, extensionBounds, false));
    }

    /**
     * The new path has no ground search and starts its own leg cursor at 0. Its evidence covers
     * only the suffix, and is built only when a unit is given.
     */
    NavyHybridPath extended(Path suffix, NavyAnchor destination, BlockPos target,
                            ExhaustedPathResult extension, BaseCombatEntity unit, AABB bounds) {
        List<Path> joined = new ArrayList<>(legs);
        joined.add(suffix);
        NavyHybridPath extended = new NavyHybridPath(joined, destination, target, null, this,
                extension, unit, bounds, true);
        extended.policy(returnable);
        if (unit != null) extended.evidence(new NavyRouteEvidence(unit, List.of(suffix),
                new PathTerrainDependencies(), true, returnable));
        return extended;
    }

    // Marks this path closed and releases only its own extension and proof;
    // the ground search and predecessor are left open.
    void discardExtension() {
        // Setting closed invalidates this path. It also makes a later close() do nothing.
        closed = true;
        if (extension != null) extension.close();
        if (evidence != null) evidence.close();
    }

    private static List<Node> flatten(List<Path> legs) {
        // Nodes are appended in leg order. A node repeated where two legs meet is kept twice.
        List<Node> nodes = new ArrayList<>();
        for (Path path : legs)
            for (int i = 0; i < path.getNodeCount(); i++) nodes.add(path.getNode(i));
        return nodes;
    }

    public List<Path> legs() { return legs; }
    public int legIndex() { return leg; }
    /**
     * Returns null once the cursor has passed the last leg.
     */
    public Path current() { return leg < legs.size() ? legs.get(leg) : null; }
    public NavyAnchor destination() { return destination; }
    /**
     * No bounds check here; once past the end, isDone() reports true.
     */
    public void nextLeg() { leg++; }
    public static boolean isGroundLeg(Path path) { return path instanceof GroundLeg; }

    /**
     * A path is invalid if it is closed, or if any of its owned resources or its predecessor has
     * become invalid.
     */
    public boolean valid() {
        if (closed || ground != null && !ground.valid()
                || predecessor != null && !predecessor.valid()
                || evidence != null && !evidence.valid()) return false;
        if (extension != null && !extension.validFor(
                extensionUnit == null ? List.of() : List.of(extensionUnit))) return false;
        // Any difference between the live gate obstacles and the snapshot taken at construction
        // invalidates the path.
        if (extensionBounds != null && !extensionGates.equals(new HashSet<>(
                GateIndex.pathObstacles(extensionUnit, extensionBounds, false)))) return false;
        // While canReach() holds, only deck legs from the cursor onward are rechecked. Otherwise
        // every deck leg is rechecked from the first one.
        for (int i = canReach() ? leg : 0; i < legs.size(); i++)
            if (legs.get(i) instanceof DeckPath deck && !deck.valid()) return false;
        return true;
    }

    public boolean canFollow(NavyAnchor current) {
        if (!valid()) return false;
        // Only deck legs that are not yet finished must accept the current anchor.
        for (int i = leg; i < legs.size(); i++)
            if (legs.get(i) instanceof DeckPath deck && !deck.canFollow(current)) return false;
        return true;
    }

    public void refreshObstacles() {
        if (ground != null) ground.refreshObstacles();
        // Predecessors may hold their own ground searches, so their obstacles are refreshed too.
        if (predecessor != null) predecessor.refreshObstacles();
    }
    /**
     * Done is measured by the leg cursor, not by the base class node index.
     */
    @Override public boolean isDone() { return leg >= legs.size(); }

    @Override
    public void close() {
        // The guard makes close idempotent. Closing releases the whole chain back through its
        // predecessors.
        if (!closed) {
            closed = true;
            if (ground != null) ground.close();
            if (evidence != null) evidence.close();
            if (extension != null) extension.close();
            if (predecessor != null) predecessor.close();
        }
    }

    /**
     * Ground leg built from exact positions. Needs at least one point, because its target is the
     * block that contains the last point.
     */
    static final class GroundLeg extends Path {
        private final List<Vec3> points;
        GroundLeg(List<Vec3> points) {
            super(new ArrayList<>(points.stream().map(BlockPos::containing)
                            .map(p -> new Node(p.getX(), p.getY(), p.getZ())).toList()),
                    BlockPos.containing(points.get(points.size() - 1)), true);
            this.points = List.copyOf(points);
        }
        /**
         * Gives back the stored exact position, not a position derived from the node's block.
         */
        @Override public Vec3 getEntityPosAtNode(Entity entity, int index) { return points.get(index); }
        /**
         * Two ground legs match only when their exact point lists are equal.
         */
        @Override public boolean sameAs(Path other) {
            return other instanceof GroundLeg ground && points.equals(ground.points);
        }
    }
}
