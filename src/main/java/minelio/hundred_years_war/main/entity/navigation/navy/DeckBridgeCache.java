/*
 * Decides whether a mob can walk between two anchors over a ship's bridge connection, and
 * remembers each answer per level and per game tick. crossing gathers the connections of the
 * source and target ships and resolves each one's live owner, frames and route. It maps both
 * anchors into world space and calls permits, caching the result under a key that holds every
 * input the result depends on. permits checks the body's capability and the route geometry, and
 * checks that both endpoints lie on the route within a lane sized to the body. It then walks the
 * route sections between the two positions, rejecting any slope beyond the body's step or drop.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;

/** Per-world, per-tick memo of bridge crossing checks. */
final class DeckBridgeCache
{
	/**
	 * Holds every input that affects permits, so a cached answer is reused only when all of these
	 * compare equal; occupiedStart is included because it lets permits skip the start check.
	 */
	private record Key(NavyAnchor from, NavyAnchor to, DeckLocalGraph.Capability capability, NavyConnection edge, NavyFrame owner, NavyFrame other, List<Vec3> route, boolean occupiedStart) {}
	/**
	 * WeakHashMap lets a level's state go once the level is no longer referenced elsewhere.
	 */
	private static final Map<Level, State> WORLDS = new WeakHashMap<>();

	private DeckBridgeCache() {}

	private static final class State
	{
		/**
		 * Starts at Long.MIN_VALUE so the first call in a level never matches the game time and
		 * takes the clearing path.
		 */
		long tick = Long.MIN_VALUE;
		final Map<Key, Boolean> crossings = new HashMap<>();
	}

	static boolean matchesActualSource(NavyAnchor from, NavyAnchor actual)
	{
		return sameCarrier(from, actual) &&
		       DeckActorOrigins.matchesCapture(from, actual);
	}

	/**
	 * A finite anchor on a bridge surface: not in the world frame, and its surface differs from
	 * its ship, since bridge anchors use the connection id as their surface.
	 */
	private static boolean bridgeAnchor(NavyAnchor point)
	{
		return point != null && point.finite() && !point.isWorld() && !point.ship().equals(point.surface());
	}

	/**
	 * Both anchors stand on the same bridge of the same ship.
	 */
	private static boolean sameCarrier(NavyAnchor first, NavyAnchor second)
	{
		return bridgeAnchor(first) && bridgeAnchor(second) && first.ship().equals(second.ship()) && first.surface().equals(second.surface());
	}

	/**
	 * Returns true as soon as any connection of either ship permits the move, and false for null
	 * or non-finite anchors or when no connection qualifies; returnable only changes the drop
	 * allowance through DeckTraversal.fall.
	 */
	static boolean crossing(Mob mob, NavyAnchor from, NavyAnchor to, boolean returnable)
	{
		if (from == null || to == null || !from.finite() || !to.finite()) return false;
		Entity body = DeckTraversal.body(mob);
		DeckLocalGraph.Capability capability = new DeckLocalGraph.Capability(body.getBbWidth(), body.getBbHeight(), DeckTraversal.step(mob), DeckTraversal.fall(mob, returnable));
		// Keyed by connection id, so an edge listed by both ships is checked once, with the source
		// ship's edges first.
		Map<UUID, NavyConnection> nearby = new LinkedHashMap<>();
		collect(NavyIndex.get(mob.level(), from.ship()), nearby);
		if (!from.ship().equals(to.ship())) collect(NavyIndex.get(mob.level(), to.ship()), nearby);
		for (NavyConnection hint : nearby.values())
		{
			AbstractGalleyEntity owner = NavyIndex.get(mob.level(), hint.from());
			if (owner == null || !owner.isAlive()) continue;
			// The indexed hint may be stale, so the live edge with the same id is looked up on its
			// owner; if none is found, the edge is skipped.
			NavyConnection edge = owner.getNavyConnections().stream()
					.filter(candidate -> candidate.id().equals(hint.id()))
					.findFirst().orElse(null);
			// When the edge refuses new traversals, permission is checked against the anchor the
			// body currently stands on instead of the source anchor.
			NavyAnchor permission = edge != null && !edge.acceptsNewTraversal() ? NavyPlatformService.anchor(body) : from;
			if (edge == null || !edge.hasSpan() ||
			    (!edge.allowsTraversal(from) && !edge.allowsTraversal(permission))) continue;
			if (!belongs(from, edge) || !belongs(to, edge)) continue;
			AbstractGalleyEntity other = edge.shore() ? null : NavyIndex.get(mob.level(), edge.to());
			if (!edge.shore() && (other == null || !other.isAlive())) continue;
			NavyFrame a = owner.getNavyFrame();
			NavyFrame b = other == null ? NavyFrame.WORLD : other.getNavyFrame();
			List<Vec3> route = NavyConnections.route(owner, edge, a, b);
			Vec3 start = world(from, edge, a, b, route);
			Vec3 end = world(to, edge, a, b, route);
			// The merged body boxes at both endpoints must lie in loaded terrain; otherwise the
			// edge is skipped and nothing is cached.
			if (start == null || end == null || !NavyShore.loaded(mob.level(),
					NavySurfaceQuery.body(start, capability.width(), capability.height())
							.minmax(NavySurfaceQuery.body(end, capability.width(), capability.height())))) continue;
			State state = WORLDS.computeIfAbsent(mob.level(), ignored -> new State());
			// A new game tick drops every cached answer, so results never outlive the tick that
			// computed them.
			if (state.tick != mob.level().getGameTime())
			{
				state.crossings.clear();
				state.tick = mob.level().getGameTime();
			}
			// The body's actual anchor is fetched only when the move starts on this very bridge;
			// occupiedStart then needs it on the same bridge as from and either matching the
			// captured source or owned by the mob.
			boolean bridgeOrigin = from.ship().equals(edge.from()) && from.surface().equals(edge.id());
			NavyAnchor actual = bridgeOrigin ? NavyPlatformService.actualAnchor(body) : null;
			boolean occupiedStart = sameCarrier(from, actual) &&
					(matchesActualSource(from, actual) ||
					 DeckActorOrigins.owns(mob, from));
			Key key = new Key(from, to, capability, edge.topologyKey(), a, b, route, occupiedStart);
			Boolean known = state.crossings.get(key);
			// A cached false moves on to the next edge rather than ending the search.
			if (known != null)
			{
				NavyPathPerf.count(NavyPathPerf.current(), "sharedBridgeHit", 1L);
				if (known) return true;
				continue;
			}
			// Passes whichever anchor the edge accepted, preferring from.
			boolean clear = permits(edge, route, from, to, start, end, capability, edge.allowsTraversal(from) ? from : permission, occupiedStart);
			// Clearing the whole map at 4096 entries caps memory during one busy tick.
			if (state.crossings.size() >= 4096) state.crossings.clear();
			state.crossings.put(key, clear);
			NavyPathPerf.count(NavyPathPerf.current(), "sharedBridgeContract", 1L);
			if (clear) return true;
		}
		return false;
	}

	/**
	 * Dead or missing ships add nothing, and putIfAbsent keeps the first edge seen for an id.
	 */
	private static void collect(AbstractGalleyEntity ship, Map<UUID, NavyConnection> edges)
	{
		if (ship == null || !ship.isAlive()) return;
		for (NavyConnection edge : ship.getNavyConnections()) edges.putIfAbsent(edge.id(), edge);
	}

	/**
	 * World anchors fit only shore edges; hull anchors fit the owner ship, or the far ship of a
	 * ship-to-ship edge; bridge anchors fit only the owner's surface with this edge's id.
	 */
	private static boolean belongs(NavyAnchor point, NavyConnection edge)
	{
		if (point.isWorld())
			return edge.shore() && (point.ship().equals(edge.from()) || point.ship().equals(NavyAnchor.WORLD));
		if (point.ship().equals(point.surface()))
			return point.ship().equals(edge.from()) || (!edge.shore() && point.ship().equals(edge.to()));
		return point.ship().equals(edge.from()) && point.surface().equals(edge.id());
	}

	/**
	 * World anchors are already in world space, and hull anchors go through their own ship's
	 * frame.
	 */
	private static Vec3 world(NavyAnchor point, NavyConnection edge, NavyFrame owner, NavyFrame other, List<Vec3> route)
	{
		if (point.isWorld()) return point.local();
		if (point.ship().equals(point.surface())) return (point.ship().equals(edge.from()) ? owner : other).world(point.local());
		// Bridge anchors are local to a frame centred on the span's midpoint, with axes side,
		// forward×side and forward.
		Vec3 start = route.get(1), end = route.get(2);
		Vec3 forward = end.subtract(start).normalize();
		Vec3 side = new Vec3(0.0, 1.0, 0.0).cross(forward).normalize();
		// A vertical or zero-length span makes side degenerate, so null is returned and crossing
		// skips the edge.
		if (side.lengthSqr() < 0.99D) return null;
		NavyFrame bridge = new NavyFrame(start.add(end).scale(0.5D), side, forward.cross(side).normalize(), forward);
		return bridge.world(point.local());
	}

	/**
	 * Uses from itself as the permission anchor and assumes no occupied start.
	 */
	static boolean permits(NavyConnection edge, List<Vec3> route, NavyAnchor from, NavyAnchor to,
							Vec3 start, Vec3 end, DeckLocalGraph.Capability capability)
	{
		return permits(edge, route, from, to, start, end, capability, from);
	}

	static boolean permits(NavyConnection edge, List<Vec3> route, NavyAnchor from, NavyAnchor to,
							Vec3 start, Vec3 end, DeckLocalGraph.Capability capability,
							NavyAnchor permission)
	{
		return permits(edge, route, from, to, start, end, capability, permission, false);
	}

	static boolean permits(NavyConnection edge, List<Vec3> route, NavyAnchor from, NavyAnchor to,
							Vec3 start, Vec3 end, DeckLocalGraph.Capability capability,
							NavyAnchor permission, boolean occupiedStart)
	{
		// The route must have four points: owner section, span and far section. Width plus 0.12
		// must fit within 2.2, so width 0.6 passes and 2.1 fails.
		if (!edge.hasSpan() || !edge.allowsTraversal(permission) || route.size() != 4 ||
		    !belongs(from, edge) || !belongs(to, edge) ||
		    !Double.isFinite(capability.width()) || !Double.isFinite(capability.height()) ||
		    capability.width() <= 0.0D || capability.height() <= 0.0D ||
		    capability.width() + 0.12D > 2.2D ||
		    !Double.isFinite(capability.step()) || !Double.isFinite(capability.drop()) ||
		    capability.step() < 0.0D || capability.drop() < 0.0D) return false;
		for (Vec3 point : route) if (!finite(point)) return false;
		if (!finite(start) || !finite(end)) return false;
		Vec3 span = route.get(2).subtract(route.get(1));
		double horizontal = Math.sqrt(span.horizontalDistanceSqr());
		// The span route[1]→route[2] must cover at least 0.5 horizontally, be at most 17 long, and
		// be no steeper than 60 degrees, since |y| must not exceed horizontal·√3.
		if (horizontal < 0.5D || span.length() > 17.0D || Math.abs(span.y) > horizontal * Math.sqrt(3.0D)) return false;
		// The end is always checked, even when the occupied-start shortcut below would skip the
		// start check.
		if (!onRoute(to, end, edge, route, capability)) return false;
		// Moving to or from the world is limited by the body's step and drop between the shore
		// point route[2] and the world endpoint.
		if (from.isWorld() && !shoreHeight(start, route.get(2), capability)) return false;
		if (to.isWorld() && !shoreHeight(route.get(2), end, capability)) return false;
		// A body already occupying the bridge may move along it, onto an exact
		// hull point of the route, or onto the shore without rechecking its start.
		if (occupiedStart && from.surface().equals(edge.id()) &&
			 (to.surface().equals(edge.id()) ||
			  certifiedHullAssist(to, end, edge, route) ||
			  (edge.shore() && to.isWorld())))
			return true;
		if (!onRoute(from, start, edge, route, capability)) return false;
		// A direct move from one ship's hull to another ship's hull is rejected.
		if (!from.isWorld() && !to.isWorld() && from.ship().equals(from.surface()) &&
			 to.ship().equals(to.surface()) && !from.ship().equals(to.ship()))
			return false;
		// Positions are arc lengths along the route, and the direction decides whether a section's
		// rise counts as a climb or a drop.
		double startAlong = along(route, start), endAlong = along(route, end);
		boolean forward = endAlong >= startAlong;
		double first = Math.min(startAlong, endAlong), last = Math.max(startAlong, endAlong);
		double prefix = 0.0D;
		for (int i = 1; i < route.size(); i++)
		{
			Vec3 delta = route.get(i).subtract(route.get(i - 1));
			double sectionStart = prefix;
			prefix += delta.length();
			// Only sections overlapping the travelled interval [first, last] are checked, with a
			// 1e-6 tolerance at each end.
			if (prefix <= first + 0.000001D || sectionStart >= last - 0.000001D) continue;
			double run = Math.sqrt(delta.horizontalDistanceSqr());
			// Scale the section's rise to at most a 0.1 horizontal run, so long
			// sections are judged by their slope rather than their total rise.
			double rise = delta.y * (forward ? 1 : -1) *
					(run < 1.0E-6D ? 1.0D : Math.min(1.0D, 0.1D / run));
			// For example, run 2 and y 1 moving forward give rise 0.05, well under a 0.6 step; a
			// nearly vertical section keeps its full rise.
			if (rise > capability.step() + 0.03D || -rise > capability.drop() + 0.03D) return false;
		}
		return true;
	}

	/**
	 * Whether a hull anchor lies exactly on the route section that belongs to
	 * its ship.
	 */
	private static boolean certifiedHullAssist(NavyAnchor point, Vec3 world,
			NavyConnection edge, List<Vec3> route)
	{
		if (point.isWorld() || !point.ship().equals(point.surface())) return false;
		// Only the owner's or the other ship's section of this route qualifies.
		int section = point.ship().equals(edge.from()) ? 0
				: !edge.shore() && point.ship().equals(edge.to()) ? 2 : -1;
		if (section < 0) return false;
		// t clamps the projection to the section, and a zero-length section uses its start point.
		Vec3 a = route.get(section), delta = route.get(section + 1).subtract(a);
		double length = delta.lengthSqr();
		double t = length < 1.0E-12D ? 0.0D
				: Math.max(0.0D, Math.min(1.0D,
					world.subtract(a).dot(delta) / length));
		// Squared distance 1e-8 means the point must be within 1e-4 of the section.
		return world.distanceToSqr(a.add(delta.scale(t))) <= 1.0E-8D;
	}

	private static boolean onRoute(NavyAnchor point, Vec3 world, NavyConnection edge,
									List<Vec3> route,
									DeckLocalGraph.Capability capability)
	{
		if (point.isWorld())
		{
			// A world anchor must be within 4 horizontally of the landing point route[2], not
			// behind it along the inland direction, and within 1.13 of the span's centre line.
			Vec3 delta = world.subtract(route.get(2));
			Vec3 inland = route.get(2).subtract(route.get(1)).multiply(1.0D, 0.0D, 1.0D).normalize();
			double along = delta.dot(inland);
			double side = Math.abs(delta.x * inland.z - delta.z * inland.x);
			return delta.horizontalDistanceSqr() <= 16.0D && along >= -0.03D && side <= 1.1D + 0.03D;
		}
		// Lane is the half-width left for the body's centre; width 0.6 gives (2.2 − 0.6)/2 − 0.06
		// = 0.74.
		double lane = Math.max(0.0D, (2.2D - capability.width()) * 0.5D - 0.06D);
		// Bridge anchors use the span (1), owner hull anchors section 0, and the far ship's hull
		// anchors section 2.
		int i = !point.ship().equals(point.surface()) ? 1 : point.ship().equals(edge.from()) ? 0 : 2;
		return nearSection(world, route.get(i), route.get(i + 1), lane, capability);
	}

	/**
	 * Checks a point against one route section, allowing extra height for the
	 * body footprint resting on a sloped section, with a small floor for
	 * discrete height samples.
	 */
	private static boolean nearSection(Vec3 world, Vec3 a, Vec3 b, double lane,
			DeckLocalGraph.Capability capability)
	{
		Vec3 section = b.subtract(a);
		double run = Math.sqrt(section.horizontalDistanceSqr());
		// The diagonal of a square body is the conservative footprint extent;
		// the sloped section may raise the entire body by this amount.
		double footprintLift = run < 1.0E-6D ? 0.0D
				: capability.width() * Math.sqrt(0.5D) * Math.abs(section.y) / run;
		// Example: width 0.6 on a section rising 1 over run 2 lifts 0.6·0.707·0.5 ≈ 0.21; with
		// step 0.6 the allowance is max(0.35, 0.75, 0.36) = 0.75.
		double vertical = Math.max(Math.max(0.35D, capability.step() + 0.15D), footprintLift + 0.15D);
		return nearSegment(world, a, b, lane, vertical);
	}

	private static boolean shoreHeight(Vec3 from, Vec3 to, DeckLocalGraph.Capability capability)
	{
		// Compares heights only; a climb is bounded by step and a fall by drop, each with a 0.03
		// margin.
		return to.y - from.y <= capability.step() + 0.03D && from.y - to.y <= capability.drop() + 0.03D;
	}

	private static boolean nearSegment(Vec3 point, Vec3 a, Vec3 b, double lane, double vertical)
	{
		Vec3 direction = b.subtract(a);
		double horizontal = direction.horizontalDistanceSqr();
		// Projects horizontally; a vertical segment is parameterised by height instead, and a
		// zero-length one uses a.
		double t = horizontal < 1.0E-10D
				? Math.abs(direction.y) < 1.0E-8D ? 0.0D : Math.max(0.0D, Math.min(1.0D, (point.y - a.y) / direction.y))
				: Math.max(0.0D, Math.min(1.0D, point.subtract(a).multiply(1.0D, 0.0D, 1.0D).dot(direction) / horizontal));
		Vec3 nearest = a.lerp(b, t);
		double above = point.y - nearest.y;
		// The point may sit up to 0.08 below the segment and up to vertical above it.
		return point.subtract(nearest).horizontalDistanceSqr() <= lane * lane + 0.000001D &&
		       above >= -0.08D && above <= vertical;
	}

	private static double along(List<Vec3> route, Vec3 point)
	{
		// Returns the arc length of the route point closest to the given point, summing full
		// section lengths before the winning section.
		double result = 0.0D, distance = Double.POSITIVE_INFINITY, prefix = 0.0D;
		for (int i = 1; i < route.size(); i++)
		{
			Vec3 a = route.get(i - 1), delta = route.get(i).subtract(a);
			double length = delta.length();
			double t = length < 0.00000001D ? 0.0D : Math.max(0.0D, Math.min(1.0D, point.subtract(a).dot(delta) / (length * length)));
			double separation = a.add(delta.scale(t)).distanceToSqr(point);
			// The strict comparison keeps the earlier section on ties, such as at a shared corner.
			if (separation < distance) { distance = separation; result = prefix + length * t; }
			prefix += length;
		}
		return result;
	}

	private static boolean finite(Vec3 point) { return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z); }
}
