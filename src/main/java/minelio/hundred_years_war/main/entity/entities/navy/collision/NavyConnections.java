/*
 * Keeps the bridges that link galley ships to one another or to the shore, stored as
 * NavyConnection edges in each ship's own connection list. The owning ship's copy (the one whose
 * from() is that ship) is treated as canonical, and tick() copies it onto the ship at the other
 * end. connect() checks a request through placementProblem and placementGeometryProblem, creates a
 * deploying edge, stores it on both ships and merges the convoy leadership of the two groups.
 * tick() then tidies the owned edges, drops retired or orphaned edges, advances each edge's stage
 * once per tick, and runs convoy and rocking logic per connected component. Bridge geometry is
 * cached per owner ship, and establishment stamps increase strictly within each level.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.goals.MoveGoal;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public final class NavyConnections {
	/**
	 * Upper bound on component size. It is passed to NavyConnectionGraph.component, and
	 * placementProblem refuses with "limit" any merge that would exceed it.
	 */
	public static final int MAX_SHIPS = 16;
	/**
	 * Per-ship cap on edges, counting owned and incoming ones alike. It also sets the bridge cache
	 * threshold: the cache is cleared once it holds more than 16 entries.
	 */
	public static final int MAX_LINKS = 8;
	/**
	 * bridgeGeometry drops an existing bridge only past MAX_SPAN + 1, while placement refuses
	 * anything over 16 (lengthSqr 256), so a placed bridge has slack to drift before it breaks.
	 */
	public static final double MAX_SPAN = 16;
	/**
	 * A rise of at most about 1.732 per unit of horizontal run, which is 60 degrees. Placement
	 * uses the stricter factor 1.5.
	 */
	public static final double MAX_SLOPE = Math.sqrt(3);
	/**
	 * plank() builds boxes with half extents 1.1 and 0.06, which are half of BRIDGE_WIDTH and
	 * THICKNESS.
	 */
	public static final double BRIDGE_WIDTH = 2.2;
	public static final double THICKNESS = 0.12;
	/**
	 * Cached geometry for one edge, reused while the edge's topologyKey and both frames equal the
	 * stored ones. bounds covers only the main plank, and walkingBounds adds the approach planks.
	 */
	private record CachedBridge(NavyConnection edge, NavyFrame from, NavyFrame to, NavyFrame frame, NavyBounds bounds, NavyBounds walkingBounds) {
	}
	/**
	 * Guava weak keys compare by identity and let an entry go once the ship is no longer
	 * referenced. The wrapper synchronizes only the outer map, not the per-ship HashMaps.
	 */
	private static final Map<AbstractGalleyEntity, Map<UUID, CachedBridge>> BRIDGES = Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());
	/**
	 * Last stamp handed out per level by established(). Weak keys let a level's entry go with the
	 * level.
	 */
	private static final Map<Level, Long> LAST_ESTABLISHED = Collections.synchronizedMap(new WeakHashMap<>());
	private NavyConnections() {
	}

	/**
	 * When any member names a convoy leader that is itself in the group, the naming ship with the
	 * smallest convoy-since value decides, with ties broken by leader UUID, and the ship it names
	 * is returned. Otherwise NavyConnectionGraph.leader picks from the member ids, and null comes
	 * back if that id is not a member.
	 */
	@Nullable public static AbstractGalleyEntity leader(List<AbstractGalleyEntity> group) {
		Map<UUID, AbstractGalleyEntity> members = new HashMap<>();
		group.forEach(ship -> members.put(ship.getUUID(), ship));
		AbstractGalleyEntity proposal = group.stream()
				.filter(ship -> members.containsKey(ship.getNavyConvoyLeader()))
				.min(Comparator.comparingLong(AbstractGalleyEntity::getNavyConvoySince)
						.thenComparing(AbstractGalleyEntity::getNavyConvoyLeader))
				.orElse(null);
		if (proposal != null) return members.get(proposal.getNavyConvoyLeader());
		UUID id = NavyConnectionGraph.leader(group.stream().map(Entity::getUUID).toList(),
				uuid -> members.get(uuid).getNavyConnections());
		return members.get(id);
	}
	/**
	 * Takes the earliest convoy-since among ships that follow this leader. If none follow it, it
	 * takes the earliest established stamp among all the group's edges, or 0 when the group has no
	 * edges.
	 */
	private static long leadershipSince(List<AbstractGalleyEntity> group, AbstractGalleyEntity leader) {
		return group.stream()
				.filter(ship -> leader.getUUID().equals(ship.getNavyConvoyLeader()))
				.mapToLong(AbstractGalleyEntity::getNavyConvoySince)
				.min()
				.orElseGet(() -> group.stream()
						.flatMap(ship -> ship.getNavyConnections().stream())
						.mapToLong(NavyConnection::established)
						.min()
						.orElse(0));
	}
	/**
	 * Leaves leadership untouched when some member has a motion-constraining ship edge whose far
	 * end is not in the list. component() drops ships the index cannot resolve, so such a list is
	 * incomplete. A single-ship group gets a null leader.
	 */
	private static void rememberLeader(List<AbstractGalleyEntity> group, AbstractGalleyEntity leader, long since) {
		if (group.stream().anyMatch(ship -> ship.getNavyConnections().stream()
				.anyMatch(edge -> edge.constrainsMotion() && !edge.shore() && group.stream()
						.noneMatch(other -> other.getUUID().equals(edge.other(ship.getUUID())))))) return;
		for (AbstractGalleyEntity member : group) {
			member.setNavyConvoyLeader(group.size() > 1 ? leader.getUUID() : null, since);
		}
	}
	/**
	 * Returns a stamp greater than the game time, the last stamp issued in this level, and every
	 * edge stamp on the listed ships, then records it. For example, game time 100, last stamp 105
	 * and edges at 103 give 106. Ships missing from the index are skipped, and Long.MAX_VALUE is
	 * returned as is rather than overflowing.
	 */
	private static long established(Level level, Set<UUID> group) {
		long latest = Math.max(level.getGameTime(), LAST_ESTABLISHED.getOrDefault(level, 0L));
		for (UUID id : group) {
			AbstractGalleyEntity ship = NavyIndex.get(level, id);
			if (ship == null) continue;
			for (NavyConnection edge : ship.getNavyConnections()) latest = Math.max(latest, edge.established());
		}
		long next = latest == Long.MAX_VALUE ? latest : latest + 1;
		LAST_ESTABLISHED.put(level, next);
		return next;
	}
	/**
	 * Each non-shore, non-closing edge is read once, through its owner's copy. It is kept when
	 * exactly one of its two ships is in the blocked set, meaning it crosses the boundary.
	 */
	static Set<UUID> blockedEdges(List<AbstractGalleyEntity> group, Set<AbstractGalleyEntity> blocked) {
		Set<UUID> ships = new HashSet<>();
		Set<UUID> edges = new HashSet<>();
		blocked.forEach(blockedShip -> ships.add(blockedShip.getUUID()));
		for (AbstractGalleyEntity ship : group) {
			for (NavyConnection edge : ship.getNavyConnections()) {
				if (!edge.shore() && edge.from().equals(ship.getUUID()) && !edge.closing()
						&& ships.contains(edge.from()) != ships.contains(edge.to())) {
					edges.add(edge.id());
				}
			}
		}
		return edges;
	}

	/**
	 * Ships the index cannot resolve give a null connection list to the graph walk and are then
	 * filtered out, so the result holds only loaded ships, at most MAX_SHIPS of them.
	 */
	public static List<AbstractGalleyEntity> component(AbstractGalleyEntity start) {
		return NavyConnectionGraph.component(start.getUUID(),
						id -> {
					AbstractGalleyEntity ship = NavyIndex.get(start.level(), id);
					return ship == null ? null : ship.getNavyConnections();
				}, MAX_SHIPS).stream()
				.map(id -> NavyIndex.get(start.level(), id))
				.filter(Objects::nonNull)
				.toList();
	}

	public static boolean sameComponent(AbstractGalleyEntity a, AbstractGalleyEntity b) {
		// The identity check skips the graph walk for the same ship.
		return a == b || component(a).contains(b);
	}

	/**
	 * Yields one surface per owned edge. A dead owner yields nothing, and a ship edge is skipped
	 * while its target is missing or dead. Shore edges end in the WORLD frame.
	 */
	public static List<NavySurface> bridges(AbstractGalleyEntity owner) {
		List<NavySurface> result = new ArrayList<>();
		for (NavyConnection link : owner.getNavyConnections()) {
			if (!link.from().equals(owner.getUUID())) continue;
			AbstractGalleyEntity other = NavyIndex.get(owner.level(), link.to());
			if ((link.shore() || other != null && other.isAlive()) && owner.isAlive()) {
				NavySurface bridge = bridge(owner, link, owner.getNavyFrame(), link.shore() ? NavyFrame.WORLD : other.getNavyFrame());
				if (bridge != null) result.add(bridge);
			}
		}
		return result;
	}
	@Nullable public static NavySurface bridge(AbstractGalleyEntity owner, NavyConnection edge, NavyFrame from, NavyFrame to) {
		// An edge without span has no surface yet.
		return edge.hasSpan() ? bridgeGeometry(owner, edge, from, to) : null;
	}
	@Nullable public static NavySurface bridgeGeometry(AbstractGalleyEntity owner, NavyConnection edge, NavyFrame from, NavyFrame to) {
		// A cache hit requires an equal topologyKey and equal frames. The cached shapes are then
		// wrapped in a fresh NavySurface carrying the current edge id.
		Map<UUID, CachedBridge> cache = BRIDGES.computeIfAbsent(owner, ignored -> new HashMap<>());
		CachedBridge cached = cache.get(edge.id());
		NavyConnection geometryKey = edge.topologyKey();
		if (cached != null && cached.edge.equals(geometryKey) && cached.from.equals(from) && cached.to.equals(to)) {
			return new NavySurface(owner, edge.id(), cached.frame, cached.bounds, cached.walkingBounds);
		}
		Vec3 a = from.world(edge.fromPoint());
		Vec3 b = edge.endWorld(from, to);
		Vec3 difference = b.subtract(a);
		double horizontal = Math.sqrt(difference.horizontalDistanceSqr());
		double length = difference.length();
		// Gives up on near-vertical, overlong or steep spans. For example, 4 blocks of horizontal
		// run with a rise of 8 fails, because 8 > 4 × 1.732 ≈ 6.93.
		if (horizontal < 0.5 || length > MAX_SPAN + 1 || Math.abs(difference.y) > horizontal * MAX_SLOPE) return null;
		// z runs along the span, x is horizontal and perpendicular to it, and y completes the
		// frame. The horizontal ≥ 0.5 check above keeps up × z from being zero before normalize.
		Vec3 z = difference.scale(1 / length);
		Vec3 x = new Vec3(0, 1, 0).cross(z).normalize();
		Vec3 y = z.cross(x).normalize();
		NavyFrame frame = new NavyFrame(a.add(b).scale(0.5), x, y, z);
		List<ShipPart> planks = new ArrayList<>();
		planks.add(plank(a, b));
		// Only motion-constraining edges get deck landing points. Other edges repeat their
		// endpoints, so no approach planks are added.
		List<Vec3> route = edge.constrainsMotion() ? route(owner, edge, from, to)
				: List.of(a, a, b, b);
		// An approach plank is added only when the landing lies more than 0.1 blocks (0.01
		// squared) from the bridge end.
		if (route.get(0).distanceToSqr(a) > 0.01) planks.add(plank(route.get(0), a));
		if (route.get(3).distanceToSqr(b) > 0.01) planks.add(plank(b, route.get(3)));
		NavyBounds bounds = NavyBounds.ofParts(List.of(planks.get(0)));
		NavyBounds walkingBounds = NavyBounds.ofParts(planks);
		// Eviction is all-or-nothing: once the per-owner cache holds more than 16 entries it is
		// emptied before this insert.
		if (cache.size() > MAX_LINKS * 2) cache.clear();
		cache.put(edge.id(), new CachedBridge(geometryKey, from, to, frame, bounds, walkingBounds));
		return new NavySurface(owner, edge.id(), frame, bounds, walkingBounds);
	}
	/**
	 * Centres a box on the segment's midpoint and lowers it by its half thickness, so its top face
	 * lies on the segment. Its half length is half the distance plus 0.03, so a 4-block plank has
	 * a half length of 2.03. Callers pass endpoints at least 0.1 apart.
	 */
	static ShipPart plank(Vec3 a, Vec3 b) {
		Vec3 forward = b.subtract(a).normalize();
		Vec3 side = new Vec3(0, 1, 0).cross(forward).normalize();
		Vec3 up = forward.cross(side).normalize();
		return new ShipPart(a.add(b).scale(0.5).add(up.scale(-0.06)), new Vec3(1.1, 0.06, a.distanceTo(b) * 0.5 + 0.03), side, up, forward);
	}
	/**
	 * Returns the owner's interpolated frame when a retraction end is recorded, WORLD for a shore
	 * edge, and otherwise the target's interpolated frame. It returns null when the target is not
	 * indexed.
	 */
	@Nullable public static NavyFrame endFrame(AbstractGalleyEntity owner, NavyConnection edge, float partial) {
		if (edge.retractEnd() != null) return owner.getNavyFrame(partial);
		if (edge.shore()) return NavyFrame.WORLD;
		AbstractGalleyEntity target = NavyIndex.get(owner.level(), edge.to());
		return target == null ? null : target.getNavyFrame(partial);
	}
	/**
	 * Returns four points: the landing on the owner's deck, the bridge start, the bridge end, and
	 * the landing on the target's deck. For a shore edge the last point is the bridge end itself.
	 */
	public static List<Vec3> route(AbstractGalleyEntity owner, NavyConnection edge, NavyFrame from, NavyFrame to) {
		AbstractGalleyEntity target = edge.shore() ? null : NavyIndex.get(owner.level(), edge.to());
		Vec3 a = from.world(edge.fromPoint());
		Vec3 b = to.world(edge.toPoint());
		Vec3 entry = from.world(ShipDeckGeometry.landing(owner, edge.fromPoint()));
		Vec3 exit = target == null ? b : to.world(ShipDeckGeometry.landing(target, edge.toPoint()));
		return List.of(entry, a, b, exit);
	}
	/**
	 * True when any ship in the component holds a shore edge that constrains motion.
	 */
	public static boolean shoreLocked(AbstractGalleyEntity ship) {
		return component(ship).stream().anyMatch(member -> member.getNavyConnections().stream()
				.anyMatch(edge -> edge.shore() && edge.constrainsMotion()));
	}
	public static boolean hasShoreAccess(AbstractGalleyEntity ship) {
		return component(ship).stream().anyMatch(member -> member.getNavyConnections().stream()
				.anyMatch(edge -> edge.shore() && edge.acceptsNewTraversal()));
	}
	/**
	 * Counts edges this ship owns, closing ones included.
	 */
	public static long ownedCount(AbstractGalleyEntity ship) {
		return ship.getNavyConnections().stream().filter(edge -> edge.from().equals(ship.getUUID())).count();
	}
	public static boolean matchesTarget(NavyConnection edge, NavyAnchor target) {
		// Shore targets match when the new local point lies within 20 blocks (400 squared) of the
		// existing one.
		return edge.to().equals(target.ship()) && (!edge.shore() || edge.toPoint().distanceToSqr(target.local()) <= 400);
	}
	public static boolean prepareTarget(ServerPlayer player, AbstractGalleyEntity ship, NavyAnchor target) {
		// The player argument is not consulted.
		return prepareTarget(ship, target);
	}
	public static boolean prepareTarget(AbstractGalleyEntity ship, NavyAnchor target) {
		// True when the ship owns no edges, or when every owned edge is open and matches the
		// target.
		return ship.getNavyConnections().stream().noneMatch(edge -> edge.from().equals(ship.getUUID())
				&& (!matchesTarget(edge, target) || edge.closing()));
	}

	@Nullable public static String connect(ServerPlayer player, NavyAnchor from, NavyAnchor to) {
		return connect((Entity) player, from, to);
	}

	@Nullable public static String connect(AbstractGalleyEntity actor, NavyAnchor from, NavyAnchor to) {
		return connect((Entity) actor, from, to);
	}

	/**
	 * The order matters. Members are gathered before the edge exists, so its stamp exceeds every
	 * stamp in both groups. Leaders are read before add(), since afterwards both sides are one
	 * component. The older leader becomes flagship (smaller since, ties by UUID). For example, a
	 * lone ship joining a group whose leader dates from 50 gives that leader, since 50. With no
	 * leader on either side, b leads from the new edge's stamp.
	 */
	@Nullable private static String connect(Entity player, NavyAnchor from, NavyAnchor to) {
		String failure = canConnect(player, from, to);
		if (failure != null) return failure;
		AbstractGalleyEntity a = NavyIndex.get(player.level(), from.ship());
		AbstractGalleyEntity b = to.isWorld() ? null : NavyIndex.get(player.level(), to.ship());
		Set<UUID> members = new HashSet<>();
		for (AbstractGalleyEntity ship : component(a)) members.add(ship.getUUID());
		if (b != null) for (AbstractGalleyEntity ship : component(b)) members.add(ship.getUUID());
		NavyConnection edge = new NavyConnection(UUID.randomUUID(), a.getUUID(), to.ship(),
				from.local(), to.local(), false, established(player.level(), members)).deploying();
		// A shore edge lives only on the owner and leaves leadership unchanged.
		if (b == null) {
			add(a, edge);
			return null;
		}
		List<AbstractGalleyEntity> previousA = component(a);
		List<AbstractGalleyEntity> previousB = component(b);
		AbstractGalleyEntity leaderA = previousA.size() > 1 ? leader(previousA) : null;
		AbstractGalleyEntity leaderB = previousB.size() > 1 ? leader(previousB) : null;
		// Long.MAX_VALUE marks "no leader", so any real age wins both the comparison and Math.min.
		long ageA = leaderA == null ? Long.MAX_VALUE : leadershipSince(previousA, leaderA);
		long ageB = leaderB == null ? Long.MAX_VALUE : leadershipSince(previousB, leaderB);
		AbstractGalleyEntity flagship = leaderA == null ? (leaderB == null ? b : leaderB)
				: leaderB == null ? leaderA
						: ageA < ageB || ageA == ageB && leaderA.getUUID().compareTo(leaderB.getUUID()) < 0 ? leaderA : leaderB;
		long since = leaderA == null && leaderB == null ? edge.established() : Math.min(ageA, ageB);
		add(a, edge);
		add(b, edge);
		// component(a) now spans both former groups through the new edge.
		rememberLeader(component(a), flagship, since);
		return null;
	}

	@Nullable public static String canConnect(ServerPlayer player, NavyAnchor from, NavyAnchor to) {
		return canConnect((Entity) player, from, to);
	}

	@Nullable public static String canConnect(AbstractGalleyEntity actor, NavyAnchor from, NavyAnchor to) {
		return canConnect((Entity) actor, from, to);
	}

	@Nullable private static String canConnect(Entity player, NavyAnchor from, NavyAnchor to) {
		String problem = placementProblem(player, from, to);
		// Every "blocked_..." reason collapses to "blocked", other codes pass through unchanged,
		// and null means the link is allowed.
		return problem != null && problem.startsWith("blocked_") ? "blocked" : problem;
	}
	@Nullable static String placementProblem(Entity player, NavyAnchor from, NavyAnchor to) {
		// Both anchors must be finite, the source must lie on a ship, and each anchor's ship must
		// be the surface it was taken from.
		if (!from.finite() || !to.finite() || from.isWorld()
				|| !from.ship().equals(from.surface()) || !to.ship().equals(to.surface())) {
			return "invalid_surface";
		}
		AbstractGalleyEntity a = NavyIndex.get(player.level(), from.ship());
		AbstractGalleyEntity b = to.isWorld() ? null : NavyIndex.get(player.level(), to.ship());
		if (a == null || !a.isAlive() || !to.isWorld() && (b == null || b == a || !b.isAlive())) {
			return "invalid_surface";
		}
		// Players need control and must be within 200 blocks (40000 squared). A non-player actor
		// may link only its own ship, and only while automaticAuthority holds.
		if (player instanceof ServerPlayer commander) {
			if (!ServerRelationHelper.hasControlOver(commander, a) || commander.distanceToSqr(a) > 40000) {
				return "no_control";
			}
		} else if (player != a || !automaticAuthority(a)) return "no_control";
		if (!a.isOnWaterSurface() || a.isArmyRecallFrozen()
				|| b != null && (!b.isOnWaterSurface() || b.isArmyRecallFrozen())) {
			return "unavailable";
		}
		// Refuses when either ship is at MAX_LINKS or the source already owns as many edges as it
		// has boarding bridges.
		if (a.getNavyConnections().size() >= MAX_LINKS || ownedCount(a) >= a.getBoardingBridgeCount()
				|| b != null && b.getNavyConnections().size() >= MAX_LINKS) return "limit";
		// A ship may own several bridges only toward the same target, and none while one of them
		// is closing.
		if (a.getNavyConnections().stream().anyMatch(edge -> edge.from().equals(a.getUUID())
				&& (edge.closing() || !matchesTarget(edge, to)))) return "unavailable";
		Set<UUID> members = new HashSet<>();
		List<AbstractGalleyEntity> group = new ArrayList<>(component(a));
		if (b != null) group.addAll(component(b));
		for (AbstractGalleyEntity member : group) {
			members.add(member.getUUID());
			for (NavyConnection edge : member.getNavyConnections()) {
				// A ship edge whose far end is not in the index makes the whole request
				// unavailable.
				if (!edge.shore() && NavyIndex.get(player.level(), edge.other(member.getUUID())) == null) {
					return "unavailable";
				}
			}
		}
		// The set removes duplicates when a and b already share a component, so the count is of
		// distinct ships.
		if (members.size() > MAX_SHIPS) return "limit";
		// An empty pose map means every ship is tested at its current frame.
		return placementGeometryProblem(player, a, b, from.local(), to.local(), Map.of());
	}
	private static boolean automaticAuthority(AbstractGalleyEntity ship) {
		// Automatic linking needs all of these: server side, an owner, no ship weapons, the
		// auto-combat strategy, a commanded MoveGoal at priority 3, no player operating the ship,
		// crew logic enabled, not recall-frozen, and AI on.
		return !ship.level().isClientSide && ship.getOwnerUUID() != null
				&& !ship.hasShipWeapons()
				&& ship.isAutoCombatStrategy()
				&& ship.getCurrentCommandedGoal() != null
				&& ship.getCurrentCommandedGoal().priority == 3
				&& ship.getCurrentCommandedGoal().goal instanceof MoveGoal
				&& !ship.isPlayerOperating()
				&& ship.canExecuteCrewDependentLogic()
				&& !ship.isArmyRecallFrozen()
				&& !ship.isNoAi();
	}
	/**
	 * poses lets callers test hypothetical frames. Each posed ship's hull and owned bridges are
	 * rebuilt at its pose and checked as moved bounds, while its live collision is excluded.
	 */
	@Nullable static String placementGeometryProblem(Entity probe, AbstractGalleyEntity a,
													 @Nullable AbstractGalleyEntity b, Vec3 fromPoint, Vec3 toPoint,
													 Map<AbstractGalleyEntity, NavyFrame> poses) {
		NavyFrame fromFrame = poses.getOrDefault(a, a.getNavyFrame());
		NavyFrame toFrame = b == null ? NavyFrame.WORLD : poses.getOrDefault(b, b.getNavyFrame());
		Vec3 start = fromFrame.world(fromPoint);
		Vec3 end = toFrame.world(toPoint);
		if (!ShipDeckGeometry.isEndpoint(a, fromPoint) || b != null && !ShipDeckGeometry.isEndpoint(b, toPoint)) {
			return "invalid_surface";
		}
		// A shore end must support a body 0.9 wide and 1.95 tall.
		if (b == null && !NavyShore.supported(probe, end, 0.9, 1.95)) return "blocked_shore_support";
		Vec3 delta = end.subtract(start);
		// The span must leave outward on the anchor's side of each hull. For example, an anchor at
		// local x = +2 with +3 of displacement along frame x gives 6, which passes; the same
		// displacement from x = −2 gives −6, which fails. The target side uses the reversed
		// direction.
		if (delta.dot(fromFrame.x()) * fromPoint.x <= 0.05
				|| b != null && -delta.dot(toFrame.x()) * toPoint.x <= 0.05) {
			return "blocked_facing";
		}
		// Span at most 16, horizontal run at least 0.5, and rise at most 1.5 × run. These are
		// stricter than the limits bridgeGeometry later applies.
		if (delta.lengthSqr() > 256 || delta.horizontalDistanceSqr() < 0.25
				|| Math.abs(delta.y) > Math.sqrt(delta.horizontalDistanceSqr()) * 1.5) {
			return "blocked_span_or_slope";
		}
		if (!hasPassageSpace(a, b, start, end, poses)) return "blocked_spacing";
		// This edge is built only to feed route() and is never stored.
		NavyConnection proposed = new NavyConnection(NavyAnchor.WORLD, a.getUUID(),
				b == null ? NavyAnchor.WORLD : b.getUUID(), fromPoint, toPoint, false);
		List<Vec3> route = route(a, proposed, fromFrame, toFrame);
		Map<AbstractGalleyEntity, NavyBounds> moved = new IdentityHashMap<>();
		// Collision for each posed ship is its hull at the pose, united with the walking bounds of
		// its owned bridges, with targets placed at their own poses when they have one.
		poses.forEach((ship, frame) -> {
			List<NavyBounds> pieces = new ArrayList<>();
			pieces.add(NavyCollision.at(ship, frame));
			for (NavyConnection edge : ship.getNavyConnections()) {
				if (!edge.from().equals(ship.getUUID())) continue;
				AbstractGalleyEntity other = NavyIndex.get(ship.level(), edge.to());
				if (edge.shore() || other != null) {
					NavySurface bridge = bridge(ship, edge, frame, edge.shore() ? NavyFrame.WORLD
							: poses.getOrDefault(other, other.getNavyFrame()));
					if (bridge != null) pieces.add(bridge.walkingBounds());
				}
			}
			moved.put(ship, NavyBounds.union(pieces));
		});
		// Checks entry→start, start→end and end→exit in turn. The reason code names the failing
		// segment, 1 to 3.
		for (int i = 1; i < route.size(); i++) {
			if (!clearPassage(probe, route.get(i - 1), route.get(i), moved)) return "blocked_clearance_segment_" + i;
		}
		return null;
	}
	static boolean hasPassageSpace(AbstractGalleyEntity a, @Nullable AbstractGalleyEntity b, Vec3 start, Vec3 end) {
		return hasPassageSpace(a, b, start, end, Map.of());
	}
	/**
	 * Each edge on a or b is checked once. Any unresolved ship end fails the check. The new span
	 * must stay at least 3 blocks horizontally from every existing bridge. A shore toPoint is used
	 * directly as world coordinates.
	 */
	private static boolean hasPassageSpace(AbstractGalleyEntity a, @Nullable AbstractGalleyEntity b, Vec3 start,
										   Vec3 end, Map<AbstractGalleyEntity, NavyFrame> poses) {
		Set<UUID> checked = new HashSet<>();
		for (AbstractGalleyEntity member : b == null ? List.of(a) : List.of(a, b)) {
			for (NavyConnection edge : member.getNavyConnections()) {
				if (!checked.add(edge.id())) continue;
				AbstractGalleyEntity from = NavyIndex.get(a.level(), edge.from());
				AbstractGalleyEntity to = NavyIndex.get(a.level(), edge.to());
				if (from == null || to == null && !edge.shore()) return false;
				Vec3 c = poses.getOrDefault(from, from.getNavyFrame()).world(edge.fromPoint());
				Vec3 d = edge.shore() ? edge.toPoint() : poses.getOrDefault(to, to.getNavyFrame()).world(edge.toPoint());
				// minimum horizontal gap between the new bridge and any existing one
				double margin = 3.0;
				if (segmentDistanceSquared(start, end, c, d) < margin * margin) return false;
			}
		}
		return true;
	}
	/**
	 * Works in the XZ plane only. Crossing segments give 0. For example, (0,0)–(2,0) and
	 * (1,−1)–(1,1) give cross 4 and s = t = 0.5. Otherwise the minimum of the four
	 * endpoint-to-segment distances is exact. Nearly parallel pairs skip the crossing test.
	 */
	static double segmentDistanceSquared(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
		Vec3 ab = b.subtract(a);
		Vec3 cd = d.subtract(c);
		Vec3 ac = c.subtract(a);
		double cross = ab.x * cd.z - ab.z * cd.x;
		if (Math.abs(cross) > 1.0E-9) {
			double s = (ac.x * cd.z - ac.z * cd.x) / cross;
			double t = (ac.x * ab.z - ac.z * ab.x) / cross;
			if (s >= 0 && s <= 1 && t >= 0 && t <= 1) return 0;
		}
		return Math.min(Math.min(pointSegmentDistanceSquared(a, c, d), pointSegmentDistanceSquared(b, c, d)),
				Math.min(pointSegmentDistanceSquared(c, a, b), pointSegmentDistanceSquared(d, a, b)));
	}
	private static double pointSegmentDistanceSquared(Vec3 p, Vec3 a, Vec3 b) {
		Vec3 delta = b.subtract(a);
		Vec3 relative = p.subtract(a);
		// The projection is clamped to [0, 1]. The denominator floor makes a zero-length segment
		// measure distance from a.
		double t = Math.max(0, Math.min(1, (relative.x * delta.x + relative.z * delta.z)
				/ Math.max(1.0E-12, delta.horizontalDistanceSqr())));
		return p.subtract(a.add(delta.scale(t))).horizontalDistanceSqr();
	}
	private static boolean clearPassage(Entity probe, Vec3 from, Vec3 to, Map<AbstractGalleyEntity, NavyBounds> moved) {
		Vec3 delta = to.subtract(from);
		// Raises samples on sloped segments. For example, a delta of (3, 1.5, 0) lifts by 0.45 ×
		// 1.5 × 3 / 9 = 0.225.
		double lift = 0.45 * Math.abs(delta.y) * (Math.abs(delta.x) + Math.abs(delta.z))
				/ Math.max(0.25, delta.horizontalDistanceSqr());
		// Samples at most every 0.25 blocks, and at least 3 points.
		int steps = Math.max(2, (int) Math.ceil(from.distanceTo(to) / 0.25));
		for (int i = 0; i <= steps; i++) {
			Vec3 p = from.lerp(to, (double) i / steps).add(0, 0.08 + lift, 0);
			AABB body = new AABB(p.x - 0.45, p.y, p.z - 0.45, p.x + 0.45, p.y + 1.95, p.z + 0.45);
			for (AbstractGalleyEntity ship : NavyIndex.query(probe.level(), body)) {
				// Unposed ships are tested with precise bounds, while posed ships are tested only
				// against their moved bounds.
				if (!moved.containsKey(ship) && NavyCollision.preciseBounds(ship).intersects(body)) return false;
			}
			for (NavyBounds bounds : moved.values()) if (bounds.intersects(body)) return false;
			// The path also needs loaded chunks, the world border and free blocks, with posed
			// ships' own collision suppressed during the block test.
			if (!NavyShore.loaded(probe.level(), body) || !probe.level().getWorldBorder().isWithinBounds(body)
					|| !NavyCollision.without(List.copyOf(moved.keySet()), () -> probe.level().noCollision(probe, body))) return false;
		}
		return true;
	}
	/**
	 * Uses the same sampling as clearPassage but with 0.2 steps and a 0.04 base lift, testing a
	 * single hull only.
	 */
	static boolean clearHullPassage(NavyBounds hull, Vec3 from, Vec3 to) {
		Vec3 delta = to.subtract(from);
		double lift = 0.45 * Math.abs(delta.y) * (Math.abs(delta.x) + Math.abs(delta.z))
				/ Math.max(0.25, delta.horizontalDistanceSqr());
		int steps = Math.max(2, (int) Math.ceil(from.distanceTo(to) / 0.2));
		for (int i = 0; i <= steps; i++) {
			Vec3 feet = from.lerp(to, (double) i / steps).add(0, 0.04 + lift, 0);
			if (hull.intersects(NavySurfaceQuery.body(feet, 0.9, 1.95))) return false;
		}
		return true;
	}

	@Nullable public static String disconnect(ServerPlayer player, AbstractGalleyEntity initiator) {
		if (!ServerRelationHelper.hasControlOver(player, initiator) || player.distanceToSqr(initiator) > 40000) return "no_control";
		// cancelBridging runs before retractOwned and both always run. The result is null if
		// either one acted.
		boolean cancelled = initiator.cancelBridging();
		return retractOwned(initiator) || cancelled ? null : "no_owned_connection";
	}
	public static boolean retractOwned(AbstractGalleyEntity initiator) {
		// Client copies never start a retraction.
		if (initiator.level().isClientSide) return false;
		List<NavyConnection> links = new ArrayList<>(initiator.getNavyConnections());
		boolean changed = false;
		for (int i = 0; i < links.size(); i++) {
			NavyConnection edge = links.get(i);
			if (edge.from().equals(initiator.getUUID()) && !edge.closing()) {
				// Each owned open edge is closed, its retraction end is frozen when applicable,
				// and the closing copy is pushed to the target ship.
				NavyConnection closing = freezeRetraction(initiator, edge.close());
				links.set(i, closing);
				changed = true;
				AbstractGalleyEntity other = NavyIndex.get(initiator.level(), edge.to());
				if (other != null) add(other, closing);
			}
		}
		if (changed) {
			initiator.setNavyConnections(links);
			NavyBoardingDebug.event(initiator, "retract_owned", () -> "bridges=" + ownedCount(initiator));
		}
		// Also true when an owned edge was already closing, so a repeat request still reports
		// success.
		return changed || retractingOwned(initiator);
	}
	public static boolean retractingOwned(AbstractGalleyEntity ship) {
		return ship.getNavyConnections().stream().anyMatch(edge -> edge.from().equals(ship.getUUID()) && edge.closing());
	}
	private static NavyConnection freezeRetraction(AbstractGalleyEntity origin, NavyConnection edge) {
		// Acts only on RETRACTING edges with no recorded end. It records the owner's current frame
		// and the target's (WORLD for shore), and leaves the edge unchanged if the target is
		// missing.
		if (edge.stage() != NavyConnection.Stage.RETRACTING || edge.retractEnd() != null) return edge;
		AbstractGalleyEntity other = edge.shore() ? null : NavyIndex.get(origin.level(), edge.to());
		return edge.shore() || other != null ? edge.withRetractionEnd(origin.getNavyFrame(),
				edge.shore() ? NavyFrame.WORLD : other.getNavyFrame()) : edge;
	}

	/**
	 * Replaces by id or appends. An identical edge changes nothing, and a debug event fires only
	 * for new edges or stage changes.
	 */
	private static void add(AbstractGalleyEntity ship, NavyConnection edge) {
		List<NavyConnection> links = new ArrayList<>(ship.getNavyConnections());
		NavyConnection previous = null;
		for (int i = 0; i < links.size(); i++) {
			if (links.get(i).id().equals(edge.id())) {
				previous = links.set(i, edge);
				break;
			}
		}
		if (edge.equals(previous)) return;
		if (previous == null) links.add(edge);
		ship.setNavyConnections(links);
		if (previous == null || previous.stage() != edge.stage()) {
			NavyBoardingDebug.event(ship, "bridge_stage", () -> "bridge=" + edge.id()
					+ " from=" + edge.from() + " to=" + edge.to() + " shore=" + edge.shore()
					+ " stage=" + edge.stage() + " animation=" + edge.animationTicks());
		}
	}
	private static void remove(AbstractGalleyEntity ship, UUID edge) {
		List<NavyConnection> links = new ArrayList<>(ship.getNavyConnections());
		// Occupancy and debug state are cleared only when an edge was actually removed.
		if (links.removeIf(link -> link.id().equals(edge))) {
			ship.setNavyConnections(links);
			NavyBridgeOccupancy.removed(ship, edge);
			NavyBoardingDebug.forget(ship, "bridge_close/" + edge);
			NavyBoardingDebug.event(ship, "bridge_removed", () -> "bridge=" + edge);
		}
	}

	public static boolean allowsTraversal(AbstractGalleyEntity owner, UUID id, @Nullable NavyAnchor current) {
		return owner.getNavyConnections().stream().anyMatch(edge -> edge.id().equals(id)
				&& edge.allowsTraversal(current));
	}

	public static boolean acceptsNewTraversal(AbstractGalleyEntity owner, UUID id) {
		return owner.getNavyConnections().stream().anyMatch(edge -> edge.id().equals(id)
				&& edge.acceptsNewTraversal());
	}

	public static void removed(AbstractGalleyEntity ship, Entity.RemovalReason reason) {
		// Runs only on the server, for destroying removals or a dimension change.
		if (!(ship.level() instanceof ServerLevel level)
				|| !reason.shouldDestroy() && reason != Entity.RemovalReason.CHANGED_DIMENSION) return;
		for (NavyConnection edge : List.copyOf(ship.getNavyConnections())) {
			// Motion-constraining and owned edges are retired and stripped from the other ship.
			// The departing ship's own list is left alone.
			if (!edge.constrainsMotion() && !edge.from().equals(ship.getUUID())) continue;
			NavyRetiredConnections.get(level).retire(edge.id());
			AbstractGalleyEntity other = NavyIndex.get(level, edge.other(ship.getUUID()));
			if (other != null) remove(other, edge.id());
		}
	}
	public static void tick(Level level) {
		if (!level.isClientSide && level.getGameTime() % 20 == 0) BaseCombatNavigation.pruneNavalPaths(level);
		List<AbstractGalleyEntity> ships = NavyIndex.loaded(level);
		if (level instanceof ServerLevel server) {
			for (AbstractGalleyEntity ship : ships) {
				// Surplus owned edges are closed first, so the stage pass below already sees them
				// as closing.
				normalizeOwned(ship);
			}
			// Each edge sits on both ships, so this set lets its stage advance only once per tick.
			Set<UUID> advanced = new HashSet<>();
			for (AbstractGalleyEntity ship : ships) {
				for (NavyConnection edge : List.copyOf(ship.getNavyConnections())) {
					// A retired id is purged from any ship that still carries it.
					if (NavyRetiredConnections.get(server).contains(edge.id())) {
						remove(ship, edge.id());
						continue;
					}
					AbstractGalleyEntity origin = NavyIndex.get(level, edge.from());
					AbstractGalleyEntity other = NavyIndex.get(level, edge.to());
					if (origin == null) continue;
					NavyConnection canonical = origin.getNavyConnections().stream()
							.filter(e -> e.id().equals(edge.id())).findFirst().orElse(null);
					// The owner lost the edge or died, or a motion-constraining edge lost its live
					// target. The edge is then retired and removed from all three ships.
					if (canonical == null || !origin.isAlive() || canonical.constrainsMotion()
							&& other != null && !other.isAlive()) {
						NavyRetiredConnections.get(server).retire(edge.id());
						remove(ship, edge.id());
						if (other != null) remove(other, edge.id());
						remove(origin, edge.id());
						continue;
					}
					// A shore landing is judged only while its area is loaded. It breaks once it
					// no longer supports a 0.9 × 1.95 body.
					if (canonical.constrainsMotion() && canonical.shore()
							&& NavyShore.loaded(level, NavySurfaceQuery.body(canonical.toPoint(), 1, 2)
									.inflate(0, 1, 0))
							&& !NavyShore.supported(origin, canonical.toPoint(), 0.9, 1.95)) {
						NavyRetiredConnections.get(server).retire(edge.id());
						remove(origin, edge.id());
						continue;
					}
					// Mirrors the canonical copy onto the target.
					if (other != null && !other.getNavyConnections().contains(canonical)) add(other, canonical);
					if (!advanced.add(edge.id())) continue;
					if (canonical.stage() == NavyConnection.Stage.RETRACTING) {
						// Retraction needs only the owner's position to be entity-ticking.
						if (!server.isPositionEntityTicking(origin.blockPosition())) continue;
						NavyConnection next = freezeRetraction(origin, canonical).advance();
						if (next.animationTicks() == 0) {
							NavyRetiredConnections.get(server).retire(edge.id());
							remove(origin, edge.id());
							if (other != null) remove(other, edge.id());
						} else if (!next.equals(canonical)) {
							add(origin, next);
							if (other != null) add(other, next);
						}
						continue;
					}
					// Other stages need both ends ticking and, for shore edges, a loaded landing.
					if (!server.isPositionEntityTicking(origin.blockPosition())
							|| !canonical.shore() && (other == null || !server.isPositionEntityTicking(other.blockPosition()))) continue;
					if (canonical.shore() && !NavyShore.loaded(level, NavySurfaceQuery.body(canonical.toPoint(), 1, 2).inflate(0, 1, 0))) continue;
					NavySurface bridge = bridgeGeometry(origin, canonical, origin.getNavyFrame(),
							canonical.shore() ? NavyFrame.WORLD : other.getNavyFrame());
					// Geometry past the span or slope limits breaks the bridge.
					if (bridge == null) {
						NavyRetiredConnections.get(server).retire(edge.id());
						remove(origin, edge.id());
						if (other != null) remove(other, edge.id());
						continue;
					}
					// Occupancy is restored only for spanned bridges that are draining or have
					// pending occupants, and only when those entities are ready.
					boolean occupantsReady = canonical.hasSpan()
							&& (canonical.stage() == NavyConnection.Stage.DRAINING || NavyBridgeOccupancy.hasPending(bridge))
							&& NavyBridgeOccupancy.entitiesReady(bridge);
					if (occupantsReady) NavyBridgeOccupancy.restore(bridge);
					NavyConnection next = canonical;
					// A draining bridge waits until no occupant remains, then switches to
					// retraction with its end frozen.
					if (canonical.stage() == NavyConnection.Stage.DRAINING) {
						if (!occupantsReady) continue;
						NavyBridgeOccupancy.Occupant occupant = NavyBridgeOccupancy.first(bridge);
						if (occupant != null) {
							NavyBoardingDebug.state(origin, "bridge_close/" + edge.id(), "waiting_occupants", () -> "bridge=" + edge.id()
									+ " occupant=" + occupant.entity().getUUID()
									+ " type=" + occupant.entity().getType()
									+ " use=" + occupant.use()
									+ " feet=" + occupant.entity().position());
							continue;
						}
						next = freezeRetraction(origin, canonical.retract());
					} else {
						next = canonical.advance();
					}
					// A retraction that reaches zero ticks is retired at once rather than stored.
					if (next.stage() == NavyConnection.Stage.RETRACTING && next.animationTicks() == 0) {
						NavyRetiredConnections.get(server).retire(edge.id());
						remove(origin, edge.id());
						if (other != null) remove(other, edge.id());
					} else if (!next.equals(canonical)) {
						add(origin, next);
						if (other != null) add(other, next);
					}
				}
			}
		}
		Set<UUID> processed = new HashSet<>();
		if (!level.isClientSide) {
			for (AbstractGalleyEntity ship : ships) {
				// Each component is handled once, from its first moored ship or ship with a
				// pending convoy intent. Its leader is refreshed, and then the convoy ticks.
				if (!(ship.isNavyMoored() || NavyConvoy.hasPendingIntent(ship)) || processed.contains(ship.getUUID())) continue;
				List<AbstractGalleyEntity> group = component(ship);
				group.forEach(member -> processed.add(member.getUUID()));
				AbstractGalleyEntity flagship = leader(group);
				if (flagship != null) rememberLeader(group, flagship, leadershipSince(group, flagship));
				NavyConvoy.tick(group);
			}
		}
		// Rocking runs per component on both sides. On the server, only the first ship seen in
		// each component has its leader cleared when it is not moored.
		processed.clear();
		for (AbstractGalleyEntity ship : ships) {
			if (processed.contains(ship.getUUID())) continue;
			List<AbstractGalleyEntity> group = component(ship);
			group.forEach(member -> processed.add(member.getUUID()));
			if (!level.isClientSide && !ship.isNavyMoored()) ship.setNavyConvoyLeader(null, 0);
			NavyPlatformService.rockGroup(group);
		}
	}
	/**
	 * Sorts owned open edges oldest first, ties broken by id. An edge is kept only while both ends
	 * are deck endpoints, it targets the same ship as the oldest edge, and the boarding bridge
	 * count is not yet used up; every other edge is closed. For example, with a count of 2 and
	 * three valid edges, the newest is closed.
	 */
	private static void normalizeOwned(AbstractGalleyEntity ship) {
		List<NavyConnection> active = ship.getNavyConnections().stream()
				.filter(edge -> edge.from().equals(ship.getUUID()) && !edge.closing())
				.sorted(Comparator.comparingLong(NavyConnection::established)
						.thenComparing(NavyConnection::id))
				.toList();
		if (active.isEmpty()) return;
		NavyConnection first = active.get(0);
		int retained = 0;
		for (NavyConnection edge : active) {
			AbstractGalleyEntity target = edge.shore() ? null : NavyIndex.get(ship.level(), edge.to());
			boolean entrance = ShipDeckGeometry.isEndpoint(ship, edge.fromPoint())
					&& (target == null || ShipDeckGeometry.isEndpoint(target, edge.toPoint()));
			if (!entrance || !edge.to().equals(first.to()) || retained >= ship.getBoardingBridgeCount()) {
				add(ship, freezeRetraction(ship, edge.close()));
			} else retained++;
		}
	}
}
