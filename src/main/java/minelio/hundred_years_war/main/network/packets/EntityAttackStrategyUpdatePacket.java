/*
 * Client-to-server request that changes the attack strategy of one combat unit, identified by its
 * network entity id. The strategy travels as a string id. handle queues handlePacket on the server
 * thread when there is a sending player. handlePacket looks up the entity in the player's current
 * level and requires that the player controls it. It applies the strategy through the formation
 * helper and then sends an EntityControlScreenPacket back, which refreshes the open screen without
 * reopening it.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationCombatStrategy;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class EntityAttackStrategyUpdatePacket {
    private final int entityId;
    private final String strategyId;

    public EntityAttackStrategyUpdatePacket(int entityId, String strategyId) {
        this.entityId = entityId;
        // The id is resolved through AttackStrategy.fromId and read back with getId, both when the
        // packet is created and when it is decoded. That way the stored id is always one taken
        // from a resolved strategy.
        this.strategyId = AttackStrategy.fromId(strategyId).getId();
    }

    public static void encode(EntityAttackStrategyUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeUtf(packet.strategyId);
    }

    public static EntityAttackStrategyUpdatePacket decode(FriendlyByteBuf buf) {
        return new EntityAttackStrategyUpdatePacket(buf.readInt(), buf.readUtf());
    }

    public static void handle(EntityAttackStrategyUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    // <summary>将接收到的攻击策略应用到服务端实体</summary>
    public static void handlePacket(ServerPlayer player, EntityAttackStrategyUpdatePacket packet) {
        // An id that is missing, belongs to another level or points to a non-combat entity leads
        // to no action and no reply.
        Entity entity = player.level().getEntity(packet.entityId);
        if (entity instanceof BaseCombatEntity combatEntity) {
            if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
                return;
            }
            // The single unit is wrapped in a list, so the same formation-wide path is used as for
            // group orders.
            FormationCombatStrategy.applyToFormationForPlayer(
                player,
                List.of(combatEntity),
                AttackStrategy.fromId(packet.strategyId));
            // 向玩家同步最新的控制界面状态
            EntityControlScreenPacket.send(player, combatEntity, false);
        }
    }
}
