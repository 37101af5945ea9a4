/*
 * Carries one player's control input for a vehicle the player operates: which entity, an aim
 * point, a target entity id, movement axes, yaw and a primary-action flag. encode and decode must
 * keep the same field order, since decode reads the values back positionally into the record
 * constructor. handle looks the entity up by its numeric id in the player's level and forwards the
 * input only when that entity is a PlayerOperatedVehicle with the expected UUID.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.utils.PlayerOperatedVehicle;

public record SiegePlayerControlPacket(int entityId, UUID entityUuid, Vec3 target, int targetEntityId,
                                       float forward, float strafe, float yaw, boolean primary) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "siege_player_control");

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(this.entityId);
        buf.writeUUID(this.entityUuid);
        // The target is sent as three doubles, and decode rebuilds the Vec3 from them in the same
        // x, y, z order.
        buf.writeDouble(this.target.x);
        buf.writeDouble(this.target.y);
        buf.writeDouble(this.target.z);
        buf.writeInt(this.targetEntityId);
        buf.writeFloat(this.forward);
        buf.writeFloat(this.strafe);
        buf.writeFloat(this.yaw);
        buf.writeBoolean(this.primary);
    }

    public static SiegePlayerControlPacket decode(FriendlyByteBuf buf) {
        return new SiegePlayerControlPacket(
                buf.readInt(),
                buf.readUUID(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readInt(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readBoolean());
    }

    public static void handle(ServerPlayer player, SiegePlayerControlPacket packet) {
        if (player == null) {
            return;
        }
        Entity entity = player.level().getEntity(packet.entityId);
        // Both checks must pass, so an id that now names some other entity, or a non-vehicle
        // entity, makes the packet do nothing.
        if (!(entity instanceof PlayerOperatedVehicle siege) || !entity.getUUID().equals(packet.entityUuid)) {
            return;
        }
        siege.handlePlayerControlInput(player, packet.target, packet.targetEntityId, packet.forward, packet.strafe, packet.yaw, packet.primary);
    }
}
