/*
 * Client-to-server request that toggles whether one combat unit follows the sending player. handle
 * queues handlePacket on the server thread. handlePacket checks control and, when the unit is
 * starting to follow or is marching, checks follow admission. It then takes temporary control of
 * the unit. Marching units are redirected to follow the player through MarchFormationManager.
 * Other units either start following the player or stop and take their current block as home. Each
 * path that changes state ends by refreshing the client's control screen.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.ManualOrderAdmission;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class EntityFollowTogglePacket {
    private final int entityId;

    public EntityFollowTogglePacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(EntityFollowTogglePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
    }

    public static EntityFollowTogglePacket decode(FriendlyByteBuf buf) {
        return new EntityFollowTogglePacket(buf.readInt());
    }

    public static void handle(EntityFollowTogglePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    // <summary>服务端切换实体对玩家的跟随状态</summary>
    public static void handlePacket(ServerPlayer player, EntityFollowTogglePacket packet) {
        Entity entity = player.level().getEntity(packet.entityId);
        if (entity instanceof BaseCombatEntity combatEntity) {
            if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                return;
            }
            // Admission is checked only when the unit is marching or is about to start following.
            // Stopping an existing follow is always allowed once control has been confirmed.
            boolean marching = MarchFormationManager.contains(combatEntity);
            if (marching || combatEntity.getActiveFollowTargetEntity() == null) {
                if (!ManualOrderAdmission.canFollow(combatEntity, player)) {
                    return;
                }
            }
            ArmyManager.get(player.server).beginTemporaryControl(player, List.of(combatEntity));
            // Membership is checked again after temporary control begins. A marching unit is never
            // toggled off here, because it is always given the player as its follow target.
            if (MarchFormationManager.contains(combatEntity)) {
                MarchFormationManager.followTarget(player, List.of(combatEntity), player, false);
                EntityControlScreenPacket.send(player, combatEntity, false);
                return;
            }
            if (combatEntity.getActiveFollowTargetEntity() == null) {
                combatEntity.setFollowTarget(player);
            } else {
                // When following stops, the home position is reset to the unit's current block, so
                // it stays where it is instead of returning to an older home.
                combatEntity.clearFollowTargets();
                combatEntity.setHomePosition(combatEntity.blockPosition());
            }
            EntityControlScreenPacket.send(player, combatEntity, false);
        }
    }
}
