/*
 * Answers whether a target counts as part of a galley's connected group, either by sitting on the
 * group's decks or by being reachable on foot through shore connections. sameCollective runs cheap
 * membership checks first, then builds shore ports and tries short ground proofs, and finally
 * falls back to per-ship Probes that wrap incremental deployment searches. maintain must run each
 * tick to drop stale probes and advance their searches within a small time budget. Per-ship State
 * lives in a weak-keyed map. Its cached answers and join counter reset once per game tick, and
 * forget or clearAll close every probe search.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShoreHandoff;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseObstacleIndex;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.pathing.DeploymentSearch;
import minelio.hundred_years_war.main.entity.pathing.PathingBudget;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;

public final class NavyCombatTargets {
	/**
	 * Caps both how many probes a ship keeps and how many of the nearest start ports joined tries.
	 */
	private static final int MAX_PROBES = 4;
	private static final int GROUND_RADIUS = 96;
	/**
	 * Keys are weak so discarded ships don't stay reachable. Entries are created only by
	 * sameCollective and dropped by maintain once no probes remain.
	 */
	private static final Map<AbstractGalleyEntity, State> STATES = new MapMaker().weakKeys().makeMap();

	private NavyCombatTargets() {
	}

	/**
	 * Per-ship bookkeeping. queryTick, joins and answers belong to one game tick, steppedAt keeps
	 * searches to one step round per tick, and cursor rotates which probe steps first.
	 */
	private static final class State {
		final List<Probe> probes = new ArrayList<>();
		/**
		 * Starts at Long.MIN_VALUE so the first real game time never matches it.
		 */
		long steppedAt = Long.MIN_VALUE;
		long queryTick = Long.MIN_VALUE;
		/**
		 * Ground proofs charged this tick; shortGroundJoin refuses more than 64.
		 */
		int joins;
		final Map<Query, Boolean> answers = new HashMap<>();
		int cursor;
	}

	/**
	 * One deployment search rooted at a single shore port for one crew member. dryPoints holds
	 * route nodes already proven walkable, so later routes skip re-proving them.
	 */
	private static final class Probe {
		final Port port;
		final BaseCombatEntity person;
		final DeploymentSearch search;
		final Set<Vec3> dryPoints = new HashSet<>();
		/**
		 * Blocking pavise box sets seen at the last refresh; the first refresh only records them.
		 */
		Set<List<AABB>> shields = Set.of();
		boolean shieldsInitialized;
		/**
		 * Game tick of last use; maintain drops probes idle for more than 40 ticks.
		 */
		long usedAt;

		Probe(ServerLevel level, Port port, BaseCombatEntity person, long now) {
			this.port = port;
			this.person = person;
			this.usedAt = now;
			this.search = new DeploymentSearch(level, List.of(person), port.floor, null, GROUND_RADIUS);
			this.search.useLocalSeedHeight();
			// Search edges are kept only if ground is proven in both directions, with the proof
			// area reported to the search first.
			this.search.restrictConnections((from, to) -> {
				Entity body = body(person);
				search.observeProofBounds(proofBounds(body, from, to));
				return proveGroundJoin(body, from, to) && proveGroundJoin(body, to, from);
			});
			this.search.captureReuseProfile();
		}

		void close() {
			this.search.close();
		}
	}

	/**
	 * A usable shore connection of owner, where floor is the landing spot for the probing body
	 * near the connection's far point.
	 */
	private record Port(AbstractGalleyEntity owner, NavyConnection edge, Vec3 floor) {
	}

	/**
	 * Cache key for one tick: record equality makes a repeat question with the same target,
	 * position, body size and port lists reuse its answer.
	 */
	private record Query(
		UUID target,
		Vec3 feet,
		float width,
		float height,
		List<Port> starts,
		List<Port> ends,
		List<Vec3> destinations
	) {
	}

	/**
	 * Does nothing for ships with no State, so probes only exist after sameCollective needed them.
	 */
	public static void maintain(AbstractGalleyEntity ship) {
		if (ship.level().isClientSide) {
			return;
		}
		State state = STATES.get(ship);
		if (state == null) {
			return;
		}
		long now = ship.level().getGameTime();
		List<AbstractGalleyEntity> group = NavyConnections.component(ship);
		// Shields are refreshed before the staleness test; any shield change invalidates every
		// cached answer for the ship.
		state.probes.removeIf(probe -> {
			probe.search.refreshObstacles();
			if (refreshShields(probe)) {
				state.answers.clear();
			}
			// A probe is dropped if the ship or person is gone, the person changed level, it went
			// unused for 40 ticks, its port left the group or stopped being usable, or its search
			// no longer matches.
			boolean stale = ship.isRemoved()
				|| !ship.isAlive()
				|| !probe.person.isAlive()
				|| probe.person.isRemoved()
				|| probe.person.level() != ship.level()
				|| now - probe.usedAt > 40L
				|| !group.contains(probe.port.owner)
				|| !live(probe.port, body(probe.person))
				|| !probe.search.valid()
				|| !probe.search.matchesCurrentProfile();
			if (stale) {
				probe.close();
			}
			return stale;
		});
		// With no probes left the State is removed, so the next sameCollective starts fresh.
		if (state.probes.isEmpty()) {
			STATES.remove(ship);
			return;
		}
		resetQueries(state, now);
		// Guards against stepping twice when maintain is called more than once in a tick.
		if (state.steppedAt == now) {
			return;
		}
		state.steppedAt = now;
		// About 0.4 ms of wall time is shared by all probes. With 4 probes each gets 64 / 4 = 16
		// steps, and the advancing cursor lets the next tick start with a probe that missed out.
		long deadline = System.nanoTime() + 400_000L;
		int count = state.probes.size();
		for (int probe = 0; probe < count && System.nanoTime() < deadline; probe++) {
			Probe active = state.probes.get(Math.floorMod(state.cursor++, count));
			active.search.step(Math.max(1, 64 / count), deadline);
		}
	}

	/**
	 * Closes every probe search so its resources aren't left behind with the discarded State.
	 */
	public static void forget(AbstractGalleyEntity ship) {
		if (ship.level().isClientSide) {
			return;
		}
		State removed = STATES.remove(ship);
		if (removed != null) {
			for (Probe probe : removed.probes) {
				probe.close();
			}
		}
	}

	public static void clearAll() {
		for (State state : STATES.values()) {
			for (Probe probe : state.probes) {
				probe.close();
			}
		}
		STATES.clear();
	}

	/**
	 * Checks run cheapest first: identity, naval anchor to this ship, the target's ship being in
	 * this group, the body resting on a group deck, then the ground-reachability proof.
	 */
	public static boolean sameCollective(AbstractGalleyEntity ship, Entity target) {
		if (target == null || target.isRemoved() || target.level() != ship.level()) {
			return false;
		}
		if (target == ship) {
			return true;
		}
		List<AbstractGalleyEntity> group = NavyConnections.component(ship);
		CombatSurfaceTarget surface = CombatSurfaceTarget.capture(target);
		if (surface != null && surface.isNaval() && surface.anchor().ship().equals(ship.getUUID())) {
			return true;
		}
		AbstractGalleyEntity targetShip = surface != null && surface.isNaval()
			? NavyIndex.get(ship.level(), surface.anchor().ship())
			: null;
		if (targetShip == ship || targetShip != null && group.contains(targetShip)) {
			return true;
		}
		Entity targetBody = body(target);
		// A target with no captured surface counts if its body is supported by any group deck's
		// attachment bounds, unless the shore handoff tells that surface to ignore it.
		if (surface == null && !(target instanceof AbstractGalleyEntity)) {
			for (AbstractGalleyEntity member : group) {
				for (NavySurface candidate : NavySurface.all(member)) {
					if (!NavyShoreHandoff.ignores(targetBody, candidate)
						&& NavyCollision.supports(
							NavyCollision.attachmentBounds(candidate, targetBody.getBoundingBox()),
							targetBody.getBoundingBox())
					) {
						return true;
					}
				}
			}
		}
		// Everything below builds search state, which exists only on the server.
		if (!(ship.level() instanceof ServerLevel level)) {
			return false;
		}
		State state = STATES.computeIfAbsent(ship, ignored -> new State());
		long now = level.getGameTime();
		resetQueries(state, now);
		// The walker is chosen in order: a live person from an existing probe, crew of this group,
		// the target itself, then crew of the target's group.
		BaseCombatEntity person = null;
		for (Probe probe : state.probes) {
			if (personnel(probe.person)
				&& probe.person.level() == ship.level()
				&& probe.search.valid()
				&& probe.search.matchesCurrentProfile()
			) {
				person = probe.person;
				break;
			}
		}
		if (person == null) {
			person = findPersonnel(group);
		}
		if (person == null && personnel(target)) {
			person = (BaseCombatEntity) target;
		}
		if (person == null && targetShip != null) {
			person = findPersonnel(NavyConnections.component(targetShip));
		}
		Entity probeBody = person == null ? targetBody : body(person);
		// A galley cannot walk, so a short passenger or onboard entity of the group stands in when
		// one exists.
		if (probeBody instanceof AbstractGalleyEntity) {
			Entity crew = findShortBody(group);
			if (crew != null) {
				probeBody = body(crew);
			}
		}
		// Bodies too wide for a shore crossing are rejected. For example, width 2.1 gives 2.1 +
		// 0.12 = 2.22, which is more than 2.2.
		if (probeBody instanceof AbstractGalleyEntity
			|| probeBody.getBbWidth() + 0.12D > 2.2D
		) {
			return false;
		}
		List<Port> starts = ports(group, probeBody);
		if (starts.isEmpty()) {
			return false;
		}
		List<Vec3> destinations = new ArrayList<>();
		List<Port> ends = List.of();
		// A land target must be captured on a surface and not be in water or lava; its single
		// destination is the landing floor under its feet.
		if (targetShip == null) {
			if (surface == null || targetBody.isInWater() || targetBody.isInLava()) {
				return false;
			}
			Vec3 floor = NavyShore.landingForBody(
				targetBody,
				targetBody.position(),
				0.025D,
				0.08D);
			if (floor == null) {
				return false;
			}
			destinations.add(floor);
		} else {
			// A ship target is reached at any of its own shore-port floors.
			ends = ports(NavyConnections.component(targetShip), probeBody);
			for (Port destination : ends) {
				destinations.add(destination.floor);
			}
		}
		if (destinations.isEmpty()) {
			return false;
		}
		// Starts are ordered by squared distance to their nearest destination, so the MAX_PROBES
		// closest ports are tried first.
		starts.sort(Comparator.comparingDouble(start -> destinations.stream()
			.mapToDouble(start.floor::distanceToSqr)
			.min()
			.orElse(0.0D)));
		Query query = new Query(
			target.getUUID(),
			targetBody.position(),
			probeBody.getBbWidth(),
			probeBody.getBbHeight(),
			List.copyOf(starts),
			List.copyOf(ends),
			List.copyOf(destinations));
		// Obstacles and shields are refreshed before the cache lookup, and any change or invalid
		// search clears answers so stale results are not returned.
		for (Probe probe : state.probes) {
			probe.search.refreshObstacles();
			if (refreshShields(probe)) {
				state.answers.clear();
			}
			if (!probe.search.valid() || !probe.search.matchesCurrentProfile()) {
				state.answers.clear();
			}
		}
		Boolean cached = state.answers.get(query);
		if (cached != null) {
			return cached;
		}
		// Once 64 distinct questions are answered in a tick, new ones get false without being
		// cached.
		if (state.answers.size() >= 64) {
			return false;
		}
		boolean joined = joined(state, starts, destinations, probeBody, person, level, now);
		state.answers.put(query, joined);
		return joined;
	}

	/**
	 * First tries a direct short hop from each of the nearest ports to each destination. Then, for
	 * a known person, it reuses or creates a probe per port and accepts a route only if every leg
	 * is proven on dry ground.
	 */
	private static boolean joined(
		State state,
		List<Port> starts,
		List<Vec3> destinations,
		Entity probeBody,
		BaseCombatEntity person,
		ServerLevel level,
		long now
	) {
		for (int i = 0; i < Math.min(MAX_PROBES, starts.size()); i++) {
			for (Vec3 destination : destinations) {
				// A null result means the budget ran out, and it is treated the same as no join.
				if (Boolean.TRUE.equals(shortGroundJoin(state, probeBody, starts.get(i).floor, destination))) {
					return true;
				}
			}
		}
		if (person == null) {
			return false;
		}
		for (int i = 0; i < Math.min(MAX_PROBES, starts.size()); i++) {
			Port start = starts.get(i);
			Probe probe = null;
			for (Probe existing : state.probes) {
				// A probe is reused only for the same person and edge with a floor within 0.001
				// blocks, which is 1.0E-6 squared.
				if (existing.person == person
					&& existing.port.edge.id().equals(start.edge.id())
					&& existing.port.floor.distanceToSqr(start.floor) < 1.0E-6D
				) {
					probe = existing;
					break;
				}
			}
			if (probe == null) {
				// When the cap is reached, ports without an existing probe are skipped rather than
				// evicting anything.
				if (state.probes.size() >= MAX_PROBES) {
					continue;
				}
				probe = new Probe(level, start, person, now);
				state.probes.add(probe);
			}
			probe.usedAt = now;
			probe.search.refreshObstacles();
			if (!probe.search.valid() || !probe.search.matchesCurrentProfile()) {
				continue;
			}
			Vec3 root = probe.search.root();
			if (root == null) {
				continue;
			}
			// The search root must itself join the port floor by a short proven hop.
			probe.search.observeProofBounds(proofBounds(probeBody, start.floor, root));
			if (!Boolean.TRUE.equals(shortGroundJoin(state, probeBody, start.floor, root))) {
				continue;
			}
			for (Vec3 destination : destinations) {
				if (!probe.search.reachesSurface(destination)) {
					continue;
				}
				List<Vec3> route = probe.search.routeTo(destination);
				if (route.isEmpty()) {
					continue;
				}
				// Walk the route, proving each segment not yet known to be dry ground.
				probe.dryPoints.add(route.get(0));
				// A failed leg stops the walk. Its node stays unproven, so the final check below
				// fails unless the last node was proven on an earlier route.
				int point = 1;
				while (point < route.size()) {
					Vec3 next = route.get(point);
					if (probe.dryPoints.contains(next)) {
						point++;
						continue;
					}
					probe.search.observeProofBounds(proofBounds(probeBody, route.get(point - 1), next));
					if (!Boolean.TRUE.equals(shortGroundJoin(state, probeBody, route.get(point - 1), next))) {
						break;
					}
					probe.dryPoints.add(next);
					point++;
				}
				// The route's last node still needs a short proven hop to the exact destination.
				Vec3 node = route.get(route.size() - 1);
				if (probe.dryPoints.contains(node)) {
					probe.search.observeProofBounds(proofBounds(probeBody, node, destination));
					if (Boolean.TRUE.equals(
						shortGroundJoin(state, probeBody, node, destination))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only living foot units count; galleys and siege units are excluded.
	 */
	private static boolean personnel(Entity entity) {
		return entity instanceof BaseCombatEntity
			&& !(entity instanceof AbstractGalleyEntity)
			&& !(entity instanceof SiegeUnit)
			&& entity.isAlive()
			&& !entity.isRemoved();
	}

	/**
	 * Walks passengers and onboard entities breadth-first, appending each entity's own riders to
	 * the list being scanned, and checks at most 64 entries per ship.
	 */
	private static BaseCombatEntity findPersonnel(List<AbstractGalleyEntity> ships) {
		for (AbstractGalleyEntity ship : ships) {
			List<Entity> pending = new ArrayList<>(ship.getPassengers());
			pending.addAll(NavyPlatformService.onboardEntities(ship));
			for (int index = 0; index < pending.size() && index < 64; index++) {
				Entity entity = pending.get(index);
				if (personnel(entity)) {
					return (BaseCombatEntity) entity;
				}
				pending.addAll(entity.getPassengers());
			}
		}
		return null;
	}

	/**
	 * Returns the first living non-galley passenger, or else the first living onboard entity,
	 * without requiring it to be personnel.
	 */
	private static Entity findShortBody(List<AbstractGalleyEntity> ships) {
		for (AbstractGalleyEntity ship : ships) {
			for (Entity entity : ship.getPassengers()) {
				if (entity.isAlive() && !(entity instanceof AbstractGalleyEntity)) {
					return entity;
				}
			}
			for (Entity entity : NavyPlatformService.onboardEntities(ship)) {
				if (entity.isAlive()) {
					return entity;
				}
			}
		}
		return null;
	}

	/**
	 * Climbs through vehicles for up to 16 levels, stopping below a galley, so the body that moves
	 * on land is measured.
	 */
	private static Entity body(Entity entity) {
		Entity result = entity instanceof BaseCombatEntity unit ? DeckTraversal.body(unit) : entity;
		for (int i = 0; i < 16
			&& result.getVehicle() != null
			&& !(result.getVehicle() instanceof AbstractGalleyEntity); i++) {
			result = result.getVehicle();
		}
		return result;
	}

	/**
	 * Keeps shore edges that start at this owner, accept new traversal and still have a surface,
	 * and places a landing floor for this body near each edge's far point.
	 */
	private static List<Port> ports(List<AbstractGalleyEntity> ships, Entity body) {
		List<Port> result = new ArrayList<>();
		for (AbstractGalleyEntity owner : ships) {
			for (NavyConnection edge : owner.getNavyConnections()) {
				if (!edge.shore()
					|| !edge.acceptsNewTraversal()
					|| !edge.from().equals(owner.getUUID())
					|| NavySurface.find(owner, edge.id()) == null) {
					continue;
				}
				Vec3 floor = NavyShore.landingForBody(
					body,
					edge.toPoint(),
					0.1D,
					0.1D);
				if (floor != null) {
					result.add(new Port(owner, edge, floor));
				}
			}
		}
		return result;
	}

	/**
	 * Re-checks that the owner, edge and surface still exist and that the port floor still
	 * supports the body.
	 */
	private static boolean live(Port port, Entity body) {
		return !port.owner.isRemoved()
			&& port.owner.isAlive()
			&& port.owner.getNavyConnections().contains(port.edge)
			&& port.edge.acceptsNewTraversal()
			&& NavySurface.find(port.owner, port.edge.id()) != null
			&& NavyShore.supported(body, port.floor, body.getBbWidth(), body.getBbHeight());
	}

	/**
	 * The first call in a tick clears the counter and the answers; later calls in the same tick
	 * change nothing.
	 */
	private static void resetQueries(State state, long now) {
		if (state.queryTick == now) {
			return;
		}
		state.queryTick = now;
		state.joins = 0;
		state.answers.clear();
	}

	/**
	 * Scans blocking pavises within 100 blocks horizontally, and within the body's height or step
	 * height plus 8 vertically. A change wipes the dry points, closes the search and returns true
	 * so callers clear answers.
	 */
	private static boolean refreshShields(Probe probe) {
		Entity body = body(probe.person);
		AABB region = new AABB(probe.port.floor, probe.port.floor)
			.inflate(100.0D,
				Math.max(body.getBbHeight(), NavyCollision.stepHeight(body)) + 8.0D,
				100.0D);
		var current = new HashSet<List<AABB>>();
		for (PaviseBounds shield : PaviseObstacleIndex.snapshot(body.level(), region)) {
			if (!shield.allowsPassage(body)) {
				current.add(shield.collisionBoxes());
			}
		}
		if (!probe.shieldsInitialized) {
			probe.shieldsInitialized = true;
			probe.shields = current;
			return false;
		}
		if (current.equals(probe.shields)) {
			return false;
		}
		probe.shields = current;
		probe.dryPoints.clear();
		probe.search.close();
		return true;
	}

	/**
	 * Union of the body boxes at both ends, raised and lowered by the step height plus 0.05.
	 */
	private static AABB proofBounds(Entity body, Vec3 from, Vec3 to) {
		return NavySurfaceQuery.body(from, body.getBbWidth(), body.getBbHeight())
			.minmax(NavySurfaceQuery.body(to, body.getBbWidth(), body.getBbHeight()))
			.inflate(0.0D, NavyCollision.stepHeight(body) + 0.05D, 0.0D);
	}

	/**
	 * Returns false if the points are more than 4 blocks apart (16 squared), and null if the level
	 * isn't a server level, 64 joins were used this tick or the pathing budget is empty. Otherwise
	 * it proves the hop and charges the budget even if the proof throws.
	 */
	private static Boolean shortGroundJoin(State state, Entity body, Vec3 from, Vec3 to) {
		if (from.distanceToSqr(to) > 16.0D) {
			return false;
		}
		if (!(body.level() instanceof ServerLevel level) || state.joins >= 64) {
			return null;
		}
		try (PathingBudget.Scope budget = PathingBudget.open(level, PathingBudget.Lane.MARCH)) {
			if (!budget.available()) {
				return null;
			}
			state.joins++;
			try {
				return proveGroundJoin(body, from, to);
			} finally {
				budget.charge(1, 1L);
			}
		}
	}

	/**
	 * Both ends must be loaded and able to support the body before the collision shapes of the
	 * area are handed to the path join.
	 */
	private static boolean proveGroundJoin(Entity body, Vec3 from, Vec3 to) {
			double width = body.getBbWidth();
			double height = body.getBbHeight();
			double step = NavyCollision.stepHeight(body);
			AABB area = proofBounds(body, from, to);
		if (!NavyShore.loaded(body.level(), area)
			|| !NavyShore.supported(body, from, width, height)
			|| !NavyShore.supported(body, to, width, height)) {
			return false;
		}
		return NavyShorePathJoin.connection(
			NavyShore.shapes(body, area),
			from,
			to,
			width,
			height,
			step,
			step,
				sweep -> {
				if (!NavyShore.loaded(body.level(), sweep)
					|| GateIndex.blocksPosition(body, sweep, false)) {
					return false;
				}
				for (PaviseBounds shield : PaviseObstacleIndex.snapshot(body.level(), sweep)) {
					if (!shield.allowsPassage(body) && shield.intersectsBox(sweep)) {
						return false;
					}
				}
				for (BlockPos cell : BlockPos.betweenClosed(
					net.minecraft.core.BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ),
					net.minecraft.core.BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ))) {
					FluidState fluid = body.level().getFluidState(cell);
					// The fluid box covers only the filled part of its cell, so a cell with fluid
					// height 0.5 blocks only the lower half.
					if (!fluid.isEmpty()
						&& new AABB(
							cell.getX(),
							cell.getY(),
							cell.getZ(),
							cell.getX() + 1.0D,
							cell.getY() + fluid.getHeight(body.level(), cell),
							cell.getZ() + 1.0D).intersects(sweep)) {
						return false;
					}
				}
				return true;
			});
	}

}
