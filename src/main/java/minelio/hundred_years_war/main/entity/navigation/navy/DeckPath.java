/*
 * A pathfinding Path whose nodes are navy anchors. Each anchor is either a world position or a
 * local position on a ship surface. Node positions are recomputed from the current surface
 * placement every time they are read, so the path follows moving ships. The constructor
 * precomputes a few things: bridge legs and waypoints, span points that keep bridge anchors at a
 * fixed fraction of the bridge's length, and the last node index at which each surface is used.
 * The remaining-surface checks (valid, canFollow, hasRemainingBridges) use those last indices
 * against the next node index, so surfaces already left behind are ignored.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;

/** Path whose nodes follow navy anchors, resolved against their surfaces when read. */
public final class DeckPath extends Path {
    private final Level level;
    private final List<NavyAnchor> anchors;
    private final NavyAnchor requestedDestination;
    private final boolean returnable;
    private final List<SurfaceUse> surfaces;
    private final List<DeckBridgeEntryCollision.Leg> bridgeLegs;
    private final DeckBridgeWaypoints bridgeWaypoints;
    /**
     * Keyed by anchor index, only for anchors on non-deck surfaces that fall within the first
     * part's length.
     */
    private final Map<Integer, SpanPoint> spanPoints = new HashMap<>();
    /**
     * When set, this overrides the target reported by getTarget().
     */
    private Vec3 landDestination;
    private boolean shoreReleased;
    /**
     * lastNode is the highest anchor index that uses this surface.
     */
    private record SurfaceUse(NavyAnchor anchor, int lastNode) {}
    private record SpanPoint(double fraction, double side, double height) {}

    public DeckPath(Level level, List<NavyAnchor> anchors, boolean returnable) {
        // The destination defaults to the last anchor and the path counts as reaching it. anchors
        // must not be empty.
        this(level, anchors, returnable, anchors.get(anchors.size() - 1), true);
    }

    public DeckPath(Level level, List<NavyAnchor> anchors, boolean returnable,
                    NavyAnchor destination, boolean reached) {
        // The parent's nodes are world positions at construction time. They serve only as a
        // fallback when an anchor no longer resolves.
        super(nodes(level, anchors), BlockPos.containing(
                anchors.get(anchors.size() - 1).world(level)), reached);
        this.requestedDestination = destination;
        this.level = level;
        this.anchors = List.copyOf(anchors);
        this.returnable = returnable;
        this.bridgeLegs = DeckBridgeEntryCollision.index(this.anchors);
        this.bridgeWaypoints = DeckBridgeWaypoints.index(level, this.anchors, bridgeLegs);
        for (int i = 0; i < anchors.size(); i++) {
            NavyAnchor anchor = anchors.get(i);
            NavySurface surface = anchor.isWorld() ? null : anchor.resolve(level);
            if (surface == null || surface.isDeck() || surface.bounds().parts().isEmpty()) continue;
            // Half the bridge length, less a 0.03 margin, taken from the first bounds part.
            double half = surface.bounds().parts().get(0).half().z - 0.03;
            if (half > 0 && Math.abs(anchor.local().z) <= half + 0.001) {
                // For example, with half = 4.97 and local z = 2.485 the fraction is 0.75. anchor()
                // later rebuilds z as 0.25 times the current length.
                spanPoints.put(i, new SpanPoint(.5 + anchor.local().z / (2 * half),
                        anchor.local().x, anchor.local().y));
            }
        }
        // A repeated put overwrites the value but keeps first-insertion order. Anchors on surfaces
        // A, B, A therefore give A→lastNode 2 and B→lastNode 1.
        LinkedHashMap<UUID, SurfaceUse> uses = new LinkedHashMap<>();
        for (int i = 0; i < anchors.size(); i++) {
            uses.put(anchors.get(i).surface(), new SurfaceUse(anchors.get(i), i));
        }
        this.surfaces = List.copyOf(uses.values());
    }

    private static List<Node> nodes(Level level, List<NavyAnchor> anchors) {
        List<Node> result = new ArrayList<>();
        for (NavyAnchor anchor : anchors) {
            BlockPos p = BlockPos.containing(anchor.world(level));
            result.add(new Node(p.getX(), p.getY(), p.getZ()));
        }
        return result;
    }

    boolean hasRemainingBridges() {
        // A surface counts as a bridge here when its UUID differs from its ship's.
        for (SurfaceUse use : surfaces) if (use.lastNode >= getNextNodeIndex()
                && !use.anchor.isWorld() && !use.anchor.ship().equals(use.anchor.surface())) return true;
        return false;
    }

    /** The bridge crossing still ahead: the earliest leg whose span has not finished. */
    @Nullable DeckBridgeEntryCollision.Leg bridgeLeg() {
        // Binary search for the first leg whose last() is not behind the next node. It assumes the
        // legs are ordered by last(). With lasts 3, 7, 12 and next node 5, it returns the leg
        // ending at 7.
        int low = 0, high = bridgeLegs.size();
        while (low < high) {
            // + binds tighter than >>>, so this is (low + high) >>> 1, and the unsigned shift
            // keeps an overflowing sum positive.
            int middle = low + high >>> 1;
            if (bridgeLegs.get(middle).last() < getNextNodeIndex()) low = middle + 1; else high = middle;
        }
        return low < bridgeLegs.size() ? bridgeLegs.get(low) : null;
    }

    @Nullable DeckBridgeEntryCollision.Leg bridgeWaypoint(int index) { return bridgeWaypoints.bridge(index); }
    boolean entryWaypoint(int index) { return bridgeWaypoints.entry(index); }

    boolean usesRemainingBridge(UUID bridge) {
        for (SurfaceUse use : surfaces) if (use.lastNode >= getNextNodeIndex()
                && use.anchor.surface().equals(bridge) && !use.anchor.ship().equals(bridge)) return true;
        return false;
    }

    @Nullable NavyAnchor exitBridge() {
        // Only when the path reaches a world destination through a final world anchor.
        if (!canReach() || !requestedDestination.isWorld()
                || !anchors.get(anchors.size() - 1).isWorld()) return null;
        NavyAnchor last = null;
        for (int i = anchors.size() - 1; i >= 0; i--) if (!anchors.get(i).isWorld()) { last = anchors.get(i); break; }
        // Null when no surface anchor exists or the last one is the ship's own surface.
        if (last == null || last.ship().equals(last.surface())) return null;
        // Every surface anchor still ahead must be on that same bridge. Otherwise another surface
        // lies in between and there is nothing to exit yet.
        for (int i = getNextNodeIndex(); i < anchors.size(); i++) {
            NavyAnchor next = anchors.get(i);
            if (!next.isWorld() && !next.surface().equals(last.surface())) return null;
        }
        return last;
    }

    /**
     * Skips to the end, so the path reads as finished while shoreReleased records why.
     */
    void releaseToShore() { shoreReleased = true; setNextNodeIndex(getNodeCount()); }
    boolean shoreReleased() { return shoreReleased; }

    public boolean returnable() { return returnable; }
    NavyAnchor queryOrigin() { return anchors.get(0); }
    public NavyAnchor anchor(int index) {
        NavyAnchor anchor = anchors.get(index);
        SpanPoint point = spanPoints.get(index);
        NavySurface surface = point == null ? null : anchor.resolve(level);
        // Anchors without a span point, or whose surface is gone or has no parts, come back
        // unchanged.
        if (surface == null || surface.bounds().parts().isEmpty()) return anchor;
        // The current length with the same 0.03 margin, so a bridge that has changed length keeps
        // the anchor at its original proportion.
        double length = 2.0 * (surface.bounds().parts().get(0).half().z - 0.03);
        return new NavyAnchor(anchor.ship(), anchor.surface(), new Vec3(
                point.side, point.height, (point.fraction - .5) * length));
    }
    public NavyAnchor destination() { return requestedDestination; }

    /** Joins two anchor lists, dropping anchors that repeat the one before them. */
    static List<NavyAnchor> mergeVerifiedAnchors(List<NavyAnchor> prefix, List<NavyAnchor> suffix) {
        List<NavyAnchor> joined = new ArrayList<>(prefix);
        for (NavyAnchor next : suffix) {
            // Only adjacent repeats are dropped, so [A,B] joined with [B,C] gives [A,B,C], while
            // [A,B] with [A] keeps both As.
            if (!joined.isEmpty() && joined.get(joined.size() - 1).equals(next)) continue;
            joined.add(next);
        }
        return joined;
    }
    /** Joins an approach path and a crossing path that starts where the approach ends,
     * or returns null when they do not fit together. */
    @Nullable static DeckPath append(Level level, DeckPath approach, DeckPath crossing) {
        if (approach.returnable != crossing.returnable
                || !approach.anchors.get(approach.anchors.size() - 1).equals(crossing.anchor(0))) return null;
        List<NavyAnchor> joined = new ArrayList<>(approach.anchors);
        for (int i = 0; i < crossing.getNodeCount(); i++) {
            NavyAnchor next = crossing.anchor(i);
            // Drops the shared join anchor. The joined path reaches only if both halves did.
            if (i == 0 && joined.get(joined.size() - 1).equals(next)) continue;
            joined.add(next);
        }
        return new DeckPath(level, joined, crossing.returnable, crossing.destination(),
                approach.canReach() && crossing.canReach());
    }

    /** Carries the progress of a prefix path over to this path when this path starts with it. */
    boolean continueAfter(DeckPath prefix) {
        // The prefix must match this path's anchors element by element. Only its progress index is
        // copied, capped at this path's node count.
        if (prefix == null || prefix.anchors.size() > anchors.size()) return false;
        for (int i = 0; i < prefix.anchors.size(); i++) {
            if (!anchors.get(i).equals(prefix.anchors.get(i))) return false;
        }
        setNextNodeIndex(Math.min(prefix.getNextNodeIndex(), getNodeCount()));
        return true;
    }

    /** Marks this path as continuing on land toward the given target. */
    public DeckPath continuingOnLand(@Nullable Vec3 target) {
        // Mutates this path and returns it for chaining.
        this.landDestination = target;
        return this;
    }

    @Nullable public Vec3 landDestination() { return landDestination; }
    @Nullable public Vec3 projectNode(Entity entity, int index) {
        return NavySurfaceQuery.project(entity, anchor(index));
    }

    public boolean valid() {
        for (SurfaceUse use : surfaces) {
            // Surfaces whose last use is behind the next node are no longer checked.
            if (use.lastNode >= getNextNodeIndex() && !use.anchor.isWorld()
                    && use.anchor.resolve(level) == null) return false;
        }
        return true;
    }

    /** Checks that the remaining surfaces still exist and may be traversed;
     * world anchors need their chunk loaded. */
    public boolean canFollow(@Nullable NavyAnchor current) {
        for (SurfaceUse use : surfaces) {
            if (use.lastNode < getNextNodeIndex()) continue;
            NavyAnchor anchor = use.anchor;
            if (anchor.isWorld()) {
                // A world anchor's local position is its world position, so it selects the chunk
                // directly.
                if (!level.hasChunkAt(BlockPos.containing(anchor.local()))) return false;
                continue;
            }
            NavySurface surface = anchor.resolve(level);
            if (surface == null) return false;
            // Deck surfaces always pass. Other surfaces need NavyConnections to allow traversal
            // from the current anchor.
            if (!surface.isDeck() && !NavyConnections.allowsTraversal(
                    surface.owner(), surface.id(), current)) return false;
        }
        return true;
    }

    @Override public Vec3 getEntityPosAtNode(
            Entity entity, int index) {
        Vec3 resolved = projectNode(entity, index);
        Vec3 marker = anchor(index).world(level);
        // Falls back to the anchor's world marker, then to the entity's own position, when
        // projection fails.
        return resolved != null ? resolved : marker != null ? marker : entity.position();
    }

    @Override public BlockPos getTarget() {
        if (landDestination != null) return BlockPos.containing(landDestination);
        Vec3 resolved = destination().world(level);
        return resolved == null ? super.getTarget() : BlockPos.containing(resolved);
    }

    @Override public Node getNode(int index) {
        // Recomputed on every read so nodes follow moving surfaces. The construction-time node is
        // used only if the anchor no longer resolves.
        Vec3 resolved = anchor(index).world(level);
        if (resolved == null) return super.getNode(index);
        BlockPos p = BlockPos.containing(resolved);
        return new Node(p.getX(), p.getY(), p.getZ());
    }

    @Override public Node getEndNode() { return getNode(getNodeCount() - 1); }
    public BlockPos getNodePos(int index) { return getNode(index).asBlockPos(); }
    @Override public BlockPos getNextNodePos() { return getNodePos(getNextNodeIndex()); }
    public Node getNextNode() { return getNode(getNextNodeIndex()); }

    @Override public boolean sameAs(@Nullable Path other) {
        // Compares anchor lists only. Progress, destination and land target are ignored.
        return other instanceof DeckPath deck && anchors.equals(deck.anchors);
    }
}
