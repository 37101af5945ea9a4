/*
 * Carries a shield use mode from the command wheel to the server and applies it to the sender's
 * selected units that it controls. The mode travels as its integer id, like the archer attack
 * mode; an unknown id reads back as AUTO.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.ShieldUseMode;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Server-bound packet carrying only a 4-byte mode id; the id is turned back into a ShieldUseMode
 * on the server.
 */
public class ShieldModeUpdatePacket {
    private final int modeId;

    public ShieldModeUpdatePacket(ShieldUseMode mode) {
        // A null mode is sent as AUTO's id instead of failing.
        this(mode != null ? mode.getId() : ShieldUseMode.AUTO.getId());
    }

    /**
     * Used by decode with the raw id as received; nothing checks it here, and it is only mapped to
     * a mode through ShieldUseMode.fromId in handlePacket.
     */
    public ShieldModeUpdatePacket(int modeId) {
        this.modeId = modeId;
    }

    public static void encode(ShieldModeUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.modeId);
    }

    public static ShieldModeUpdatePacket decode(FriendlyByteBuf buf) {
        return new ShieldModeUpdatePacket(buf.readInt());
    }

    public static void handle(ShieldModeUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Work queued without a sending player is dropped.
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player, ShieldModeUpdatePacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        // A player with no selection changes nothing.
        if (selection == null) {
            return;
        }
        // Mapped once and shared by every unit in the loop.
        ShieldUseMode mode = ShieldUseMode.fromId(packet.modeId);
        for (UUID uuid : selection.getEntityUUIDs()) {
            // Lookup limited to 200 blocks from the player; a unit outside that range or not found
            // fails the instanceof test below and is skipped.
            Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
            // Only combat entities the sender controls get the new mode; others in the selection
            // are left unchanged.
            if (entity instanceof BaseCombatEntity combatEntity
                    && ServerRelationHelper.hasControlOver(player, combatEntity)) {
                combatEntity.setShieldUseMode(mode);
            }
        }
    }
}
