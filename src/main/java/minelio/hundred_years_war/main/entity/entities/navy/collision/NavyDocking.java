/*
 * Plans boarding bridges from a galley to another galley or to shore, and finds hull positions
 * from which those bridges can be placed. plan() pairs deck endpoints on both sides, filters them
 * by length and slope, and interleaves them across deck sectors. It then probes each pair through
 * NavyConnections and picks the largest set of well-separated passages; revalidate() and build()
 * later recheck and connect them. approach() and BerthSearch place the whole connected component
 * rigidly through approachPoses. Two static maps are shared across calls: a cache of hull bounds
 * per profile, and short-lived per-order claims that hold() renews and locked() expires.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Rotations;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckNavMesh;

/** Plans boarding bridges between ships or to shore and searches for berths
 * from which they can be placed. Shore approaches allow more alternatives than ship approaches. */
public final class NavyDocking {
	/**
	 * With five lengthwise offsets, two gap sizes and two sides, approach() has exactly 20
	 * distinct alternatives; alternatives 10 to 19 are the same offsets on the flipped side.
	 */
	public static final int APPROACH_ALTERNATIVES = 20;
	public static final int BERTH_PROBES_PER_SLICE = 3;
	/**
	 * Caps the distinct berths kept by berthCandidates, at most half of them on each side of the
	 * target.
	 */
	public static final int BERTH_CANDIDATES = 24;
	/**
	 * Ship approaches stop after six alternatives: the five lengthwise offsets with no extra gap,
	 * then a centred one with the 3-block extra gap, all on the first side.
	 */
	public static final int SHIP_ALTERNATIVES = 6;

	public static int approachLimit(boolean shore) { return shore ? APPROACH_ALTERNATIVES : SHIP_ALTERNATIVES; }

	/** Counts consecutive ticks on which placements are available. */
	public static final class Window {
		/**
		 * Saturates at Integer.MAX_VALUE instead of wrapping to negative.
		 */
		private int ticks;
		private boolean fixed;
		/**
		 * Long.MIN_VALUE marks that no tick has been counted since the last reset.
		 */
		private long lastTick = Long.MIN_VALUE;

		public int ticks() { return ticks; }
		public boolean fixed() { return fixed; }

		public void reset() {
			ticks = 0;
			fixed = false;
			lastTick = Long.MIN_VALUE;
		}

		/** Count only strictly consecutive ticks; fixed once enough placements are available. */
		public boolean advance(long now, int available, int required) {
			// No placements or a non-positive requirement clears the whole streak, not just this
			// tick.
			if (available <= 0 || required <= 0) { reset(); return false; }
			// Several calls within one tick count once, but each call still recomputes fixed.
			if (now != lastTick) {
				// A skipped tick restarts the count; e.g. lastTick 10 and now 12 resets, and ticks
				// then becomes 1.
				if (lastTick != Long.MIN_VALUE && now != lastTick + 1L) reset();
				lastTick = now;
				if (ticks < Integer.MAX_VALUE) ticks++;
			}
			fixed = available >= required;
			return fixed;
		}
	}

	/**
	 * a and b are the world positions of the two anchors, resolved when the passage was planned or
	 * revalidated.
	 */
	public record Passage(NavyAnchor from, NavyAnchor to, Vec3 a, Vec3 b) {}
	/**
	 * A plan with required 0 is never complete, so build() answers "blocked" without trying to
	 * connect anything.
	 */
	public record Plan(List<Passage> passages, int required) { public boolean complete() { return required > 0 && passages.size() >= required; } }
	public record Approach(Vec3 position, float yaw) {}

	/**
	 * position is in the target's local frame; from and to are the local deck endpoints on ship
	 * and target; headingOffset is relative to the target's yaw; cost orders the search.
	 */
	private record Berth(Vec3 position, Vec3 from, Vec3 to, float headingOffset, double cost) {}
	/**
	 * Keyed by profile identity, so equal but distinct profile instances get separate entries.
	 */
	private static final Map<ShipCollisionProfile, NavyApproachGeometry.Rect> MODEL_BOUNDS = Collections.synchronizedMap(new IdentityHashMap<>());

	/**
	 * Horizontal bounds of the union of vessel-part envelopes, falling back to all parts; at least
	 * one part must exist, since parts.get(0) is read unconditionally.
	 */
	static NavyApproachGeometry.Rect modelBounds(ShipCollisionProfile profile) {
		return MODEL_BOUNDS.computeIfAbsent(profile, geometry -> {
			List<ShipPart> parts = geometry.vesselParts().isEmpty() ? geometry.parts() : geometry.vesselParts();
			AABB box = parts.get(0).envelope();
			for (int i = 1; i < parts.size(); i++) box = box.minmax(parts.get(i).envelope());
			return new NavyApproachGeometry.Rect(box.minX, box.maxX, box.minZ, box.maxZ);
		});
	}

	/** Incremental search over the candidates of {@link #berthCandidates}. */
	public static final class BerthSearch {
		/**
		 * Berths sorted by cost and rotated by attempt, probed in slices by NavyBerthSearch.
		 */
		private final NavyBerthSearch<Berth> candidates;
		/**
		 * Rejection counts per reason, kept in first-seen order for the debug event.
		 */
		private final Map<String, Integer> rejected = new LinkedHashMap<>();
		private final int attempt;
		private Berth selected;

		public BerthSearch(AbstractGalleyEntity ship, AbstractGalleyEntity target, int attempt, @Nullable Set<Vec3> origins) {
			this.attempt = attempt;
			candidates = new NavyBerthSearch<>(berthCandidates(ship, target, attempt, origins), BERTH_CANDIDATES, BERTH_PROBES_PER_SLICE);
		}

		/**
		 * Once a berth is selected the search no longer reports exhaustion, even if no candidates
		 * remain.
		 */
		public boolean exhausted() { return selected == null && candidates.exhausted(); }
		/** Whether the selected berth starts from one of the given origins. */
		public boolean originAllowed(@Nullable Set<Vec3> origins) { return selected != null && (origins == null || origins.contains(selected.from())); }

		/** Probe the next candidates and return the first valid berth. */
		public @Nullable Approach next(AbstractGalleyEntity ship, AbstractGalleyEntity target) {
			// Rebuilt from the target's current pose on each call, so berths stored in its local
			// frame move with it.
			NavyFrame frame = NavyFrame.ship(target.position(), target.getYRot(), 0F, 0F);
			// A one-element array lets the predicate lambda hand its Approach back out.
			Approach[] result = new Approach[1];
			// Each candidate must pass, in order: a snapped waterline point, clear poses for the
			// whole component, and clean bridge geometry; each failure is tallied by reason.
			selected = candidates.next(candidate -> {
				Vec3 point = gridPoint(ship, frame.world(candidate.position()));
				if (point == null) return reject("water_clearance");
				float heading = target.getYRot() + candidate.headingOffset();
				Map<AbstractGalleyEntity, NavyFrame> poses = approachPoses(ship, point, heading);
				if (poses.isEmpty()) return reject("pose_clearance");
				String bridge = NavyConnections.placementGeometryProblem(ship, ship, target, candidate.from(), candidate.to(), poses);
				if (bridge != null) return reject(bridge);
				result[0] = new Approach(point, heading);
				return true;
			});
			// Logged only when the search concludes, either with a selection or with nothing left
			// to probe.
			if (selected != null || candidates.exhausted()) NavyBoardingDebug.event(ship, selected != null ? "berth_selected" : "berth_exhausted", () -> "target=" + target.getUUID() + " attempt=" + attempt + " checked=" + candidates.checked() + "/" + candidates.size() + " waterline=" + ship.getY() + " selected=" + result[0] + " rejected=" + rejected);
			return result[0];
		}

		/**
		 * Returns false so the predicate rejects the candidate after counting the reason.
		 */
		private boolean reject(String reason) { rejected.merge(reason, 1, Integer::sum); return false; }
	}

	/** Berth points are stored in the target's frame so they follow its movement. */
	private static List<Berth> berthCandidates(AbstractGalleyEntity ship, AbstractGalleyEntity target, int attempt, @Nullable Set<Vec3> allowedOrigins) {
		NavyFrame targetFrame = NavyFrame.ship(target.position(), target.getYRot(), 0F, 0F);
		float heading = target.getYRot();
		// Uses the target's heading or its reverse, whichever is nearer the ship's yaw; e.g.
		// target 0° and ship 170°: |wrap(10)| = 10 < 170, so heading becomes 180°.
		if (Math.abs(Mth.wrapDegrees(heading + 180F - ship.getYRot())) < Math.abs(Mth.wrapDegrees(heading - ship.getYRot()))) heading += 180F;
		Rotations wave = ship.getNavyRocking();
		// The ship's hull frame as it would sit at the chosen heading, lowered by draft and offset
		// by the current rocking.
		NavyFrame desired = NavyFrame.ship(ship.position().add(0D, -ship.getDraft() + wave.getX(), 0D), heading, wave.getY(), wave.getZ());
		List<Berth> all = new ArrayList<>();
		for (int side : new int[] { -1, 1 }) {
			Vec3 outward = targetFrame.x().scale(side), parallel = targetFrame.z();
			// Up to 16 target endpoints facing a point 64 blocks out on this side; origins face
			// the opposite way, are filtered by allowedOrigins, then capped at 16.
			List<Vec3> destinations = ShipDeckGeometry.endpoints(target, target.position().add(outward.scale(64D)), 16);
			List<Vec3> origins = ShipDeckGeometry.endpoints(ship, desired, ship.position().subtract(outward.scale(64D)), 32);
			if (allowedOrigins != null) origins = origins.stream().filter(allowedOrigins::contains).toList();
			origins = origins.stream().limit(16L).toList();
			for (Vec3 localB : destinations) {
				for (Vec3 localA : origins) {
					// The origin must lie on the side of the ship that will face back toward the
					// target.
					if (desired.direction(new Vec3(localA.x, 0D, 0D)).dot(outward) >= 0D) continue;
					// The destination must lie on the target's side that faces outward, toward the
					// berth.
					if (targetFrame.direction(new Vec3(localB.x, 0D, 0D)).dot(outward) <= 0D) continue;
					Vec3 offset = desired.world(localA).subtract(ship.position());
					Vec3 end = target.getNavyFrame().world(localB);
					// The gap grows with the height difference; e.g. rise 3 gives max(3.5, 3.5) =
					// 3.5, and rise 6 gives 6.
					double rise = Math.abs(end.y - ship.getY() - offset.y), baseGap = Math.max(3.5D, rise / 1.2D + 1D);
					for (int sample = 0; sample < 7; sample++) {
						// Sample 0 sits straight out; samples 1 to 6 step around a circle in 60°
						// steps, moving up to 5 blocks along the hull and adding 0 to 3 blocks of
						// gap.
						double angle = (sample - 1) * Math.PI / 3D, along = sample == 0 ? 0D : Math.sin(angle) * 5D;
						double gap = baseGap + (sample == 0 ? 0D : (1D + Math.cos(angle)) * 1.5D);
						// Drops samples whose bridge would exceed 15 blocks, since 15 squared is
						// 225.
						if (gap * gap + along * along + rise * rise > 225D) continue;
						// The ship position at which origin localA lands gap blocks out from the
						// destination end and along blocks sideways.
						Vec3 point = end.add(outward.scale(gap)).add(parallel.scale(along)).subtract(offset);
						// Squared horizontal travel from the current position, plus rise squared
						// weighted twice.
						double cost = point.subtract(ship.position()).horizontalDistanceSqr() + rise * rise * 2D;
						all.add(new Berth(targetFrame.local(point), localA, localB, Mth.wrapDegrees(heading - target.getYRot()), cost));
					}
				}
			}
		}
		all.sort(Comparator.comparingDouble(Berth::cost));
		List<Berth> distinct = new ArrayList<>();
		for (Berth berth : all) {
			// Greedy by cost: a berth is skipped if its side, the sign of local x, already holds
			// 12, or if it lies within 1.5 blocks of a kept berth.
			if (distinct.stream().filter(old -> Math.signum(old.position().x) == Math.signum(berth.position().x)).count() >= BERTH_CANDIDATES / 2L
				|| distinct.stream().anyMatch(old -> old.position().subtract(berth.position()).horizontalDistanceSqr() < 1.5D * 1.5D)) continue;
			distinct.add(berth);
			if (distinct.size() >= BERTH_CANDIDATES) break;
		}
		// Rotates by four places per attempt; e.g. 10 berths and attempt 3 gives floorMod(12, 10)
		// = 2, so the list starts at the former third entry.
		if (!distinct.isEmpty()) Collections.rotate(distinct, -Math.floorMod(attempt * 4, distinct.size()));
		return List.copyOf(distinct);
	}

	/**
	 * Quick precheck mirroring plan(): shore anchors must be abreast and within 16 blocks of the
	 * hull; ships must be nearly parallel and within bridge range.
	 */
	public static boolean mayPlan(AbstractGalleyEntity ship, NavyAnchor anchor) {
		AbstractGalleyEntity target = anchor.isWorld() ? null : NavyIndex.get(ship.level(), anchor.ship());
		if (!anchor.isWorld() && target == null) return false;
		Vec3 bearing = ship.getNavyFrame().local(target == null ? anchor.local() : target.position());
		if (target == null) return Math.abs(bearing.x) >= Math.abs(bearing.z) * 0.75D && ship.getHullEnvelope().inflate(16D).contains(anchor.local());
		// The modulo folds opposite headings together; e.g. a 170° difference passes because it is
		// at least 162°.
		float angle = Math.abs(Mth.wrapDegrees(ship.getYRot() - target.getYRot())) % 180F;
		return (angle <= 18F || angle >= 162F)
			&& NavyApproachGeometry.inBridgeRange(NavyApproachGeometry.transform(modelBounds(ShipCollisionProfile.get(ship)), ship.position(), ship.getYRot()),
				NavyApproachGeometry.transform(modelBounds(ShipCollisionProfile.get(target)), target.position(), target.getYRot()), 16D);
	}

	/**
	 * True when every ship of the component can take its rigid pose at the approach position and
	 * yaw.
	 */
	public static boolean berthClear(AbstractGalleyEntity ship, Approach approach) {
		return !approachPoses(ship, approach.position(), approach.yaw()).isEmpty();
	}

	/** Snap a point to the navigation grid and drop it onto the ship's waterline. */
	private static @Nullable Vec3 gridPoint(AbstractGalleyEntity ship, Vec3 point) {
		// Snaps the point to the navigation target for its block, then drops it onto the support
		// surface near the ship's current height.
		Vec3 grid = ((SurfaceShipNavigation) ship.getNavigation()).commandTargetPosition(BlockPos.containing(point));
		return NavyApproachGeometry.waterline(grid, ship.getY(), probe -> SurfaceShipNavigation.supportHeight(ship.level(), ship, probe.x, probe.y, probe.z));
	}

	/**
	 * feet is a start position on deck; width, step and drop describe the walker that must reach a
	 * port from there.
	 */
	public record DeckOrigin(Vec3 feet, double width, double step, double drop) {}

	/** Deck ports reachable from any of the given origins.
	 * {@code null} means the deck mesh or its topology is not ready yet, whereas an
	 * empty set means no port is reachable or the mesh could not be prepared. */
	public static @Nullable Set<Vec3> accessibleOrigins(ShipCollisionProfile profile, List<DeckOrigin> origins) {
		// No walkers means an empty set, never null.
		if (origins.isEmpty()) return Set.of();
		CompletableFuture<DeckNavMesh> future = DeckNavMesh.prepare(profile);
		DeckNavMesh mesh;
		// getNow never blocks: an unfinished mesh yields null, and a failed preparation yields the
		// empty set.
		try { mesh = future.getNow(null); } catch (CompletionException failedPreparation) { return Set.of(); }
		if (mesh == null) return null;
		record Capability(double width, double step, double drop) {}
		// Walkers with identical capabilities share one query over all their distinct start
		// positions.
		Map<Capability, List<Vec3>> starts = new HashMap<>();
		for (DeckOrigin origin : origins) {
			Capability capability = new Capability(origin.width(), origin.step(), origin.drop());
			List<Vec3> feet = starts.computeIfAbsent(capability, ignored -> new ArrayList<>());
			if (!feet.contains(origin.feet())) feet.add(origin.feet());
		}
		Set<Vec3> allowed = new HashSet<>();
		boolean pending = false;
		// A port is allowed as soon as any capability group reaches its landing; the remaining
		// groups are not queried.
		for (Vec3 port : ShipDeckGeometry.endpoints(profile)) {
			Vec3 landing = ShipDeckGeometry.landing(profile, port);
			for (Map.Entry<Capability, List<Vec3>> entry : starts.entrySet()) {
				Capability capability = entry.getKey();
				Boolean reachable = mesh.topologyMayReach(entry.getValue(), landing, capability.width(), capability.step(), capability.drop());
				// An undecided answer makes the whole result null, even if other ports were
				// already found reachable.
				if (reachable == null) pending = true;
				else if (reachable) {
					allowed.add(port);
					break;
				}
			}
		}
		return pending ? null : Set.copyOf(allowed);
	}


	/**
	 * Local endpoints on ship and destination, plus their squared world distance used for sorting.
	 */
	private record Pair(Vec3 a, Vec3 b, double distance) {}
	/** Weak keys so the claim map does not retain ships. */
	private static final Map<AbstractGalleyEntity, Map<UUID, Long>> LOCKS = Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());

	private NavyDocking() {}

	/** Claims expire two ticks after they were last renewed by {@link #hold}. */
	public static boolean locked(AbstractGalleyEntity ship) {
		Map<UUID, Long> locks = LOCKS.get(ship);
		if (locks == null) return false;
		// Expired claims are purged here rather than on a timer.
		long now = ship.level().getGameTime(); locks.values().removeIf(until -> until < now); return !locks.isEmpty();
	}
	/** Claims every ship of both components for the order until two ticks from now. */
	public static void hold(AbstractGalleyEntity ship, @Nullable AbstractGalleyEntity target, UUID order) {
		List<AbstractGalleyEntity> group = new ArrayList<>(NavyConnections.component(ship));
		if (target != null) group.addAll(NavyConnections.component(target));
		// A claim stays live through the next two game ticks, so hold() must be called every tick
		// to keep it.
		for (AbstractGalleyEntity member : group) LOCKS.computeIfAbsent(member, ignored -> new HashMap<>()).put(order, member.level().getGameTime() + 2L);
	}
	/**
	 * Iterating the values of a synchronized map needs the map's own lock held.
	 */
	public static void release(UUID order) { synchronized (LOCKS) { LOCKS.values().forEach(locks -> locks.remove(order)); } }

	/**
	 * Bridges the ship may still build: its bridge count minus those it owns, floored at 0.
	 */
	public static int required(AbstractGalleyEntity ship) { return Math.max(0, ship.getBoardingBridgeCount() - (int) NavyConnections.ownedCount(ship)); }

	public static Plan revalidate(ServerPlayer player, Plan plan) { return revalidate((Entity) player, plan); }
	public static Plan revalidate(AbstractGalleyEntity actor, Plan plan) { return revalidate((Entity) actor, plan); }
	/** Keeps only passages that start on the actor at one of the given origins. */
	public static Plan revalidate(AbstractGalleyEntity actor, Plan plan, Set<Vec3> origins) {
		// Drops passages that start on another ship or at an origin outside the set, then
		// revalidates the rest.
		return revalidate(actor, new Plan(plan.passages().stream().filter(p -> p.from().ship().equals(actor.getUUID()) && origins.contains(p.from().local())).toList(), plan.required()));
	}
	/**
	 * Resolves both anchors in the current world; unresolved, disallowed or crowding passages drop
	 * out in order, so earlier passages take priority over later ones.
	 */
	private static Plan revalidate(Entity player, Plan plan) {
		List<Passage> valid = new ArrayList<>();
		for (Passage passage : plan.passages()) {
			Vec3 a = passage.from().world(player.level()), b = passage.to().world(player.level());
			if (a != null && b != null && connectionProblem(player, passage.from(), passage.to()) == null && separated(valid, a, b)) valid.add(new Passage(passage.from(), passage.to(), a, b));
		}
		return new Plan(List.copyOf(valid), plan.required());
	}

	public static Plan plan(ServerPlayer player, AbstractGalleyEntity ship, NavyAnchor targetAnchor) { return plan((Entity) player, ship, targetAnchor); }
	public static Plan plan(AbstractGalleyEntity ship, NavyAnchor targetAnchor) { return plan(ship, ship, targetAnchor); }
	public static Plan plan(AbstractGalleyEntity ship, NavyAnchor targetAnchor, Set<Vec3> origins) { return plan(ship, ship, targetAnchor, origins); }

	private static Plan plan(Entity player, AbstractGalleyEntity ship, NavyAnchor targetAnchor) { return plan(player, ship, targetAnchor, null); }
	private static Plan plan(Entity player, AbstractGalleyEntity ship, NavyAnchor targetAnchor, @Nullable Set<Vec3> allowedOrigins) {
		AbstractGalleyEntity target = targetAnchor.isWorld() ? null : NavyIndex.get(ship.level(), targetAnchor.ship());
		int required = required(ship);
		// No bridges needed, or a target ship that cannot be found, yields an empty plan that
		// keeps the required count.
		if (required == 0 || (!targetAnchor.isWorld() && target == null)) return new Plan(List.of(), required);
		Vec3 toward = target == null ? targetAnchor.local() : target.position(), localBearing = ship.getNavyFrame().local(toward);
		// A shore point counts as abreast only when its lateral offset is at least 0.75 times its
		// lengthwise offset.
		if (target == null && Math.abs(localBearing.x) < Math.abs(localBearing.z) * 0.75D) {
			NavyBoardingDebug.state(ship, "docking", "target_not_abreast", () -> "bearing=" + localBearing); return new Plan(List.of(), required);
		}
		if (target != null && Math.abs(Mth.wrapDegrees(ship.getYRot() - target.getYRot())) % 180F > 18F && Math.abs(Mth.wrapDegrees(ship.getYRot() - target.getYRot())) % 180F < 162F) {
			NavyBoardingDebug.state(ship, "docking", "heading_not_parallel", () -> "heading=" + ship.getYRot() + " targetHeading=" + target.getYRot()); return new Plan(List.of(), required);
		}
		// Up to 64 of the ship's deck endpoints, picked facing the target.
		List<Vec3> origins = ShipDeckGeometry.endpoints(ship, toward, 64);
		if (allowedOrigins != null) origins = origins.stream().filter(allowedOrigins::contains).toList();
		List<Vec3> destinations = target == null ? shoreCandidates(player, ship, toward) : ShipDeckGeometry.endpoints(target, ship.position(), 64);
		List<Pair> pairs = new ArrayList<>();
		for (Vec3 a : origins) for (Vec3 b : destinations) {
			// For shore, an origin is used only on the deck side facing the shore point.
			if (target == null && a.x * localBearing.x <= 0D) continue;
			Vec3 start = ship.getNavyFrame().world(a), end = target == null ? b : target.getNavyFrame().world(b), delta = end.subtract(start);
			// Keeps bridges up to 16 blocks long, at least 0.5 blocks horizontally, and no steeper
			// than 1.5 rise per run; e.g. a 4-block run allows up to 6 blocks of rise.
			if (delta.lengthSqr() <= 256D && delta.horizontalDistanceSqr() >= 0.25D && Math.abs(delta.y) <= Math.sqrt(delta.horizontalDistanceSqr()) * 1.5D) pairs.add(new Pair(a, b, delta.lengthSqr()));
		}
		pairs.sort(Comparator.comparingDouble(Pair::distance));
		List<Passage> candidates = new ArrayList<>(), checked = new ArrayList<>(); int probes = 0; Map<String, Integer> rejected = new LinkedHashMap<>();
		for (Pair pair : diversePairs(pairs)) {
			Vec3 a = ship.getNavyFrame().world(pair.a), b = target == null ? pair.b : target.getNavyFrame().world(pair.b);
			// Skips pairs without passage space, and pairs nearly matching one already probed at
			// both ends; neither counts toward the probe limit.
			if (!NavyConnections.hasPassageSpace(ship, target, a, b) || checked.stream().anyMatch(p -> p.a.distanceToSqr(a) < 1.5D && p.b.distanceToSqr(b) < 1.5D)) continue;
			// At most 24 placement probes, which also bounds the candidate list that choose()
			// searches.
			if (++probes > 24) break;
			NavyAnchor from = new NavyAnchor(ship.getUUID(), ship.getUUID(), pair.a), to = target == null ? NavyAnchor.shore(pair.b) : new NavyAnchor(target.getUUID(), target.getUUID(), pair.b);
			checked.add(new Passage(from, to, a, b));
			String rejection = NavyConnections.placementProblem(player, from, to);
			if (rejection == null) candidates.add(new Passage(from, to, a, b)); else rejected.merge(rejection, 1, Integer::sum);
		}
		// Depth-first search for the largest set of mutually separated passages, stopping early
		// once required is reached.
		List<Passage> best = new ArrayList<>(); choose(candidates, 0, required, new ArrayList<>(), best);
		int originCount = origins.size(); NavyBoardingDebug.state(ship, "docking", "candidates_" + best.size(), () -> "origins=" + originCount + " destinations=" + destinations.size() + " pairs=" + pairs.size() + " checked=" + checked.size() + " viable=" + candidates.size() + " selected=" + best.size() + "/" + required + " rejected=" + rejected);
		return new Plan(List.copyOf(best), required);
	}

	/** Interleave pairs round-robin across deck sectors (height layer and
	 * lengthwise band), keeping distance order within each sector. */
	private static List<Pair> diversePairs(List<Pair> sorted) {
		Map<String, List<Pair>> sectors = new LinkedHashMap<>();
		// The key is the height in half blocks and the lengthwise band of 3 blocks; e.g. y 1.3 and
		// z -1 give "3:-1".
		for (Pair pair : sorted) sectors.computeIfAbsent(Math.round(pair.a.y * 2D) + ":" + (int) Math.floor(pair.a.z / 3D), ignored -> new ArrayList<>()).add(pair);
		List<Pair> result = new ArrayList<>(sorted.size());
		// Takes rank 0 from every sector, then rank 1, and so on; it ends once every pair has been
		// emitted.
		for (int rank = 0; result.size() < sorted.size(); rank++) for (List<Pair> sector : sectors.values()) if (rank < sector.size()) result.add(sector.get(rank));
		return result;
	}

	private static boolean separated(List<Passage> selected, Vec3 a, Vec3 b) {
		// Passages whose segments come closer than 3 blocks count as crowding each other.
		final double spacing = 3D;
		return selected.stream().noneMatch(p -> NavyConnections.segmentDistanceSquared(a, b, p.a, p.b) < spacing * spacing);
	}

	private static void choose(List<Passage> candidates, int next, int count, List<Passage> selected, List<Passage> best) {
		// Any strictly larger selection replaces best before the early-exit check runs.
		if (selected.size() > best.size()) { best.clear(); best.addAll(selected); }
		if (best.size() == count) return;
		for (int i = next; i < candidates.size(); i++) {
			Passage p = candidates.get(i);
			// Backtracks after each recursion and stops the whole search once best holds count
			// passages.
			if (separated(selected, p.a, p.b)) { selected.add(p); choose(candidates, i + 1, count, selected, best); selected.remove(selected.size() - 1); if (best.size() == count) return; }
		}
	}

	private static List<Vec3> shoreCandidates(Entity player, AbstractGalleyEntity ship, Vec3 point) {
		// The ship's lengthwise direction, flattened to the horizontal.
		List<Vec3> result = new ArrayList<>(); Vec3 forward = ship.getNavyFrame().z().multiply(1D, 0D, 1D).normalize();
		for (int i = 0; i <= 16; i++) {
			// Offsets alternate outward from the point: 0, 1, -1, 2, -2, up to 8 and -8.
			int offset = i == 0 ? 0 : ((i + 1) / 2) * (i % 2 == 1 ? 1 : -1);
			// Points with no shore landing are dropped, so the list may be shorter than 17 or
			// empty.
			Vec3 landing = NavyShore.landing(player, point.add(forward.scale(offset)), 1.5D, 1.5D);
			if (landing != null) result.add(landing);
		}
		return result;
	}

	public static @Nullable String build(ServerPlayer player, Plan plan) { return build((Entity) player, plan); }
	public static @Nullable String build(AbstractGalleyEntity actor, Plan plan) { return build((Entity) actor, plan); }
	private static @Nullable String build(Entity player, Plan plan) {
		// An incomplete plan is refused as a whole, without trying any passage.
		if (!plan.complete()) return "blocked";
		boolean built = false; String failure = "blocked";
		for (Passage passage : plan.passages) {
			String result = connect(player, passage.from, passage.to);
			// Keeps the last failure reason; one successful connection makes the whole build
			// succeed.
			if (result != null) failure = result; else built = true;
		}
		return built ? null : failure;
	}
	private static @Nullable String connectionProblem(Entity actor, NavyAnchor from, NavyAnchor to) {
		// Only players and galleys can connect; any other entity gets "no_control".
		return actor instanceof ServerPlayer player ? NavyConnections.canConnect(player, from, to) : actor instanceof AbstractGalleyEntity ship ? NavyConnections.canConnect(ship, from, to) : "no_control";
	}
	private static @Nullable String connect(Entity actor, NavyAnchor from, NavyAnchor to) {
		return actor instanceof ServerPlayer player ? NavyConnections.connect(player, from, to) : actor instanceof AbstractGalleyEntity ship ? NavyConnections.connect(ship, from, to) : "no_control";
	}

	/** Find a whole rigid hull position whose footprint, waterline and bridges are clear. */
	public static @Nullable Approach approach(AbstractGalleyEntity ship, NavyAnchor anchor, int alternative, Vec3 bearing) { return approach(ship, anchor, alternative, bearing, null); }
	public static @Nullable Approach approach(AbstractGalleyEntity ship, NavyAnchor anchor, int alternative, Vec3 bearing, @Nullable Set<Vec3> allowedOrigins) {
		AbstractGalleyEntity target = anchor.isWorld() ? null : NavyIndex.get(ship.level(), anchor.ship());
		// No approach is offered to a missing target or to a ship already joined to this one.
		if ((!anchor.isWorld() && target == null) || (target != null && NavyConnections.sameComponent(ship, target))) return null;
		Vec3 toward = target == null ? anchor.local() : target.position();
		// For shore the heading comes from the bearing's angle, atan2(z, x) in degrees.
		float heading = target == null ? (float) Math.toDegrees(Math.atan2(bearing.z, bearing.x)) : target.getYRot();
		if (Math.abs(Mth.wrapDegrees(heading + 180F - ship.getYRot())) < Math.abs(Mth.wrapDegrees(heading - ship.getYRot()))) heading += 180F;
		Rotations wave = ship.getNavyRocking();
		NavyFrame desired = NavyFrame.ship(ship.position().add(0D, -ship.getDraft() + wave.getX(), 0D), heading, wave.getY(), wave.getZ());
		// For ships the outward side is the target's horizontal lateral axis, turned to agree with
		// the bearing.
		Vec3 outward = target == null ? bearing : target.getNavyFrame().x().multiply(1D, 0D, 1D).normalize();
		if (outward.dot(bearing) < 0D) outward = outward.scale(-1D);
		if (alternative >= 10) outward = outward.scale(-1D);
		// E.g. alternative 7 gives along offsets[2] = -3 and extraGap floorMod(1, 2) * 3 = 3;
		// alternative 12 gives along -3 and extraGap 0 on the flipped side.
		double along = new double[] { 0, 3, -3, 6, -6 }[Math.floorMod(alternative, 5)], extraGap = Math.floorMod(alternative / 5, 2) * 3D;
		// Horizontal perpendicular to outward, used for the lengthwise offset.
		Vec3 parallel = new Vec3(-outward.z, 0D, outward.x);
		// Shore has a single destination, the anchor point itself, and so no side test on it
		// below.
		List<Vec3> destinations = target == null ? List.of(toward) : ShipDeckGeometry.endpoints(target, target.position().add(outward.scale(64D)), 40);
		record Candidate(Vec3 point, Vec3 from, Vec3 to, double cost) {}
		List<Candidate> candidates = new ArrayList<>();
		List<Vec3> origins = ShipDeckGeometry.endpoints(ship, desired, ship.position().subtract(outward.scale(64D)), 64);
		if (allowedOrigins != null) origins = origins.stream().filter(allowedOrigins::contains).toList();
		for (Vec3 localB : destinations) for (Vec3 localA : origins) {
			Vec3 offset = desired.world(localA).subtract(ship.position());
			if (desired.direction(new Vec3(localA.x, 0D, 0D)).dot(outward) >= 0D) continue;
			Vec3 end = target == null ? localB : target.getNavyFrame().world(localB);
			if (target != null && target.getNavyFrame().direction(new Vec3(localB.x, 0D, 0D)).dot(outward) <= 0D) continue;
			double rise = Math.abs(end.y - ship.getY() - offset.y), gap = Math.max(3.5D, rise / 1.2D + 1D) + extraGap;
			// Bridges longer than 15 blocks are skipped.
			if (Math.sqrt(gap * gap + along * along + rise * rise) > 15D) continue;
			Vec3 wanted = end.add(outward.scale(gap)).add(parallel.scale(along)).subtract(offset);
			// Besides travel and rise, endpoints far from midship on either deck cost twice their
			// lengthwise distance.
			double cost = ship.position().distanceToSqr(wanted) + rise * rise * 2D + Math.abs(localA.z) * 2D + (target == null ? 0D : Math.abs(localB.z) * 2D);
			candidates.add(new Candidate(wanted, localA, localB, cost));
		}
		candidates.sort(Comparator.comparingDouble(Candidate::cost));
		List<Candidate> checked = new ArrayList<>();
		for (Candidate candidate : candidates) {
			Vec3 wanted = ((SurfaceShipNavigation) ship.getNavigation()).commandTargetPosition(BlockPos.containing(candidate.point));
			// Skips candidates within 0.5 blocks of one already checked with nearly the same
			// endpoints.
			if (checked.stream().anyMatch(p -> p.point.subtract(candidate.point).horizontalDistanceSqr() < 0.25D && p.from.distanceToSqr(candidate.from) < 1D && p.to.distanceToSqr(candidate.to) < 1D)) continue;
			// Gives up entirely after 24 distinct candidates, counting those later lost to missing
			// water.
			if (checked.size() >= 24) return null; checked.add(candidate);
			// A non-finite support height means no water there; otherwise the point is lifted onto
			// it.
			double water = SurfaceShipNavigation.supportHeight(ship.level(), ship, wanted.x, ship.getY(), wanted.z); if (!Double.isFinite(water)) continue; wanted = new Vec3(wanted.x, water, wanted.z);
			Map<AbstractGalleyEntity, NavyFrame> poses = approachPoses(ship, wanted, heading);
			// Returns the cheapest candidate whose whole-component poses are clear and whose
			// bridge geometry passes.
			if (!poses.isEmpty() && NavyConnections.placementGeometryProblem(ship, ship, target, candidate.from, candidate.to, poses) == null) return new Approach(wanted, heading);
		}
		return null;
	}

	/** Check that the ship can turn in place to the heading, in steps of at most five degrees. */
	public static boolean turnClearAt(AbstractGalleyEntity ship, Vec3 point, float heading) {
		float difference = Mth.wrapDegrees(heading - ship.getYRot());
		Map<AbstractGalleyEntity, NavyFrame> previous = approachPoses(ship, point, ship.getYRot());
		if (previous.isEmpty()) return false;
		// At most 5° per step; e.g. a 12° turn gives ceil(2.4) = 3 steps of 4°, and zero
		// difference still checks one step.
		int steps = Math.max(1, (int) Math.ceil(Math.abs(difference) / 5F));
		for (int step = 1; step <= steps; step++) {
			Map<AbstractGalleyEntity, NavyFrame> next = approachPoses(ship, point, ship.getYRot() + difference * step / steps);
			// Each step must be clear and a rigid continuation of the previous step's poses.
			if (next.isEmpty() || !NavyShipMotion.acceptsRigidPoses(previous, next)) return false; previous = next;
		}
		return true;
	}

	/** Resolve the rigid pose of every ship in the connected component for one heading; empty if any is blocked. */
	private static Map<AbstractGalleyEntity, NavyFrame> approachPoses(AbstractGalleyEntity ship, Vec3 wanted, float heading) {
		Map<AbstractGalleyEntity, NavyFrame> poses = new IdentityHashMap<>();
		// Every member turns about the lead ship by the same heading change.
		double angle = Math.toRadians(Mth.wrapDegrees(heading - ship.getYRot())), sin = Math.sin(angle), cos = Math.cos(angle);
		for (AbstractGalleyEntity member : NavyConnections.component(ship)) {
			Vec3 offset = member.position().subtract(ship.position());
			// Standard rotation of the member's horizontal offset in the x–z plane; its height
			// offset is kept.
			Vec3 point = wanted.add(offset.x * cos - offset.z * sin, offset.y, offset.x * sin + offset.z * cos);
			float yaw = member.getYRot() + Mth.wrapDegrees(heading - ship.getYRot());
			// The pose must sit exactly on the supporting water surface.
			double water = SurfaceShipNavigation.supportHeight(member.level(), member, point.x, point.y, point.z);
			if (!Double.isFinite(water) || Math.abs(water - point.y) > 1.0E-5D || !NavyApproachGeometry.footprintClear(
				modelBounds(ShipCollisionProfile.get(member)), point, yaw, sample -> {
					Vec3 supported = ((SurfaceShipNavigation) member.getNavigation()).waterClearanceAt(sample);
					return supported != null && Math.abs(supported.y - point.y) <= 0.6D;
				}
			) || !NavyShipMotion.clearPoseAt(member, point, yaw) || ((SurfaceShipNavigation) member.getNavigation()).waterClearanceAt(point) == null) return Map.of();
			Rotations wave = member.getNavyRocking();
			// The frame sits below the waterline point by the member's draft and carries its
			// current rocking.
			poses.put(member, NavyFrame.ship(point.add(0D, -member.getDraft() + wave.getX(), 0D), yaw, wave.getY(), wave.getZ()));
		}
		return poses;
	}
}
