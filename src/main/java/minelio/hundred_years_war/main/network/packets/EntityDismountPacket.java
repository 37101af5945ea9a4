/*
 * Dismount button of the unit control screen: the unit gets off what it rides. Cavalry that rides
 * its own horse switches to fighting on foot; a unit seated on a siege engine, ship or other mount
 * steps off and stays where it lands. The sender must control the unit and the unit must offer the
 * dismount action; the control screen is refreshed afterwards. DismountSelectedPacket uses the same
 * dismount for every selected unit.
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

public class EntityDismountPacket {
    private final int entityId;

    public EntityDismountPacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(EntityDismountPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
    }

    public static EntityDismountPacket decode(FriendlyByteBuf buf) {
        return new EntityDismountPacket(buf.readInt());
    }

    public static void handle(EntityDismountPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntityDismountPacket packet) {
        Entity entity = player.level().getEntity(packet.entityId);
        if (entity instanceof BaseCombatEntity combatEntity
                && ServerRelationHelper.hasControlOver(player, combatEntity)
                && combatEntity.hasEntityControlUiDismountAction()) {
            dismount(combatEntity);
            EntityControlScreenPacket.send(player, combatEntity, false);
        }
    }

    /**
     * Returns whether the unit changed. A unit dismounted from a siege engine by hand does not
     * climb back on by itself for a while.
     */
    static boolean dismount(BaseCombatEntity unit) {
        if (unit instanceof CavalryMountToggleable toggleable && toggleable.isHorseEnabled()) {
            if (toggleable.setHorseEnabled(false)) {
                unit.clearPatrolPoints();
                return true;
            }
            return false;
        }
        if (unit.getVehicle() == null) {
            return false;
        }
        unit.beginManualSiegeDismountCooldown();
        unit.stopRiding();
        unit.setHomePosition(unit.blockPosition());
        return true;
    }
}
