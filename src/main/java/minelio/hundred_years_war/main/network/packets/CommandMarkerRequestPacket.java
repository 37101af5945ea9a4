/*
 * Client request asking the server for command marker snapshots of up to 32 units, tagged with a
 * request id. The server-side handle resolves each UUID in the sender's current level and collects
 * the snapshots in request order. It answers through ServerPacketHandler with a
 * CommandMarkerAckPacket that echoes the request id and names the level's dimension, so the client
 * can match the reply to its request.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public record CommandMarkerRequestPacket(long requestId, List<UUID> entities) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "command_marker_request");

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(requestId);
        buf.writeVarInt(entities.size());
        entities.forEach(buf::writeUUID);
    }

    public static CommandMarkerRequestPacket decode(FriendlyByteBuf buf) {
        long request = buf.readLong();
        int size = buf.readVarInt();
        if (size < 0 || size > 32) throw new IllegalArgumentException("Invalid command marker batch");
        List<UUID> entities = new ArrayList<>(size);
        for (int i = 0; i < size; i++) entities.add(buf.readUUID());
        return new CommandMarkerRequestPacket(request, entities);
    }

    public static void handle(ServerPlayer player, CommandMarkerRequestPacket packet) {
        if (player == null) return;
        LinkedHashMap<UUID, CompoundTag> snapshots = new LinkedHashMap<>();
        for (UUID id : packet.entities) {
            Entity entity = player.serverLevel().getEntity(id);
            // Copies are sent rather than the unit's own tag. A UUID that is not loaded, or is not
            // a BaseCombatEntity, still gets an entry as an empty tag, and a repeated UUID
            // overwrites its single map entry.
            snapshots.put(id, entity instanceof BaseCombatEntity unit
                    ? unit.captureCommandMarkerSnapshot().copy() : new CompoundTag());
        }
        ServerPacketHandler.sendCommandMarkerAck(player, new CommandMarkerAckPacket(
                packet.requestId, player.serverLevel().dimension().location(), snapshots));
    }
}
