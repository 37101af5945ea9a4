/*
 * Tracks living entities that stand on or ride moving ship surfaces, keeping their gameplay,
 * render and camera motion relative to the ship's frame rather than the world. On the server, sync
 * builds per-entity anchor packets carrying position and yaws relative to the surface heading, and
 * detached sends an empty anchor when an entity leaves. On the client, receive turns those packets
 * into Remote states, which beginTick advances and project writes back onto the entity. Entities
 * without remote state are sampled at tick start into SAMPLES and VISUAL_SAMPLES so relative
 * movement and render offsets can be derived. The four weak-keyed, synchronized maps are the only
 * shared state.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import com.google.common.collect.MapMaker;

import java.util.Collections;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.NavyEntityAnchorPacket;

/** Continuous gameplay, render and client-side camera motion on a moving ship surface. */
public final class NavyEntityMotion {
    /** Client tick counter, advanced once per client tick. */
    private static long clientTick;

    /**
     * Must run once per client tick before entity ticks; beginVisualTick compares against this
     * counter to record at most one visual sample per tick.
     */
    public static void beginClientTick() {
        clientTick++;
    }

    /**
     * Anchor an entity had at the start of its gameplay tick; relativeMovement subtracts it from
     * the current anchor.
     */
    private record Sample(NavyAnchor start) {}

    /**
     * Start-of-tick anchor for rendering, plus foot, the entity's height above the anchor point's
     * world position, so vertical offsets survive interpolation.
     */
    private record VisualSample(long tick, NavyAnchor start, double foot) {}

    /**
     * Last packet sent for an entity and the game tick it was sent, used by syncPose to throttle
     * and drop repeats.
     */
    private record Sent(long tick, NavyEntityAnchorPacket packet) {}

    /**
     * Weak keys let entries disappear with their entity; the synchronized wrapper guards access
     * across threads.
     */
    private static final Map<Entity, Sample> SAMPLES = Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());
    private static final Map<Entity, VisualSample> VISUAL_SAMPLES = Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());
    private static final Map<Entity, Remote> REMOTE = Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());
    private static final Map<LivingEntity, Sent> SENT = Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());

    /**
     * Server-sent anchor plus a client-side interpolation of the entity's ship-local transform. The
     * transform is advanced before each gameplay tick and then projected onto the ship frame.
     */
    static final class Remote {
        NavyAnchor anchor;
        Vec3 previous;
        Vec3 current;
        Vec3 target;
        float yaw;
        float previousYaw;
        float targetYaw;
        float body;
        float previousBody;
        float targetBody;
        float head;
        float previousHead;
        float targetHead;
        float pitch;
        float previousPitch;
        float targetPitch;
        float foot;
        float previousFoot;
        float targetFoot;
        int steps;
        final boolean passenger;
        boolean onGround;
        long received;

        /**
         * All previous, current and target values start equal, so the entity stays still until a
         * later packet supplies a new target.
         */
        Remote(NavyEntityAnchorPacket packet, long tick) {
            anchor = packet.anchor();
            passenger = packet.passenger();
            onGround = packet.onGround();
            previous = current = target = anchor.local();
            yaw = targetYaw = previousYaw = packet.yaw();
            body = targetBody = previousBody = packet.bodyYaw();
            head = targetHead = previousHead = packet.headYaw();
            pitch = targetPitch = previousPitch = packet.pitch();
            foot = targetFoot = previousFoot = packet.footOffset();
            received = tick;
        }

        /**
         * Seeds interpolation from the entity's existing world positions, converted into the new
         * frame. Foot is zeroed because those world positions already include it; three steps then
         * glide toward the packet's target.
         */
        void beginFromWorld(NavyFrame frame, Vec3 previousWorld, Vec3 currentWorld) {
            previous = frame.local(previousWorld);
            current = frame.local(currentWorld);
            foot = previousFoot = 0.0F;
            steps = 3;
        }

        /**
         * Moves the interpolation onto another surface: local points go through world space with
         * their foot offset folded in, so foot resets to zero. Stored yaws are relative to the
         * frame heading, so they shift by the heading difference; for example headings of 10 and
         * 30 degrees give a turn of -20. target is left for accept to replace.
         */
        void reframe(NavyAnchor next, NavyFrame before, NavyFrame after) {
            previous = after.local(before.world(previous).add(0.0, previousFoot, 0.0));
            current = after.local(before.world(current).add(0.0, foot, 0.0));
            foot = previousFoot = 0.0F;
            float turn = Mth.wrapDegrees(heading(before) - heading(after));
            previousYaw += turn; yaw += turn;
            previousBody += turn; body += turn;
            previousHead += turn; head += turn;
            anchor = next;
        }

        /**
         * Starts a new three-step glide from the current pose toward the packet's values without
         * touching previous or current.
         */
        void accept(NavyEntityAnchorPacket packet, long tick) {
            anchor = packet.anchor();
            onGround = packet.onGround();
            target = anchor.local();
            targetYaw = packet.yaw();
            targetBody = packet.bodyYaw();
            targetHead = packet.headYaw();
            targetPitch = packet.pitch();
            targetFoot = packet.footOffset();
            steps = 3;
            received = tick;
        }

        /**
         * Rolls current into previous, then moves a fraction 1/steps of the remaining way. With
         * steps at 3 the fractions are 1/3, then 1/2, then 1, so the target is reached exactly on
         * the third call and further calls only hold position.
         */
        void advance() {
            previous = current;
            previousYaw = yaw;
            previousBody = body;
            previousHead = head;
            previousPitch = pitch;
            previousFoot = foot;
            if (steps <= 0) return;
            double t = 1.0 / steps--;
            current = current.lerp(target, t);
            yaw = Mth.rotLerp((float) t, yaw, targetYaw);
            body = Mth.rotLerp((float) t, body, targetBody);
            head = Mth.rotLerp((float) t, head, targetHead);
            pitch = Mth.lerp((float) t, pitch, targetPitch);
            foot = Mth.lerp((float) t, foot, targetFoot);
        }
    }

    private NavyEntityMotion() {}

    /** Forward horizontal angle of a ship frame. */
    public static float heading(NavyFrame frame) {
        // Yaw of the frame's local z axis: z pointing along world +z gives 0, along world -x gives
        // 90 degrees.
        return (float) Math.toDegrees(Math.atan2(-frame.z().x, frame.z().z));
    }

    /** Start-of-tick sample used to derive ship-relative gameplay displacement. */
    public static void beginTick(LivingEntity body) {
        // Remote entities are driven entirely by server samples, so no local sample is taken for
        // them.
        Remote remote = remote(body);
        if (remote != null) {
            remote.advance();
            project(body, remote);
            return;
        }
        NavyAnchor anchor = NavyPlatformService.anchor(body);
        if (anchor == null) {
            SAMPLES.remove(body);
            VISUAL_SAMPLES.remove(body);
        } else {
            NavySurface surface = anchor.resolve(body.level());
            // A visual sample is only recorded when the surface can be resolved, while the
            // movement sample is kept either way.
            if (surface != null) beginVisualTick(body, anchor, surface.frame());
            SAMPLES.put(body, new Sample(anchor));
        }
    }

    /** Apply completed remote simulation steps once, rather than once per render interpolation. */
    public static void endTick(LivingEntity body) {
        Remote remote = remote(body);
        // Reapplies the projected pose after the gameplay tick, replacing whatever position or
        // rotation the tick itself produced.
        if (remote != null) project(body, remote);
    }

    /** Preserve a prediction basis when support moves on its existing surface. */
    public static void shiftedSupport(Entity body, NavyAnchor previous, NavyAnchor next) {
        Sample sample = SAMPLES.get(body);
        // Only applies when the support stayed on the same surface and the sample was taken on
        // that surface.
        if (sample != null && sameSurface(previous, next) && sameSurface(sample.start, previous)) {
            // Shifts the start sample by the support's own movement so it is not counted as entity
            // motion; start (0.8,0,0) with support moving from (1,0,0) to (1.5,0,0) becomes
            // (1.3,0,0).
            Vec3 local = sample.start.local().add(next.local().subtract(previous.local()));
            SAMPLES.put(body, new Sample(new NavyAnchor(next.ship(), next.surface(), local)));
        }
    }
    /** Record visual history once per client tick and surface. */
    private static void beginVisualTick(Entity body, NavyAnchor anchor, NavyFrame frame) {
        // Visual samples only matter for client rendering.
        if (!body.level().isClientSide) return;
        long tick = clientTick;
        VisualSample previous = VISUAL_SAMPLES.get(body);
        // Keeps the first sample of a tick unless the surface changed, so repeated calls within
        // one tick do not overwrite the interpolation start.
        if (previous == null || previous.tick != tick || !sameSurface(previous.start, anchor)) {
            VISUAL_SAMPLES.put(body, new VisualSample(tick, anchor, body.getY() - frame.world(anchor.local()).y));
        }
    }

    /** Carry the movement and visual samples across a change of surface. */
    public static void changedSurface(Entity body, NavySurface previous, NavySurface next) {
        Sample movement = SAMPLES.get(body);
        // Converts the start point through world space into the new surface's local frame so the
        // relative-movement difference stays consistent.
        if (movement != null && movement.start.surface().equals(previous.id())) {
            Vec3 local = next.frame().local(previous.frame().world(movement.start.local()));
            SAMPLES.put(body, new Sample(new NavyAnchor(next.owner().getUUID(), next.id(), local)));
        }
        VisualSample visual = VISUAL_SAMPLES.get(body);
        if (visual != null && visual.start.surface().equals(previous.id())) {
            // The foot offset is folded into the converted point, which is why the stored foot
            // becomes zero.
            Vec3 local = next.frame().local(previous.frame().world(visual.start.local()).add(0.0, visual.foot, 0.0));
            VISUAL_SAMPLES.put(body, new VisualSample(visual.tick, new NavyAnchor(next.owner().getUUID(), next.id(), local), 0.0));
        }
    }
    /**
     * Records a visual sample for the current tick when the entity's surface resolves, so
     * rendering has a start point to interpolate from.
     */
    public static void correcting(Entity body) {
        NavyAnchor anchor = NavyPlatformService.anchor(body);
        NavySurface surface = anchor == null ? null : anchor.resolve(body.level());
        if (surface != null) beginVisualTick(body, anchor, surface.frame());
    }

    /** Entity velocity in its current ship frame; {@code null} means unsampled, not still. */
    @Nullable
    public static Vec3 relativeMovement(Entity body) {
        Remote remote = remote(body);
        if (remote != null) {
            // A passenger's motion comes from its carrier, so no relative value is reported.
            if (body.isPassenger()) return null;
            NavySurface surface = remote.anchor.resolve(body.level());
            // An unresolvable surface gives zero here but null on the sampled path below.
            return surface == null ? Vec3.ZERO : surface.frame().direction(remote.current.subtract(remote.previous));
        }
        Sample sample = SAMPLES.get(body);
        NavyAnchor now = NavyPlatformService.anchor(body);
        // A missing sample, missing anchor or change of surface all mean the difference would be
        // meaningless.
        if (sample == null || now == null || !sameSurface(sample.start, now)) return null;
        NavySurface surface = now.resolve(body.level());
        return surface == null ? null : surface.frame().direction(now.local().subtract(sample.start.local()));
    }

    /** Whether local projection owns this entity instead of vanilla interpolation. */
    public static boolean interpolatesLocally(Entity body) {
        return remote(body) != null;
    }

    /** Current projected surface of a locally simulated remote entity. */
    @Nullable
    public static NavySurface remoteSurface(Entity body) {
        Remote remote = remote(body);
        return remote == null || body.isPassenger() ? null : remote.anchor.resolve(body.level());
    }

    /** Current surface anchor of a locally simulated remote entity. */
    @Nullable
    public static NavyAnchor remoteAnchor(Entity body) {
        Remote remote = remote(body);
        return remote == null || body.isPassenger()
            ? null : new NavyAnchor(remote.anchor.ship(), remote.anchor.surface(), remote.current);
    }

    @Nullable
    private static Remote remote(Entity body) {
        // Stale or mismatched states are evicted here, so every reader that goes through this
        // method sees only usable state.
        Remote state = REMOTE.get(body);
        if (state == null) return null;
        // The local player follows its own input; a remote sample would only delay it.
        // Ordinary entities and other players remain simulated from remote samples.
        if (!body.level().isClientSide
            || body.isRemoved()
            || body.isPassenger() != state.passenger
            || (body instanceof Player player && player.isLocalPlayer())
            || body.level().getGameTime() - state.received > 40L
            || state.anchor.resolve(body.level()) == null) {
            REMOTE.remove(body);
            return null;
        }
        return state;
    }

    public static void receive(@Nullable Level level, NavyEntityAnchorPacket packet) {
        // The packet must match both entity id and UUID, so an id reused by another entity is
        // ignored.
        if (level == null) return;
        Entity entity = level.getEntity(packet.entityId());
        if (!(entity instanceof LivingEntity body)
            || !body.getUUID().equals(packet.entityUuid())
            || body instanceof Player player && player.isLocalPlayer()) return;
        // A null anchor means the server detached the entity, so all client-side state for it is
        // dropped.
        if (packet.anchor() == null) {
            REMOTE.remove(body);
            SAMPLES.remove(body);
            VISUAL_SAMPLES.remove(body);
            return;
        }
        // A malformed value must not become client simulation state.
        if (!packet.anchor().finite() || !Float.isFinite(packet.yaw())
            || !Float.isFinite(packet.bodyYaw()) || !Float.isFinite(packet.headYaw())
            || !Float.isFinite(packet.pitch()) || !Float.isFinite(packet.footOffset())
            || Math.abs(packet.footOffset()) > 2.0F) return;
        // A surface change is first reframed so that the same-surface test below can take the
        // accept path instead of starting over.
        Remote state = REMOTE.get(body);
        if (state != null && state.passenger == packet.passenger()
            && !sameSurface(state.anchor, packet.anchor())) {
            NavySurface before = state.anchor.resolve(level);
            NavySurface after = packet.anchor().resolve(level);
            // Reframing only happens when both surfaces resolve, belong to the same connected
            // component, and the old and new world positions are within 4 blocks (distance squared
            // 16).
            if (before != null && after != null
                && NavyConnections.sameComponent(before.owner(), after.owner())
                // Compare world positions including the foot offset, so a nearby transfer is
                // reframed rather than restarted.
                && before.frame().world(state.current).add(0.0, state.foot, 0.0)
                .distanceToSqr(after.frame().world(packet.anchor().local()).add(0.0, packet.footOffset(), 0.0)) <= 16.0) {
                state.reframe(packet.anchor(), before.frame(), after.frame());
            }
        }
        // Same surface and within 4 blocks of the current local point continues the glide;
        // anything else rebuilds the state.
        if (state != null && state.passenger == packet.passenger()
            && sameSurface(state.anchor, packet.anchor())
            && !(state.current.distanceToSqr(packet.anchor().local()) > 16.0)) {
            state.accept(packet, level.getGameTime());
            return;
        }
        state = new Remote(packet, level.getGameTime());
        NavySurface acquired = packet.anchor().resolve(level);
        // A non-passenger appearing within 4 blocks of its target starts from where vanilla placed
        // it, instead of jumping.
        boolean nearbyLanding = acquired != null && !state.passenger && !body.isPassenger()
            && body.position().distanceToSqr(acquired.frame().world(state.target).add(0.0, state.targetFoot, 0.0)) <= 16.0;
        if (nearbyLanding) {
            state.beginFromWorld(acquired.frame(), new Vec3(body.xOld, body.yOld, body.zOld), body.position());
            float heading = heading(acquired.frame());
            // Converts the entity's absolute yaws into frame-relative ones, both for this tick and
            // for the previous, so rendering does not spin.
            state.previousYaw = body.yRotO - heading;
            state.yaw = body.getYRot() - heading;
            state.previousBody = body.yBodyRotO - heading;
            state.body = body.yBodyRot - heading;
            state.previousHead = body.yHeadRotO - heading;
            state.head = body.yHeadRot - heading;
            state.previousPitch = body.xRotO;
            state.pitch = body.getXRot();
        }
        REMOTE.put(body, state);
        // Otherwise the entity snaps to the target, and the old position is set to the new one so
        // render interpolation does not sweep across the gap.
        if (!nearbyLanding && acquired != null && body.isPassenger() == state.passenger) {
            project(body, state);
            body.xOld = body.getX();
            body.yOld = body.getY();
            body.zOld = body.getZ();
        }
    }

    private static boolean sameSurface(NavyAnchor a, NavyAnchor b) {
        // Anchors on the same surface of the same ship match regardless of their local points.
        return a.ship().equals(b.ship()) && a.surface().equals(b.surface());
    }

    private static void project(LivingEntity body, Remote remote) {
        NavySurface surface = remote.anchor.resolve(body.level());
        if (surface == null) return;
        // Passengers keep the position their vehicle gives them; only rotation is projected.
        if (!remote.passenger) {
            body.setPos(surface.frame().world(remote.current).add(0.0, remote.foot, 0.0));
        }
        float frameYaw = heading(surface.frame());
        body.setYRot(frameYaw + remote.yaw);
        body.yBodyRot = frameYaw + remote.body;
        body.yHeadRot = frameYaw + remote.head;
        body.setXRot(remote.pitch);
        // Previous angles are rebuilt next to the current angle so interpolation takes the short
        // way: previous 350 and current 10 gives wrapDegrees(-340) = 20, so the previous becomes
        // -10.
        body.yRotO = previousAngle(frameYaw + remote.previousYaw, body.getYRot());
        body.yBodyRotO = previousAngle(frameYaw + remote.previousBody, body.yBodyRot);
        body.yHeadRotO = previousAngle(frameYaw + remote.previousHead, body.yHeadRot);
        body.xRotO = remote.previousPitch;
        if (!remote.passenger) {
            // Zero velocity stops vanilla physics from drifting the entity away from the projected
            // point between ticks.
            body.setDeltaMovement(Vec3.ZERO);
            body.setOnGround(remote.onGround);
            if (remote.onGround) body.fallDistance = 0.0F;
        }
    }


    static float previousAngle(float previous, float current) {
        // Returns an angle equal to previous modulo 360 and within 180 degrees of current.
        return current - Mth.wrapDegrees(current - previous);
    }

    /** Rotate a transported carrier, its velocity and its riders into the next ship frame. */
    public static void transported(Entity body, NavyFrame oldFrame, NavyFrame nextFrame, Vec3 delta) {
        NavyAnchor anchor = NavyPlatformService.anchor(body);
        // The visual sample is taken in the old frame, before the rotation below moves the entity.
        if (anchor != null) beginVisualTick(body, anchor, oldFrame);
        float yaw = Mth.wrapDegrees(heading(nextFrame) - heading(oldFrame));
        rotate(body, yaw);
        // Vec3.yRot works in radians; the negative sign turns the velocity the same way the yaw
        // was turned.
        double angle = Math.toRadians(-yaw);
        Vec3 movement = body.getDeltaMovement();
        body.setDeltaMovement(movement.yRot((float) angle));
        for (Entity passenger : body.getPassengers()) {
            Vec3 oldPosition = passenger.position();
            // Each rider keeps its local position: it is read in the old frame and written back in
            // the next one.
            Vec3 target = nextFrame.world(oldFrame.local(oldPosition));
            passenger.setPos(target);
            rotate(passenger, yaw);
        }
    }

    private static void rotate(Entity body, float yaw) {
        // Skips negligible turns so repeated calls do not accumulate rounding on the rotation
        // fields.
        if (Math.abs(yaw) < 1.0E-6) return;
        body.setYRot(body.getYRot() + yaw);
        body.yRotO += yaw;
        if (body instanceof LivingEntity living) {
            living.yBodyRot += yaw;
            living.yBodyRotO += yaw;
            living.yHeadRot += yaw;
            living.yHeadRotO += yaw;
            // Keep animation-controller history in the updated ship frame. Leaving it in the
            // previous plane makes an unchanged absolute head/body angle look like head motion.
            if (living instanceof BaseCombatEntity combat) combat.shiftNavyVisualYaw(yaw);
        }
    }
    public static void sync(LivingEntity body) {
        // Packets are only built on the server.
        if (body.level().isClientSide) return;
        // A rider on a living carrier is handled through its carrier's sync, so nothing is done
        // for it here.
        if (body.isPassenger() && body.getVehicle() instanceof LivingEntity) return;
        NavyAnchor anchor = NavyPlatformService.anchor(body);
        // Any other passenger has no standalone state, so whatever it had is cleared.
        if (anchor == null || body.isPassenger()) {
            detached(body);
            return;
        }
        NavySurface surface = anchor.resolve(body.level());
        // An anchor whose surface cannot be resolved leaves earlier state untouched and sends
        // nothing.
        if (surface == null) return;
        syncPose(body, anchor, surface);
        // Each rider gets its own pose, anchored in the carrier's surface frame.
        for (Entity passenger : body.getPassengers()) {
            if (passenger instanceof LivingEntity living) {
                syncPose(living, new NavyAnchor(anchor.ship(), anchor.surface(), surface.frame().local(living.position())), surface);
            }
        }
    }

    private static void syncPose(LivingEntity body, NavyAnchor anchor, NavySurface surface) {
        long now = body.level().getGameTime();
        Sent previous = SENT.get(body);
        // At most one packet per entity every 3 game ticks.
        if (previous != null && now - previous.tick < 3L) return;
        float frameYaw = heading(surface.frame());
        // Combat entities report their true visual angles rather than the raw rotation fields.
        float visualBody = body instanceof BaseCombatEntity combat ? combat.getTrueYBodyRot() : body.yBodyRot;
        float visualHead = body instanceof BaseCombatEntity combat ? combat.getTrueVisualHeadRot() : body.yHeadRot;
        float pitch = body instanceof BaseCombatEntity combat ? combat.getTrueVisualPitch() : body.getXRot();
        NavyEntityAnchorPacket packet = new NavyEntityAnchorPacket(
            body.getId(), body.getUUID(), anchor,
            Mth.wrapDegrees(body.getYRot() - frameYaw),
            Mth.wrapDegrees(visualBody - frameYaw),
            Mth.wrapDegrees(visualHead - frameYaw),
            pitch,
            (float) (body.getY() - surface.frame().world(anchor.local()).y),
            body.isPassenger(),
            body.onGround());
        // An identical packet is dropped within 10 ticks of the last send, so an unchanged pose is
        // repeated roughly every 10 ticks.
        if (previous != null && now - previous.tick < 10L && packet.equals(previous.packet)) return;
        SENT.put(body, new Sent(now, packet));
        ServerPacketHandler.sendNavyEntityAnchor(body, packet);
    }

    public static void detached(Entity body) {
        SAMPLES.remove(body);
        VISUAL_SAMPLES.remove(body);
        // Riders are detached too, so none keeps samples tied to a surface the carrier left.
        for (Entity passenger : body.getPassengers()) detached(passenger);
        if (!(body instanceof LivingEntity living) || body.level().isClientSide) return;
        // The empty anchor is sent only if something was sent before, so clients are told only
        // about entities they could be tracking.
        if (SENT.remove(living) != null) {
            ServerPacketHandler.sendNavyEntityAnchor(living, new NavyEntityAnchorPacket(body.getId(), body.getUUID(), null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, false, false));
        }
    }

    /** Render-only displacement from vanilla interpolation to this entity's ship surface. */
    public static Vec3 renderOffset(Entity body, float partialTick) {
        // Galley riders take the ship's own passenger render position; the result is that position
        // minus vanilla's interpolated one.
        if (body.getVehicle() instanceof AbstractGalleyEntity ship) {
            return ship.passengerRenderPosition(body, partialTick).subtract(new Vec3(
                Mth.lerp(partialTick, body.xOld, body.getX()),
                Mth.lerp(partialTick, body.yOld, body.getY()),
                Mth.lerp(partialTick, body.zOld, body.getZ())));
        }
        // Other riders reuse their vehicle's offset so they move with it.
        if (body.isPassenger()) return renderOffset(body.getVehicle(), partialTick);
        Remote remote = remote(body);
        NavyAnchor current = remote == null ? NavyPlatformService.anchor(body) : remote.anchor;
        if (current == null) return Vec3.ZERO;
        Vec3 local;
        double foot;
        if (remote != null) {
            // Remote entities interpolate between the last two simulated local points and foot
            // offsets.
            local = remote.previous.lerp(remote.current, partialTick);
            foot = Mth.lerp(partialTick, remote.previousFoot, remote.foot);
        } else {
            VisualSample sample = VISUAL_SAMPLES.get(body);
            // Without a start sample on the same surface, the current local point is used with no
            // interpolation.
            boolean interpolate = sample != null && sameSurface(sample.start, current);
            local = interpolate ? sample.start.local().lerp(current.local(), partialTick) : current.local();
            NavySurface surface = current.resolve(body.level());
            foot = surface == null ? 0.0 : body.getY() - surface.frame().world(current.local()).y;
            if (interpolate) foot = Mth.lerp(partialTick, sample.foot, foot);
        }
        // Projecting through the interpolated ship frame makes the entity follow the ship between
        // ticks.
        Vec3 projected = new NavyAnchor(current.ship(), current.surface(), local).world(body.level(), partialTick);
        if (projected == null) return Vec3.ZERO;
        projected = projected.add(0.0, foot, 0.0);
        // The result is added to vanilla's render position, which interpolates from xOld, yOld and
        // zOld.
        return projected.subtract(new Vec3(
            Mth.lerp(partialTick, body.xOld, body.getX()),
            Mth.lerp(partialTick, body.yOld, body.getY()),
            Mth.lerp(partialTick, body.zOld, body.getZ())));
    }

    /** Camera-only offset: follow the ship surface, interpolating from the previous tick's position. */
    public static Vec3 cameraOffset(Entity body, float partialTick) {
        if (body.getVehicle() instanceof AbstractGalleyEntity ship) {
            return ship.passengerRenderPosition(body, partialTick).subtract(new Vec3(
                Mth.lerp(partialTick, body.xo, body.getX()),
                Mth.lerp(partialTick, body.yo, body.getY()),
                Mth.lerp(partialTick, body.zo, body.getZ())));
        }
        // renderOffset is measured against xOld, but the camera interpolates from xo. Since
        // lerp(xOld,x) minus lerp(xo,x) equals (xOld - xo)(1 - partialTick), adding that term
        // re-bases the offset; at partialTick 0 with xOld 5 and xo 4 it adds 1.
        Vec3 offset = renderOffset(body, partialTick);
        Entity carrier = body;
        while (carrier.isPassenger()) carrier = carrier.getVehicle();
        // Only the outermost carrier's anchor decides whether any camera offset applies.
        if (NavyPlatformService.anchor(carrier) == null) return Vec3.ZERO;
        return offset.add(
            (body.xOld - body.xo) * (1.0F - partialTick),
            (body.yOld - body.yo) * (1.0F - partialTick),
            (body.zOld - body.zo) * (1.0F - partialTick));
    }

    /** Render-only difference between the interpolated and the current ship heading. */
    public static float renderYawOffset(Entity body, float partialTick) {
        if (body.isPassenger()) return renderYawOffset(body.getVehicle(), partialTick);
        NavyAnchor anchor = NavyPlatformService.anchor(body);
        if (anchor == null) return 0.0F;
        NavySurface surface = anchor.resolve(body.level());
        // Projecting the local origin and unit z through the interpolated frame gives the frame's
        // forward direction at this partial tick.
        Vec3 origin = new NavyAnchor(anchor.ship(), anchor.surface(), Vec3.ZERO).world(body.level(), partialTick);
        Vec3 forward = new NavyAnchor(anchor.ship(), anchor.surface(), new Vec3(0.0, 0.0, 1.0)).world(body.level(), partialTick);
        if (surface == null || origin == null || forward == null) return 0.0F;
        Vec3 direction = forward.subtract(origin);
        // Same angle formula as heading, taken from the interpolated frame and subtracted from the
        // current heading.
        return Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)) - heading(surface.frame()));
    }

    /**
     * World-space body yaw, head yaw and pitch for rendering a remote entity.
     */
    public record VisualRotation(float body, float head, float pitch) {}

    /** Client-only projected visual orientation for entities with server-sent anchors. */
    @Nullable
    public static VisualRotation renderRotation(Entity body, float partialTick) {
        Remote remote = remote(body);
        if (remote == null) return null;
        // Resolve the ship-local axes, then convert those axes to the interpolated world plane
        // of the carrier.
        Vec3 origin = new NavyAnchor(remote.anchor.ship(), remote.anchor.surface(), Vec3.ZERO).world(body.level(), partialTick);
        Vec3 forward = new NavyAnchor(remote.anchor.ship(), remote.anchor.surface(), new Vec3(0.0, 0.0, 1.0)).world(body.level(), partialTick);
        if (origin == null || forward == null) return null;
        Vec3 direction = forward.subtract(origin);
        float frameYaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        // Body and head yaws are frame-relative and get the interpolated frame heading added;
        // pitch is stored absolute and only interpolated.
        return new VisualRotation(frameYaw + Mth.rotLerp(partialTick, remote.previousBody, remote.body),
            frameYaw + Mth.rotLerp(partialTick, remote.previousHead, remote.head),
            Mth.lerp(partialTick, remote.previousPitch, remote.pitch));
    }
}
