/*
 * Horse switch of the unit control screen for one cavalry unit: ride or fight on foot. The sender
 * must control the unit. Mounting up, when the switch's cooldown allows it, clears the unit's patrol
 * route. The control screen is refreshed either way.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Decodes an entity id and the wanted horse state. On the server thread it looks the entity up in
 * the sender's level. It must be a BaseCombatEntity, implement CavalryMountToggleable and be
 * controlled by the sender before setHorseEnabled is called. If any check fails, the request is
 * dropped silently and no screen refresh is sent.
 */
public class EntityHorseTogglePacket {
    private final int entityId;
    private final boolean horseEnabled;

    public EntityHorseTogglePacket(int entityId, boolean horseEnabled) {
        this.entityId = entityId;
        this.horseEnabled = horseEnabled;
    }

    public static void encode(EntityHorseTogglePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeBoolean(packet.horseEnabled);
    }

    public static EntityHorseTogglePacket decode(FriendlyByteBuf buf) {
        return new EntityHorseTogglePacket(buf.readInt(), buf.readBoolean());
    }

    /**
     * Only queues the work, so the lookup and the change run later on the main thread; with no
     * sender the queued work does nothing.
     */
    public static void handle(EntityHorseTogglePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntityHorseTogglePacket packet) {
        Entity entity = player.level().getEntity(packet.entityId);
        // The two instanceof tests bind the same entity under two views: the combat base for the
        // control check and the refresh, the toggle interface for the horse switch.
        if (!(entity instanceof BaseCombatEntity combatEntity)
                || !(entity instanceof CavalryMountToggleable toggleable)
                || !ServerRelationHelper.hasControlOver(player, combatEntity)) {
            return;
        }
        // Patrol points are cleared only when setHorseEnabled returns true and the request is to
        // mount; a refused toggle or a switch to foot keeps the route.
        if (toggleable.setHorseEnabled(packet.horseEnabled) && packet.horseEnabled) {
            combatEntity.clearPatrolPoints();
        }
        // Sent whether or not anything changed, so the client's screen shows the state the server
        // actually kept.
        EntityControlScreenPacket.send(player, combatEntity, false);
    }
}
