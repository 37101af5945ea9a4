/*
 * The client asks for the patrol route of one unit it has selected. A sender who controls the
 * unit gets its ground patrol points back in a PatrolPointsPacket.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class PatrolPointsRequestPacket {
    /**
     * The UUID of the unit whose route the client asks for; it is also put back into the reply.
     */
    private final UUID entityUUID;

    public PatrolPointsRequestPacket(UUID entityUUID) {
        this.entityUUID = entityUUID;
    }

    public static void encode(PatrolPointsRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.entityUUID);
    }

    public static PatrolPointsRequestPacket decode(FriendlyByteBuf buf) {
        return new PatrolPointsRequestPacket(buf.readUUID());
    }

    public static void handle(PatrolPointsRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // The unit is looked up only in the sender's current server level, so a unit in
            // another dimension is not found and no reply is sent.
            Entity entity = player.serverLevel().getEntity(packet.entityUUID);
            // Anything that is not a BaseCombatEntity, or a unit the sender does not control, gets
            // no reply at all rather than an empty route.
            if (entity instanceof BaseCombatEntity combatEntity
                    && ServerRelationHelper.hasControlOver(player, combatEntity)) {
                // The live patrol list is passed in, and the PatrolPointsPacket constructor copies
                // it, so the reply is a snapshot of the route at this moment.
                ServerPacketHandler.sendToPlayer(
                        new PatrolPointsPacket(packet.entityUUID, combatEntity.getPatrolPoints()), player);
            }
        });
        context.setPacketHandled(true);
    }
}
