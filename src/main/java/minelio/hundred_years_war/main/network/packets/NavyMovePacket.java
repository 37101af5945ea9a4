/*
 * Handles a client's movement report while standing on a ship surface, or while leaving one. The
 * client sends both a surface-local and a world position, plus the pose revision it saw. The
 * server rebuilds the world point from its own surface frame, snaps it onto the deck if the player
 * is grounded, and checks distance, support, collision and the world border. It then feeds the
 * result through the vanilla move handler and re-anchors the player in local coordinates. Every
 * path ends in NavyPlatformService.sync with the same sequence, and the correction flag set
 * whenever the server's answer differs from the claim.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyEntityMotion;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;

public record NavyMovePacket(int shipId, UUID shipUuid, UUID surfaceId, long poseRevision,
        int sequence, Vec3 local, Vec3 world, float yaw, float pitch, boolean onGround) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "navy_move");

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(shipId); buf.writeUUID(shipUuid); buf.writeUUID(surfaceId);
        buf.writeLong(poseRevision); buf.writeInt(sequence); vector(buf, local); vector(buf, world);
        buf.writeFloat(yaw); buf.writeFloat(pitch); buf.writeBoolean(onGround);
    }
    public static NavyMovePacket decode(FriendlyByteBuf buf) {
        return new NavyMovePacket(buf.readInt(), buf.readUUID(), buf.readUUID(), buf.readLong(),
                buf.readInt(), vector(buf), vector(buf), buf.readFloat(), buf.readFloat(), buf.readBoolean());
    }
    /**
     * Writes a vector as three doubles in x, y, z order; NavyPlatformSyncPacket reuses these
     * helpers, so both packets share this layout.
     */
    static void vector(FriendlyByteBuf buf, Vec3 v) { buf.writeDouble(v.x); buf.writeDouble(v.y); buf.writeDouble(v.z); }
    static Vec3 vector(FriendlyByteBuf buf) { return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()); }
    /**
     * NaN or infinite coordinates would poison the position maths below, so any such component
     * rejects the packet.
     */
    private static boolean finite(Vec3 v) { return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z); }

    public static void handle(ServerPlayer player, NavyMovePacket packet) {
        // acceptSequence is checked before anything else, so a rejected sequence gets no sync
        // reply at all.
        if (player == null || !finite(packet.local) || !finite(packet.world) || !Float.isFinite(packet.yaw)
                || !Float.isFinite(packet.pitch) || !NavyPlatformService.acceptSequence(player, packet.sequence)) return;
        // A negative ship id means the player is stepping off. The anchor is dropped, and the
        // world position goes through vanilla movement unchanged with the packet's own yaw. No
        // correction is requested.
        if (packet.shipId < 0) {
            NavyPlatformService.detach(player);
            player.connection.handleMovePlayer(packet.vanilla(packet.world));
            NavyPlatformService.sync(player, packet.sequence, false);
            return;
        }
        Entity found = player.level().getEntity(packet.shipId);
        // The pose revision is compared with game time; for example, time 1000 and revision 950
        // give age 50, which is accepted, while revision 1070 gives age -70 and is rejected. A
        // negative revision skips this age check.
        long age = player.level().getGameTime() - packet.poseRevision;
        NavyPlatformService.observe(player);
        // A local lengthSqr above 10000 means the claim is more than 100 blocks from the frame
        // origin. Passengers, spectators and flying players are never moved through this path.
        if (!(found instanceof AbstractGalleyEntity ship) || !ship.getUUID().equals(packet.shipUuid)
                || player.isPassenger() || player.isSpectator() || player.getAbilities().flying
                || packet.local.lengthSqr() > 10000.0 || (packet.poseRevision >= 0
                && (age < 0 || age > 60))) {
            NavyPlatformService.sync(player, packet.sequence, true); return;
        }
        NavySurface surface = NavySurface.find(ship, packet.surfaceId);
        if (surface == null) { NavyPlatformService.sync(player, packet.sequence, true); return; }
        // The server's frame converts the claimed local point, so the world coordinates the client
        // sent are not used on this path.
        Vec3 claim = surface.frame().world(packet.local);
        // Contact tolerance is at least the player's step height plus 0.03, so a deck edge the
        // player could step onto still counts as contact.
        double contact = Math.max(NavySurfaceQuery.contactRange(surface, player.getBbWidth()),
                NavyCollision.stepHeight(player) + 0.03);
        // Only grounded claims are snapped onto the surface; a null result means no deck contact
        // near the claim.
        Vec3 requested = packet.onGround ? NavySurfaceQuery.transported(player, List.of(surface), claim, contact) : claim;
        if (requested == null) { NavyPlatformService.sync(player, packet.sequence, true); return; }
        // Keeps the claim's horizontal position but takes the snapped height; this reference is
        // the baseline for measuring drift after the move.
        Vec3 reference = new Vec3(claim.x, requested.y, claim.z);
        Vec3 delta = requested.subtract(player.position());
        NavyAnchor previous = NavyPlatformService.anchor(player);
        // More than 4 blocks of movement (16 squared) is refused. When there is no anchor yet, or
        // the surface changes, the moved bounding box must also be supported by the new surface.
        if (delta.lengthSqr() > 16.0 || ((previous == null || !previous.surface().equals(packet.surfaceId))
                && !NavyCollision.supports(NavyCollision.supportBounds(surface,
                        player.getBoundingBox().move(delta)), player.getBoundingBox().move(delta)))) {
            NavyPlatformService.sync(player, packet.sequence, true); return;
        }
        // The collision check returns a displacement, not a position, which is why it is added to
        // the current position and used to move the box.
        Vec3 clipped = NavyCollision.reconcileMovement(player, requested);
        Vec3 accepted = player.position().add(clipped);
        if (!player.level().getWorldBorder().isWithinBounds(player.getBoundingBox().move(clipped))) {
            NavyPlatformService.sync(player, packet.sequence, true); return;
        }
        // The client reports yaw relative to the surface, and adding the frame's heading turns it
        // into a world yaw for vanilla.
        float worldYaw = packet.yaw + NavyEntityMotion.heading(surface.frame());
        player.connection.handleMovePlayer(packet.vanilla(accepted, worldYaw));
        NavyPlatformService.observe(player);
        // Adjusts the claimed local point by the drift between where vanilla actually left the
        // player and the reference. If vanilla moved the player exactly to the reference, the
        // drift term is frame.local of the origin itself.
        Vec3 acceptedLocal = packet.local.add(surface.frame().local(surface.frame().origin().add(player.position().subtract(reference))));
        NavyPlatformService.rebase(player, new NavyAnchor(packet.shipUuid, packet.surfaceId, acceptedLocal));
        NavyAnchor actual = NavyPlatformService.anchor(player);
        // A correction is sent if the service did not keep an anchor on this surface, or if the
        // accepted local point moved more than 0.001 (the square root of 1.0E-6) from the claim.
        boolean correction = actual == null || !actual.surface().equals(packet.surfaceId)
                || acceptedLocal.distanceToSqr(packet.local) > 1.0E-6;
        NavyPlatformService.sync(player, packet.sequence, correction);
    }

    /**
     * Used only by the detach path, where no surface heading applies.
     */
    private ServerboundMovePlayerPacket vanilla(Vec3 position) { return vanilla(position, yaw); }
    private ServerboundMovePlayerPacket vanilla(Vec3 position, float worldYaw) {
        return new ServerboundMovePlayerPacket.PosRot(position.x, position.y, position.z, worldYaw, pitch, onGround);
    }
}
