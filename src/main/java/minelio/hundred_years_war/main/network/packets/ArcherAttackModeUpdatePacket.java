/*
 * Carries a ranged attack mode from client to server and applies it to the sender's selected
 * archers. The mode travels as its integer id. The mode constructor converts a mode to that id,
 * encode and decode move it as a four-byte int, and getMode turns it back through
 * RangedAttackMode.fromId. handle queues handlePacket on the context's work queue, and
 * handlePacket then walks the player's current selection.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import minelio.hundred_years_war.main.entity.utils.RangedAttackMode;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class ArcherAttackModeUpdatePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "archer_attack_mode_update");

    /**
     * Kept as the raw id, so the value that was read is the value written again. Conversion to the
     * enum happens only in getMode.
     */
    private final int modeId;

    public ArcherAttackModeUpdatePacket(RangedAttackMode mode) {
        // A null mode is sent as AUTO's id instead.
        this(mode != null ? mode.getId() : RangedAttackMode.AUTO.getId());
    }

    public ArcherAttackModeUpdatePacket(int modeId) {
        this.modeId = modeId;
    }

    public RangedAttackMode getMode() {
        return RangedAttackMode.fromId(modeId);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(modeId);
    }

    public static ArcherAttackModeUpdatePacket decode(FriendlyByteBuf buf) {
        return new ArcherAttackModeUpdatePacket(buf.readInt());
    }

    private static void handlePacket(ServerPlayer player, ArcherAttackModeUpdatePacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        if (selection == null) return;

        RangedAttackMode mode = packet.getMode();
        List<UUID> entityUUIDs = selection.getEntityUUIDs();

        for (UUID uuid : entityUUIDs) {
            // Each UUID is resolved relative to the player with a radius argument of 200. Entities
            // not returned, or that are neither ArcherEntity nor DualFormArcherEntity, are skipped
            // without error.
            Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
            if (entity instanceof ArcherEntity archer) {
                archer.setAttackMode(mode);
            } else if (entity instanceof DualFormArcherEntity dualFormArcher) {
                dualFormArcher.setAttackMode(mode);
            }
        }
    }

    public static void handle(ArcherAttackModeUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        // Marked handled right after queuing, before the queued work has run.
        context.setPacketHandled(true);
    }
}
