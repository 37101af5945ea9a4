/*
 * Carries a combat form mode choice from a client to the server and applies it to the sender's
 * selected units. The mode travels as a single int id that encode writes and decode reads back.
 * handle defers the work through the packet context and marks the packet handled right away. On
 * the server, handlePacket looks up the sender's selection and resolves each selected UUID within
 * 200 blocks of the player. It sets the mode only on dual-form archers and silently skips every
 * other unit.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import minelio.hundred_years_war.main.entity.utils.CombatFormMode;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class CombatFormUpdatePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "combat_form_update");

    private final int modeId;

    /**
     * A null mode is sent as AUTO's id, so the wire never carries a missing value.
     */
    public CombatFormUpdatePacket(CombatFormMode mode) {
        this(mode != null ? mode.getId() : CombatFormMode.AUTO.getId());
    }

    public CombatFormUpdatePacket(int modeId) {
        this.modeId = modeId;
    }

    public CombatFormMode getMode() {
        return CombatFormMode.fromId(this.modeId);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(this.modeId);
    }

    public static CombatFormUpdatePacket decode(FriendlyByteBuf buf) {
        return new CombatFormUpdatePacket(buf.readInt());
    }

    private static void handlePacket(ServerPlayer player, CombatFormUpdatePacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        if (selection == null) {
            return;
        }

        CombatFormMode mode = packet.getMode();
        List<UUID> entityUUIDs = selection.getEntityUUIDs();
        for (UUID uuid : entityUUIDs) {
            // Anything that is not a DualFormArcherEntity, including a null lookup result, fails
            // the instanceof test below and is left untouched.
            Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
            if (entity instanceof DualFormArcherEntity dualFormArcher) {
                dualFormArcher.setCombatFormMode(mode);
            }
        }
    }

    public static void handle(CombatFormUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
