/*
 * Client-to-server request, keyed by the ID resource location, to mount or operate an entity from
 * the control UI. Unlike the other packets, encode is an instance method and handle takes the
 * server player directly rather than a context supplier. A player-operated vehicle either starts
 * player operation or goes through its UI mount action, depending on operate. A combat unit is
 * only mounted, and only when operate is false and the player controls it.
 */
package minelio.hundred_years_war.main.network.packets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.PlayerOperatedVehicle;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class EntityMountRequestPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "entity_mount_request");

    private final int entityId;
    private final boolean operate;

    public EntityMountRequestPacket(int entityId) {
        // The single-argument form is a plain mount request, with operate set to false.
        this(entityId, false);
    }

    public EntityMountRequestPacket(int entityId, boolean operate) {
        this.entityId = entityId;
        this.operate = operate;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.writeBoolean(operate);
    }

    public static EntityMountRequestPacket decode(FriendlyByteBuf buf) {
        return new EntityMountRequestPacket(buf.readInt(), buf.readBoolean());
    }

    public static void handle(ServerPlayer player, EntityMountRequestPacket packet) {
        if (player == null) {
            return;
        }

        Entity entity = player.level().getEntity(packet.entityId);
        // Vehicles return here, so the control check below applies only to combat entities that
        // are not vehicles.
        if (entity instanceof PlayerOperatedVehicle siege) {
            if (packet.operate) {
                siege.startPlayerOperation(player);
            } else {
                siege.handleEntityControlUiMount(player);
            }
            return;
        }

        // An operate request aimed at a non-vehicle entity is ignored.
        if (!packet.operate && entity instanceof BaseCombatEntity combatEntity
            && ServerRelationHelper.hasControlOver(player, combatEntity)) {
            combatEntity.handleEntityControlUiMount(player);
        }
    }
}
