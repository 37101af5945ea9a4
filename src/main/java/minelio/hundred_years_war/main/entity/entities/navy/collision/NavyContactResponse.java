/*
 * Turns ship-to-ship contacts found during a server move into horizontal pushes. commit() runs
 * after each ship moves. It resolves both ships to their assembly leaders and masses, asks
 * exchange() for a mass-weighted impulse, and queues the result on each leader's Body. A Body
 * folds queued changes into its damped, capped drift on the first call of the next tick. A
 * per-level set ensures each leader pair is resolved at most once per tick.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

/**
 * Server-only response for accepted ship/ship contacts.
 *
 * Each body keeps a bounded, damped horizontal drift. Contacts are applied
 * to the leaders of the connected assemblies involved.
 */
public final class NavyContactResponse {
	/**
	 * Per-tick damping of drift; MAX_DRIFT caps horizontal drift and queued length, and MAX_DELTA
	 * caps each velocity change from one exchange.
	 */
	static final double DRAG = 0.94;
	static final double MAX_DRIFT = 0.25;
	static final double MAX_DELTA = 0.06;
	/**
	 * Upper bound on distinct leader pairs resolved per level per tick.
	 */
	private static final int MAX_PAIRS_PER_TICK = 512;

	private NavyContactResponse() {
	}

	private record Pair(UUID first, UUID second) {
		/**
		 * Orders the two ids, so (a, b) and (b, a) produce the same key.
		 */
		static Pair of(UUID a, UUID b) {
			return a.compareTo(b) < 0 ? new Pair(a, b) : new Pair(b, a);
		}
	}

	private static final class Contacts {
		long tick = Long.MIN_VALUE;
		final Set<Pair> pairs = new HashSet<>();
	}

	/**
	 * Weak keys let a level's entry be dropped once the level is no longer referenced; MASSES
	 * caches footprint areas by profile identity.
	 */
	private static final Map<Level, Contacts> CONTACTS = new WeakHashMap<>();
	private static final Map<ShipCollisionProfile, Double> MASSES =
			Collections.synchronizedMap(new IdentityHashMap<>());

	/** Mutable server-authoritative body state owned by one vessel. */
	public static final class Body {
		private Vec3 drift = Vec3.ZERO;
		private Vec3 queued = Vec3.ZERO;
		private Vec3 lastMotion = Vec3.ZERO;
		private Vec3 previousMotion = Vec3.ZERO;
		private long tick = Long.MIN_VALUE;
		private long motionTick = Long.MIN_VALUE;

		/**
		 * Lazily advances to tick now. The drift becomes bounded((drift + queued) × 0.94, 0.25)
		 * when the previous prepare was exactly one tick earlier, and zero after a gap. For
		 * example, a drift of 0 with 0.06 queued becomes 0.0564 on the next tick.
		 */
		private void prepare(long now) {
			if (tick == now) return;
			drift = tick == now - 1L
					? bounded(drift.add(queued).scale(DRAG), MAX_DRIFT)
					: Vec3.ZERO;
			// Drift shorter than 1e-5 blocks per tick is snapped to zero so it does not decay
			// forever.
			if (drift.horizontalDistanceSqr() < 1.0E-10) drift = Vec3.ZERO;
			queued = Vec3.ZERO;
			tick = now;
		}

		/** Drift for this tick. */
		public Vec3 velocity(long now) {
			prepare(now);
			return drift;
		}

		/**
		 * Unlike stopCurrentDrift(), this also discards impulses queued for the next tick.
		 */
		public void stopDrift(long now) {
			prepare(now);
			drift = queued = Vec3.ZERO;
		}

		/** Clear the current drift, keeping queued changes and motion history. */
		void stopCurrentDrift(long now) {
			prepare(now);
			drift = Vec3.ZERO;
		}


		void queue(long now, Vec3 change) {
			prepare(now);
			// Queued impulses take effect only on the following tick's prepare(); their sum is
			// capped at MAX_DRIFT.
			queued = bounded(queued.add(change), MAX_DRIFT);
		}

		/** Forget all drift and motion history. */
		public void reset(long now) {
			// Setting tick to now means this tick's prepare() will not recompute drift.
			lastMotion = previousMotion = queued = drift = Vec3.ZERO;
			tick = motionTick = now;
		}

		/** Record the horizontal part of the movement actually made. */
		public void record(long now, Vec3 actual) {
			prepare(now);
			// The first record in a tick shifts the last movement into previousMotion, but only if
			// it came from the tick just before. Later records in the same tick overwrite only
			// lastMotion.
			if (motionTick != now) {
				previousMotion = motionTick == now - 1L ? lastMotion : Vec3.ZERO;
				motionTick = now;
			}
			lastMotion = actual.multiply(1.0, 0.0, 1.0);
		}

		Vec3 previousVelocity(long now) {
			// Gives the movement made during the previous tick, whether or not the current tick
			// has recorded yet.
			return motionTick == now ? previousMotion
					: motionTick == now - 1L ? lastMotion : Vec3.ZERO;
		}

		/** Remove the drift component pointing into the blocked direction. */
		public void obstructed(long now, Vec3 requested, Vec3 actual) {
			prepare(now);
			// The horizontal shortfall between the requested and actual move defines the blocked
			// direction.
			Vec3 blocked = requested.subtract(actual).multiply(1.0, 0.0, 1.0);
			if (blocked.horizontalDistanceSqr() < 1.0E-10) return;
			Vec3 normal = blocked.normalize();
			double into = drift.dot(normal);
			// Only the part of drift heading into the obstacle is removed. For example, drift
			// (0.1, 0, 0.1) blocked along +x becomes (0, 0, 0.1).
			if (into > 0.0) drift = drift.subtract(normal.scale(into));
		}
	}

	/** Symmetric impulse exchanged by one horizontal contact event. */
	public record Exchange(Vec3 first, Vec3 second) {
	}

	static Exchange exchange(Vec3 firstVelocity, Vec3 secondVelocity, Vec3 outward,
			double firstMass, double secondMass) {
		// A degenerate outward vector fails the lengthSqr check below, so it produces no exchange.
		Vec3 normal = outward.multiply(1.0, 0.0, 1.0).normalize();
		double inverseA = Double.isFinite(firstMass) && firstMass > 0 ? 1.0 / firstMass : 0.0;
		double inverseB = Double.isFinite(secondMass) && secondMass > 0 ? 1.0 / secondMass : 0.0;
		// Positive when the first body approaches the second against the normal; non-finite or
		// non-positive masses count as immovable, with an inverse of 0.
		double closing = -firstVelocity.subtract(secondVelocity).dot(normal);
		if (normal.lengthSqr() < 0.5 || closing <= 1.0E-5 || inverseA + inverseB <= 0.0) {
			return new Exchange(Vec3.ZERO, Vec3.ZERO);
		}
		// Impulse that cancels the closing speed, scaled so that no body changes by more than
		// MAX_DELTA. For example, closing 0.2 with masses 10 and 30 gives an impulse of 1.5. The
		// larger change, 0.15, is scaled by 0.4, so the first body gets 0.06 and the second 0.02.
		double impulse = closing / (inverseA + inverseB);
		double largestChange = impulse * Math.max(inverseA, inverseB);
		impulse *= Math.min(1.0, MAX_DELTA / largestChange);
		return new Exchange(
				inverseA == 0.0 ? Vec3.ZERO : normal.scale(impulse * inverseA),
				inverseB == 0.0 ? Vec3.ZERO : normal.scale(-impulse * inverseB));
	}

	/**
	 * Always drops the vertical component, even when no scaling is needed.
	 */
	private static Vec3 bounded(Vec3 value, double maximum) {
		Vec3 horizontal = value.multiply(1.0, 0.0, 1.0);
		double length = horizontal.horizontalDistance();
		return length > maximum ? horizontal.scale(maximum / length) : horizontal;
	}

	private record Assembly(AbstractGalleyEntity leader, double mass) {}

	/**
	 * Moored ships act as their whole connected component, represented by its leader. Without a
	 * leader the ship is treated as immovable, with infinite mass.
	 */
	private static Assembly assembly(AbstractGalleyEntity ship) {
		List<AbstractGalleyEntity> group = ship.isNavyMoored()
				? NavyConnections.component(ship) : List.of(ship);
		AbstractGalleyEntity leader = ship.isNavyMoored()
				? NavyConnections.leader(group) : ship;
		if (leader == null) return new Assembly(ship, Double.POSITIVE_INFINITY);
		// Any of these conditions failing on the leader makes the whole assembly immovable,
		// regardless of its size.
		boolean movable = leader.isAlive() && !leader.isRemoved()
				&& !leader.isSpectator() && !leader.isArmyRecallFrozen()
				&& !leader.isNoAi() && !NavyConvoy.movementLocked(leader)
				&& leader.level() instanceof ServerLevel server
				&& server.isPositionEntityTicking(leader.blockPosition());
		double mass = 0.0;
		for (AbstractGalleyEntity member : group) {
			// Mass is the sum of each member's footprint area, computed once per profile instance.
			mass += MASSES.computeIfAbsent(ShipCollisionProfile.get(member),
					NavyContactResponse::mass);
		}
		return new Assembly(leader, movable ? Math.max(1.0, mass) : Double.POSITIVE_INFINITY);
	}

	/** Whether this vessel's assembly can currently be moved by contacts. */
	public static boolean canBePushed(AbstractGalleyEntity ship) {
		return Double.isFinite(assembly(ship).mass);
	}

	/** Horizontal footprint area of the vessel parts' combined bounds. */
	static double mass(ShipCollisionProfile profile) {
		AABB bounds = null;
		for (ShipPart part : profile.vesselParts()) {
			bounds = bounds == null ? part.envelope() : bounds.minmax(part.envelope());
		}
		return bounds == null ? 1.0
				: Math.max(1.0, (bounds.maxX - bounds.minX)
						* (bounds.maxZ - bounds.minZ));
	}

	/**
	 * After an unobstructed server-side move, exchange contact impulses
	 * between the assembly leaders, at most once per pair per tick.
	 */
	public static void commit(AbstractGalleyEntity ship,
			NavyShipMotion.Motion motion, Vec3 actual) {
		// Skips client levels, moves with no contacts, and moves whose actual horizontal result
		// differs from the planned one by more than 1e-4 blocks.
		if (motion == null || ship.level().isClientSide
				|| motion.contacts().isEmpty()
				|| actual.multiply(1.0, 0.0, 1.0).distanceToSqr(
						motion.movement().multiply(1.0, 0.0, 1.0)) > 1.0E-8) {
			return;
		}
		long now = ship.level().getGameTime();
		Contacts contacts = CONTACTS.computeIfAbsent(ship.level(), ignored -> new Contacts());
		// The pair set is cleared on the first commit of each game tick in that level.
		if (contacts.tick != now) {
			contacts.tick = now;
			contacts.pairs.clear();
		}
		Assembly own = assembly(ship);
		for (NavyShipMotion.Contact contact : motion.contacts()) {
			AbstractGalleyEntity other = NavyIndex.get(ship.level(), contact.ship());
			// Contacts whose recorded frame no longer matches the other ship's current frame are
			// stale and ignored.
			if (other == null || !other.isAlive() || other.isRemoved()
					|| other.level() != ship.level()
					|| !contact.frame().equals(other.getNavyFrame())) {
				continue;
			}
			Assembly target = assembly(other);
			// Ships in the same assembly share a leader and do not push each other.
			if (own.leader == target.leader) continue;
			Pair pair = Pair.of(own.leader.getUUID(), target.leader.getUUID());
			if (contacts.pairs.contains(pair) || contacts.pairs.size() >= MAX_PAIRS_PER_TICK) {
				continue;
			}
			// The mover uses its requested movement this tick, while the other side uses its
			// recorded movement from last tick; an immovable target counts as stationary.
			Vec3 otherVelocity = Double.isFinite(target.mass)
					? other.getNavyContactBody().previousVelocity(now)
					: Vec3.ZERO;
			Exchange response = exchange(motion.requested(), otherVelocity,
					contact.normal(), own.mass, target.mass);
			if (response.first.lengthSqr() + response.second.lengthSqr() < 1.0E-12) continue;
			// A pair is marked only when a non-zero impulse is queued, so a zero result still lets
			// a later contact of the same pair be tried this tick.
			contacts.pairs.add(pair);
			own.leader.getNavyContactBody().queue(now, response.first);
			target.leader.getNavyContactBody().queue(now, response.second);
		}
	}
}
