/*
 * Client-to-server request to replace a combat unit's equipment, with the target identified by
 * UUID. handle queues handlePacket on the server thread with the sender, which may be null.
 * handlePacket requires a sending player who is sneaking at the time of handling and who controls
 * the target. It then calls tryReplaceEquipment and shows a red action-bar message when the
 * replacement fails.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class EquipmentReplaceRequestPacket {
    private final UUID targetEntityUUID;

    public EquipmentReplaceRequestPacket(UUID targetEntityUUID) {
        this.targetEntityUUID = targetEntityUUID;
    }

    public static void encode(EquipmentReplaceRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.targetEntityUUID);
    }

    public static EquipmentReplaceRequestPacket decode(FriendlyByteBuf buf) {
        return new EquipmentReplaceRequestPacket(buf.readUUID());
    }

    public static void handle(EquipmentReplaceRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // Unlike the sibling packets, a null sender is passed through here, and handlePacket
        // performs the null check.
        context.enqueueWork(() -> handlePacket(context.getSender(), packet));
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EquipmentReplaceRequestPacket packet) {
        // The sneak state is read on the server when the queued work runs, not when the client
        // sent the packet.
        if (player == null || !player.isShiftKeyDown()) {
            return;
        }

        // The lookup is by UUID in the player's server level, so a target in another dimension is
        // not found and nothing happens.
        Entity entity = player.serverLevel().getEntity(packet.targetEntityUUID);
        if (entity instanceof BaseCombatEntity combatEntity) {
            if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                return;
            }
            if (!combatEntity.tryReplaceEquipment(player)) {
                // Passing true to displayClientMessage shows the message on the action bar rather
                // than in chat.
                player.displayClientMessage(Component.translatable("message.hundred_years_war.item_cannot_replace")
                    .withStyle(ChatFormatting.RED), true);
            }
        }
    }
}
