/*
 * Replaces the client's outgoing player movement with a ship-relative form while the player stands
 * on a galley, and applies the server's corrections to it. send catches vanilla move packets,
 * stores each ship-relative submission under a rising sequence number in a bounded pending map,
 * and sends a NavyMovePacket in its place. receive matches a NavyPlatformSyncPacket to its stored
 * submission, lays the server's correction over any movement made since, and drops acknowledged
 * entries. Both share unsynchronized static state tied to one LocalPlayer, which owner resets
 * whenever that player instance changes.
 */
package minelio.hundred_years_war.client.collision;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyEntityMotion;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.network.packets.NavyMovePacket;
import minelio.hundred_years_war.main.network.packets.NavyPlatformSyncPacket;

public final class NavyClientPlatform {
    /**
     * Sentinel sent in place of a ship or surface id when the player is not supported by any ship.
     */
    private static final UUID NONE = new UUID(0L, 0L);

    /**
     * The player the rest of the state belongs to; compared by identity, not by UUID.
     */
    private static LocalPlayer owner;
    private static int sequence;
    /**
     * True if the last intercepted packet was sent while on a ship, so that one extra ship-form
     * packet still goes out on the tick the player steps off.
     */
    private static boolean previouslySupported;
    private static UUID revisionShip = NONE;
    /**
     * Last pose revision the server reported for revisionShip; -1 means none is known.
     */
    private static long revision = -1L;

    private record Sent(UUID ship, UUID surface, Vec3 local) {
    }

    /**
     * Insertion-ordered, so the first key is always the oldest unacknowledged submission, which
     * the size cap evicts.
     */
    private static final Map<Integer, Sent> PENDING = new LinkedHashMap<>();

    private NavyClientPlatform() {
    }

    /**
     * Clears every piece of per-player state when a different player object appears, so pending
     * submissions or revisions from the old one are never matched against the new one.
     */
    private static void owner(LocalPlayer player) {
        if (owner == player) {
            return;
        }
        owner = player;
        previouslySupported = false;
        revision = -1L;
        revisionShip = NONE;
        PENDING.clear();
    }

    /**
     * Non-movement packets, a missing player and riding players bypass the ship path. World
     * coordinates use the packet's own values, falling back to the player's current ones when the
     * packet does not carry them.
     */
    public static void send(ClientPacketListener connection, Packet<?> vanilla) {
        LocalPlayer player = Minecraft.getInstance().player;
        owner(player);
        if (player == null || !(vanilla instanceof ServerboundMovePlayerPacket movement)
                || player.isPassenger()) {
            connection.send(vanilla);
            return;
        }
        NavySurface surface = NavyPlatformService.supportSurface(player);
        AbstractGalleyEntity ship = surface == null ? null : surface.owner();
        // Only the first packet after leaving a ship takes the ship path, carrying NONE ids;
        // previouslySupported then becomes false and later packets go out as vanilla.
        if (ship == null && !previouslySupported) {
            connection.send(vanilla);
            return;
        }
        previouslySupported = ship != null;
        Vec3 world = new Vec3(movement.getX(player.getX()), movement.getY(player.getY()),
                movement.getZ(player.getZ()));
        NavyAnchor anchor = NavyPlatformService.anchor(player);
        Vec3 local = anchor == null ? Vec3.ZERO : anchor.local();
        UUID id = ship == null ? NONE : ship.getUUID();
        int sent = ++sequence;
        UUID surfaceId = surface == null ? NONE : surface.id();
        PENDING.put(sent, new Sent(id, surfaceId, local));
        // Caps pending submissions at 64; with 65 stored, the oldest is dropped and its later
        // acknowledgement simply finds no entry.
        while (PENDING.size() > 64) {
            PENDING.remove(PENDING.keySet().iterator().next());
        }
        // The revision is echoed only for the same ship the server last synced, otherwise -1. Yaw
        // is sent relative to the surface heading so it stays fixed while the ship turns.
        ClientPacketHandler.sendNavyMove(new NavyMovePacket(
                ship == null ? -1 : ship.getId(), id, surfaceId,
                id.equals(revisionShip) ? revision : -1L, sent, local, world,
                movement.getYRot(player.getYRot()) - (surface == null ? 0f : NavyEntityMotion.heading(surface.frame())),
                movement.getXRot(player.getXRot()), movement.isOnGround()));
    }

    /**
     * Every sync updates the stored revision, even when its sequence has already been dropped.
     */
    public static void receive(NavyPlatformSyncPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        owner(player);
        if (player == null) {
            return;
        }
        revisionShip = packet.shipUuid();
        revision = packet.poseRevision();
        Sent submitted = PENDING.get(packet.sequence());
        if (submitted != null) {
            Entity found = player.level().getEntity(packet.shipId());
            NavySurface current = NavyPlatformService.supportSurface(player);
            // A correction is re-applied only if the player is still on the same ship and surface
            // that the submission named and the packet confirms; otherwise the server's world
            // position wins.
            if (packet.correction() && found instanceof AbstractGalleyEntity ship
                    && current != null && ship == current.owner() && ship.getUUID().equals(submitted.ship)
                    && current.id().equals(submitted.surface) && packet.surfaceId().equals(submitted.surface)) {
                NavyAnchor now = NavyPlatformService.anchor(player);
                Vec3 localNow = now == null ? current.frame().local(player.position()) : now.local();
                // Applies only the server's delta, not its absolute position. Example: submitted
                // local (1,0,2), server local (1,0,1.5) gives correction (0,0,-0.5); with localNow
                // (1,0,3) the result is (1,0,2.5), so movement since the submission is kept.
                Vec3 correction = packet.local().subtract(submitted.local);
                Vec3 correctedLocal = localNow.add(correction);
                Vec3 near = current.frame().world(correctedLocal);
                // The search range is never below step height plus 0.03.
                double range = Math.max(NavySurfaceQuery.contactRange(current, player.getBbWidth()),
                        NavyCollision.stepHeight(player) + 0.03d);
                Vec3 feet = player.onGround()
                        ? NavySurfaceQuery.transported(player, List.of(current), near, range)
                        : NavySurfaceQuery.displaced(player, List.of(current), near);
                if (feet != null) {
                    // On the ground, vertical snap from the surface query is ignored, and only
                    // horizontal displacement is folded back into the local anchor.
                    Vec3 sideways = player.onGround()
                            ? new Vec3(feet.x - near.x, 0d, feet.z - near.z)
                            : feet.subtract(near);
                    // Expresses the world-space shift in ship coordinates by mapping the frame
                    // origin plus that shift into local space.
                    correctedLocal = correctedLocal.add(current.frame().local(current.frame().origin().add(sideways)));
                    NavyEntityMotion.correcting(player);
                    player.setPos(feet);
                    NavyPlatformService.rebase(player, new NavyAnchor(
                            current.owner().getUUID(), current.id(), correctedLocal));
                } else {
                    // No valid footing near the corrected point, so the player leaves the ship at
                    // the server's world position.
                    NavyPlatformService.detach(player);
                    player.setPos(packet.world());
                    previouslySupported = false;
                }
                // Later submissions on the same ship and surface were built on the uncorrected
                // position, so each is shifted by the same delta to keep future corrections from
                // being applied twice.
                PENDING.replaceAll((key, value) -> key > packet.sequence()
                        && value.ship.equals(submitted.ship)
                        && value.surface.equals(submitted.surface)
                        ? new Sent(value.ship, value.surface, value.local.add(correction))
                        : value);
            } else if (packet.correction()) {
                NavyPlatformService.detach(player);
                player.setPos(packet.world());
                previouslySupported = false;
            }
        }
        // A negative sequence acknowledges nothing; otherwise every submission up to and including
        // it is settled.
        if (packet.sequence() >= 0) {
            PENDING.keySet().removeIf(key -> key <= packet.sequence());
        }
    }
}
