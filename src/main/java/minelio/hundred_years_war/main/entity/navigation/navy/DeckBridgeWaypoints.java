/*
 * Maps each waypoint index of a deck path to the bridge Leg it belongs to, and records whether
 * that waypoint is an entry. index looks up each leg's connection and builds the short deck
 * approach segments at both ends in each ship's local frame. markLeg then tags the leg's own
 * anchors plus the neighbouring deck anchors that lie on those segments. bridge and entry answer
 * per-index queries and return null or false outside the path.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.BitSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;

final class DeckBridgeWaypoints {
    /**
     * Straight approach segment in the local frame of ship. contains accepts only anchors on that
     * ship's deck (ship and surface both equal to it) that lie within 1.0E-4 of the segment, found
     * by clamping the projection onto it.
     */
    record Assist(UUID ship, Vec3 start, Vec3 end) {
        boolean contains(NavyAnchor anchor) {
            if (!anchor.ship().equals(ship) || !anchor.surface().equals(ship))
                return false;
            Vec3 delta = end.subtract(start);
            double length = delta.lengthSqr();
            double fraction = length < 1.0E-12D ? 0.0D
                    : Math.max(0.0D, Math.min(1.0D, anchor.local().subtract(start)
                    .dot(delta) / length));
            // The anchor must lie on the segment from start to end.
            return anchor.local().distanceToSqr(start.add(delta.scale(fraction))) <= 1.0E-8D;
        }
    }

    /**
     * One slot per anchor; a later leg overwrites an earlier one at a shared index.
     */
    private final DeckBridgeEntryCollision.Leg[] bridges;
    private final BitSet entries = new BitSet();

    DeckBridgeWaypoints(int count) {
        bridges = new DeckBridgeEntryCollision.Leg[count];
    }

    static DeckBridgeWaypoints index(Level level, List<NavyAnchor> anchors,
                                     List<DeckBridgeEntryCollision.Leg> legs) {
        DeckBridgeWaypoints result = new DeckBridgeWaypoints(anchors.size());
        for (DeckBridgeEntryCollision.Leg leg : legs) {
            AbstractGalleyEntity owner = NavyIndex.get(level, leg.owner());
            if (owner == null)
                continue;
            // Only a connection that starts at the leg's owner and has a span is used; a leg
            // without one gets no marks.
            NavyConnection edge = owner.getNavyConnections().stream()
                    .filter(link -> link.id().equals(leg.bridge()) && link.from().equals(leg.owner())
                            && link.hasSpan()).findFirst().orElse(null);
            if (edge == null)
                continue;
            NavyFrame fromFrame = owner.getNavyFrame();
            NavyFrame toFrame = NavyConnections.endFrame(owner, edge, 1.0F);
            if (toFrame == null)
                continue;
            List<Vec3> route = NavyConnections.route(owner, edge, fromFrame, toFrame);
            // Approach segments on the deck at each end; shore bridges have none on the far end.
            Assist from = new Assist(edge.from(), fromFrame.local(route.get(0)), fromFrame.local(route.get(1)));
            Assist to = edge.shore() ? null
                    : new Assist(edge.to(), toFrame.local(route.get(2)), toFrame.local(route.get(3)));
            result.markLeg(anchors, leg, from, to);
        }
        return result;
    }

    /**
     * The leg's first anchor is its entry. Anchors walking back along the entry segment are also
     * entries, while anchors walking forward along the exit segment are not. The entry segment is
     * from for a +1 leg and to for a -1 leg, so on a shore bridge a -1 leg has no entry segment
     * and a +1 leg no exit segment.
     */
    void markLeg(List<NavyAnchor> anchors, DeckBridgeEntryCollision.Leg leg,
                 Assist from, @Nullable Assist to) {
        // Mark the leg's own waypoints, then the adjoining waypoints on the entry and exit segments.
        for (int i = leg.first(); i <= leg.last(); i++)
            mark(i, leg, i == leg.first());
        Assist entry = leg.direction() > 0 ? from : to;
        Assist exit = leg.direction() > 0 ? to : from;
        for (int i = leg.first() - 1; i >= 0 && entry != null && entry.contains(anchors.get(i)); i--)
            mark(i, leg, true);
        for (int i = leg.last() + 1; i < anchors.size() && exit != null && exit.contains(anchors.get(i)); i++)
            mark(i, leg, false);
    }

    private void mark(int index, DeckBridgeEntryCollision.Leg leg, boolean entry) {
        // The final anchor has no outgoing segment and therefore can never be a bridge move.
        if (index >= bridges.length - 1)
            return;
        bridges[index] = leg;
        entries.set(index, entry);
    }

    @Nullable
    DeckBridgeEntryCollision.Leg bridge(int index) {
        return index >= 0 && index < bridges.length ? bridges[index] : null;
    }

    boolean entry(int index) {
        return index >= 0 && index < bridges.length && entries.get(index);
    }
}
