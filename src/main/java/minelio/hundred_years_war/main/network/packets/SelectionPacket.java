/*
 * The client sends the UUIDs of the entities it selected. The server replaces that player's
 * selection with them, then widens it with the entities the march-formation manager returns for
 * the new selection. encode writes an int count followed by the UUIDs, and decode checks the count
 * against the bytes left before reading any.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class SelectionPacket {
    private final List<UUID> selectedEntityIds;

    public SelectionPacket(List<UUID> selectedEntityIds) {
        this.selectedEntityIds = selectedEntityIds;
    }

    public static void encode(SelectionPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.selectedEntityIds.size());
        for (UUID uuid : packet.selectedEntityIds) {
            buf.writeUUID(uuid);
        }
    }

    public static SelectionPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        // Each UUID takes 16 bytes, so the count can't exceed readable bytes / 16; with 64 bytes
        // left, at most 4 are accepted.
        if (size < 0 || size > buf.readableBytes() / 16) {
            throw new IllegalArgumentException("Invalid selection entry count");
        }
        List<UUID> ids = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ids.add(buf.readUUID());
        }
        return new SelectionPacket(ids);
    }

    public static void handle(SelectionPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // 清除现有选择
                Optional.ofNullable(SelectionSystem.getSelection(player)).ifPresent(SelectionSystem.Selection::clear);

                if (!packet.selectedEntityIds.isEmpty()) {
                    SelectionSystem.addEntitiesToSelection(player, packet.selectedEntityIds);
                    // The selection is fetched again after adding, and the expansion runs on its
                    // full entity set, including the entities just added.
                    var selection = SelectionSystem.getSelection(player);
                    // 按行军编队扩展选择
                    MarchFormationManager.expandSelection(player, selection.getEntities()).forEach(selection::addEntity);
                }
            }
        });
        context.setPacketHandled(true);
    }
}
