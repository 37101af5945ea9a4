/*
 * Immutable description of one gangway: which ships it joins, where it attaches in each ship's
 * frame, and how far its lowering animation has got. Every transition method returns a new
 * instance through at(), and the compact constructor re-normalizes each one. That normalization
 * keeps the stage and tick count consistent whatever a caller passes in. save() and load()
 * round-trip the record through NBT; load() rejects malformed anchors and migrates tick counts
 * written under an older schema.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Gangway between two ships, or between a ship and the shore.
 * The endpoints are stored as local anchors in each endpoint's frame.
 *
 * @param stage deploying/open/draining/retracting state. {@code animationTicks}
 * (0 = fully stowed, 32 = fully lowered) is saved alongside it.
 *
 * <p>Saves older than animation schema 2 are migrated by clamping the stored
 * ticks to 40 and shifting them down by 8.
 */
public record NavyConnection(UUID id, UUID from, UUID to, Vec3 fromPoint,
		Vec3 toPoint, Stage stage, int animationTicks, long established,
		@Nullable Vec3 retractEnd) {
	/** Ticks from fully stowed to fully lowered. */
	public static final int ANIMATION_TICKS = 32;
	/**
	 * Written into every save; load() shifts stored ticks when it finds a smaller schema value.
	 */
	private static final int ANIMATION_SCHEMA = 2;
	private static final int LEGACY_FADE_TICKS = 8;

	public enum Stage {
		DEPLOYING,
		OPEN,
		DRAINING,
		RETRACTING
	}

	/**
	 * Normalization runs for every construction path, including at() and load(), so callers may
	 * pass out-of-range ticks. For example, advance() on DEPLOYING at 31 passes 32, and the stage
	 * becomes OPEN. RETRACTING at 0 passes -1, which is clamped back to 0; a retraction therefore
	 * never ends on its own here.
	 */
	public NavyConnection {
		animationTicks = Math.max(0, Math.min(ANIMATION_TICKS, animationTicks));
		if (stage == Stage.OPEN || stage == Stage.DRAINING) {
			animationTicks = ANIMATION_TICKS;
		}
		// A fully lowered deployment is simply open.
		if (stage == Stage.DEPLOYING && animationTicks == ANIMATION_TICKS) {
			stage = Stage.OPEN;
		}
	}

	/**
	 * Same as the canonical constructor with no frozen retraction end.
	 */
	public NavyConnection(UUID id, UUID from, UUID to, Vec3 fromPoint,
			Vec3 toPoint, Stage stage, int animationTicks, long established) {
		this(id, from, to, fromPoint, toPoint, stage, animationTicks,
				established, null);
	}

	/** Fully lowered connection with an established time of zero. */
	public NavyConnection(UUID id, UUID from, UUID to, Vec3 fromPoint,
			Vec3 toPoint, boolean closing) {
		this(id, from, to, fromPoint, toPoint, closing, 0L);
	}

	/**
	 * closing picks DRAINING, otherwise OPEN; both are built fully lowered at ANIMATION_TICKS.
	 */
	public NavyConnection(UUID id, UUID from, UUID to, Vec3 fromPoint,
			Vec3 toPoint, boolean closing, long established) {
		this(id, from, to, fromPoint, toPoint,
				closing ? Stage.DRAINING : Stage.OPEN,
				ANIMATION_TICKS, established);
	}

	/**
	 * A shore bridge is one whose target id is the world anchor id rather than a ship.
	 */
	public boolean shore() {
		return to.equals(NavyAnchor.WORLD);
	}

	/** Whether the connection is draining or retracting. */
	public boolean closing() {
		return stage == Stage.DRAINING || stage == Stage.RETRACTING;
	}

	/** Whether the bridge is fully lowered (open or draining). */
	public boolean hasSpan() {
		return stage == Stage.OPEN || stage == Stage.DRAINING;
	}

	/**
	 * Only OPEN admits fresh traversals; DRAINING is handled separately in allowsTraversal().
	 */
	public boolean acceptsNewTraversal() {
		return stage == Stage.OPEN;
	}

	/**
	 * DEPLOYING already binds the two bodies, so the graph helpers treat half-lowered bridges as
	 * connections.
	 */
	public boolean constrainsMotion() {
		return stage != Stage.RETRACTING;
	}

	/**
	 * Far endpoint in world space: the frozen retraction end in the owner's
	 * frame if one is set, otherwise the target anchor in the target's frame.
	 */
	public Vec3 endWorld(NavyFrame owner, NavyFrame target) {
		return retractEnd == null ? target.world(toPoint) : owner.world(retractEnd);
	}

	/** Freeze the far endpoint in {@code owner}'s local frame once retracting. */
	public NavyConnection withRetractionEnd(NavyFrame owner, NavyFrame target) {
		// Computed once: after the end is frozen, later calls return this unchanged, so the
		// retracting span no longer follows the target's motion.
		return stage == Stage.RETRACTING && retractEnd == null
				? new NavyConnection(id, from, to, fromPoint, toPoint, stage,
						animationTicks, established,
						owner.local(target.world(toPoint)))
				: this;
	}

	/** Open bridges accept anyone; a draining bridge only lets an anchor
	 * already on this bridge of the owning ship keep crossing.
	 */
	public boolean allowsTraversal(@Nullable NavyAnchor current) {
		// && binds tighter than ||, so the DRAINING test, the null check and both id checks form a
		// single alternative.
		return acceptsNewTraversal() || stage == Stage.DRAINING && current != null
				&& current.ship().equals(from) && current.surface().equals(id);
	}

	/** The id at the other end of this connection. */
	public UUID other(UUID ship) {
		// Any id that is not from, including one that matches neither end, yields from.
		return from.equals(ship) ? to : from;
	}

	/**
	 * Carries established and retractEnd over unchanged; only the stage and ticks vary.
	 */
	private NavyConnection at(Stage next, int ticks) {
		return new NavyConnection(id, from, to, fromPoint, toPoint, next,
				ticks, established, retractEnd);
	}

	/**
	 * Restarts at 0 from any stage, dropping any frozen retraction end.
	 */
	public NavyConnection deploying() {
		return new NavyConnection(id, from, to, fromPoint, toPoint, Stage.DEPLOYING, 0, established);
	}

	public NavyConnection close() {
		if (closing()) {
			return this;
		}
		// A bridge that is still deploying reverses into RETRACTING from its current ticks. An
		// OPEN one becomes DRAINING at 32, so people already on it can finish crossing.
		return at(stage == Stage.DEPLOYING ? Stage.RETRACTING : Stage.DRAINING,
				animationTicks);
	}

	/** Reopens a draining bridge. */
	public NavyConnection cancelClose() {
		return stage == Stage.DRAINING
				? at(Stage.OPEN, ANIMATION_TICKS) : this;
	}

	/** A draining bridge starts retracting. */
	public NavyConnection retract() {
		return stage == Stage.DRAINING
				? at(Stage.RETRACTING, animationTicks) : this;
	}

	/** Commit one elapsed gameplay tick without mixing it into partial rendering. */
	public NavyConnection advance() {
		// DEPLOYING steps up and RETRACTING steps down by one; OPEN and DRAINING are static. The
		// constructor handles the OPEN promotion and the clamp at 0.
		return stage == Stage.DEPLOYING ? at(Stage.DEPLOYING, animationTicks + 1)
				: stage == Stage.RETRACTING
				? at(Stage.RETRACTING, animationTicks - 1) : this;
	}

	/**
	 * Continuous lowering position in ticks from 0 stowed to 32 fully deployed.
	 */
	public float animationPosition(float partial) {
		// Interpolates toward the next tick. For example, DEPLOYING at 10 with partial 0.5 gives
		// 10.5, and RETRACTING at 10 gives 9.5.
		float offset = Math.max(0.0f, Math.min(1.0f, partial));
		return Math.max(0.0f, Math.min((float) ANIMATION_TICKS,
				animationTicks + (stage == Stage.DEPLOYING ? offset
						: stage == Stage.RETRACTING ? -offset : 0.0f)));
	}

	/**
	 * Eased lowering amount from {@link #animationPosition(float)}.
	 */
	public float lowered(float partial) {
		// Maps position to 0..1 and eases it; position 16 gives 0.5 and position 8 gives 0.15625.
		return smooth(animationPosition(partial) / ANIMATION_TICKS);
	}

	private static float smooth(float value) {
		float t = Math.max(0.0f, Math.min(1.0f, value));
		// Smoothstep 3t² − 2t³: zero slope at both ends, and the midpoint stays at 0.5.
		return t * t * (3.0f - 2.0f * t);
	}

	/** Normalizes the animation position so only the topology is compared. */
	public NavyConnection topologyKey() {
		// Moving stages use 0 instead of 32, because a DEPLOYING value of 32 would be promoted to
		// OPEN and alter the key's stage.
		return at(stage, stage == Stage.DEPLOYING || stage == Stage.RETRACTING
				? 0 : ANIMATION_TICKS);
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("Id", id);
		// The same id fills both the ship and surface slots, which is exactly what load()
		// requires.
		tag.put("From", new NavyAnchor(from, from, fromPoint).save());
		tag.put("To", (shore() ? NavyAnchor.shore(toPoint)
				: new NavyAnchor(to, to, toPoint)).save());
		// Closing is kept next to Stage; load() falls back to it when no Stage string is present.
		tag.putBoolean("Closing", closing());
		tag.putString("Stage", stage.name());
		tag.putInt("AnimationSchema", ANIMATION_SCHEMA);
		tag.putInt("AnimationTicks", animationTicks);
		tag.putLong("Established", established);
		if (retractEnd != null) {
			CompoundTag end = new CompoundTag();
			end.putDouble("X", retractEnd.x);
			end.putDouble("Y", retractEnd.y);
			end.putDouble("Z", retractEnd.z);
			tag.put("RetractEnd", end);
		}
		return tag;
	}

	@Nullable
	public static NavyConnection load(CompoundTag tag) {
		// A missing id, bad anchors or an unknown stage all yield null rather than a partial
		// connection.
		if (!tag.hasUUID("Id")) {
			return null;
		}
		NavyAnchor a = NavyAnchor.load(tag.getCompound("From"));
		NavyAnchor b = NavyAnchor.load(tag.getCompound("To"));
		// Rejects a world source, a bridge from a ship to itself, and anchors whose ship and
		// surface differ.
		if (a == null || b == null || a.isWorld() || a.ship().equals(b.ship())
				|| !a.ship().equals(a.surface()) || !b.ship().equals(b.surface())) {
			return null;
		}
		// Records without a Stage string load fully lowered, as OPEN or DRAINING.
		Stage stage = tag.getBoolean("Closing") ? Stage.DRAINING : Stage.OPEN;
		int ticks = ANIMATION_TICKS;
		if (tag.contains("Stage", Tag.TAG_STRING)) {
			try {
				stage = Stage.valueOf(tag.getString("Stage"));
			} catch (IllegalArgumentException invalidStage) {
				// A present but unknown stage is rejected rather than
				// silently reinterpreted as something else.
				return null;
			}
			ticks = tag.getInt("AnimationTicks");
			if (tag.getInt("AnimationSchema") < ANIMATION_SCHEMA) {
				// For example, a stored 40 becomes 32 and a stored 20 becomes 12; a stored 5
				// becomes -3, which the constructor clamps to 0.
				ticks = Math.max(0, Math.min(40, ticks)) - LEGACY_FADE_TICKS;
			}
		}
		Vec3 retractEnd = null;
		// The end is read only for RETRACTING; any non-finite coordinate discards the whole
		// connection.
		if (stage == Stage.RETRACTING && tag.contains("RetractEnd", Tag.TAG_COMPOUND)) {
			CompoundTag end = tag.getCompound("RetractEnd");
			retractEnd = new Vec3(end.getDouble("X"), end.getDouble("Y"), end.getDouble("Z"));
			if (!Double.isFinite(retractEnd.x) || !Double.isFinite(retractEnd.y) || !Double.isFinite(retractEnd.z)) {
				return null;
			}
		}
		// A negative established time is clamped to 0; the constructor then normalizes the stage
		// and ticks.
		return new NavyConnection(tag.getUUID("Id"), a.ship(), b.ship(),
				a.local(), b.local(), stage, ticks,
				Math.max(0L, tag.getLong("Established")), retractEnd);
	}

	@Nullable
	public Vec3 retractEnd() {
		return retractEnd;
	}
}
