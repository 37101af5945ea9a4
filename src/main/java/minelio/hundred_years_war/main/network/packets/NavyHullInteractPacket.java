/*
 * Lets a client ask the server to interact with a galley's hull, either normally or as a recall,
 * using the given hand. The server trusts nothing in the request. It checks the player's state,
 * re-resolves the ship by network id, confirms the UUID matches, and checks the world border and
 * reach. Only then does it call the ship's ordinary mobInteract, as if the player had clicked the
 * entity.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyHullInteraction;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public record NavyHullInteractPacket(int shipId, UUID shipUuid, InteractionHand hand, boolean recall) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "navy_hull_interact");

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(shipId);
        buf.writeUUID(shipUuid);
        buf.writeEnum(hand);
        buf.writeBoolean(recall);
    }

    /**
     * isReadable guards the trailing flag, so a buffer that ends after the hand decodes with
     * recall false instead of failing.
     */
    public static NavyHullInteractPacket decode(FriendlyByteBuf buf) {
        return new NavyHullInteractPacket(buf.readInt(), buf.readUUID(),
                buf.readEnum(InteractionHand.class), buf.isReadable() && buf.readBoolean());
    }

    /**
     * Rejects dead or spectating players and negative ids, and lets NavyHullInteraction veto the
     * hand and recall combination before any entity lookup happens.
     */
    public static void handle(ServerPlayer player, NavyHullInteractPacket packet) {
        if (player == null || !player.isAlive() || player.isSpectator() || packet.shipId < 0
                || !NavyHullInteraction.acceptsRequest(player, packet.hand, packet.recall)) return;
        Entity found = player.level().getEntity(packet.shipId);
        // The UUID comparison catches an entity id that now belongs to a different entity, and the
        // level check stops cross-dimension requests. Reach is measured with the player-specific
        // distance from ServerPacketHandler.
        if (!(found instanceof AbstractGalleyEntity ship) || !ship.isAlive() || ship.isRemoved()
                || ship.level() != player.level() || !ship.getUUID().equals(packet.shipUuid)
                || !player.level().getWorldBorder().isWithinBounds(ship.blockPosition())
                || !NavyHullInteraction.canReach(player, ship, ServerPacketHandler.navyHullInteractionReach(player))) return;
        // Counts as player activity for idle tracking before the interaction runs.
        player.resetLastActionTime();
        ship.mobInteract(player, packet.hand);
    }
}
