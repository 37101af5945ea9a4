/*
 * Switches the player's selected cavalry between mounted and dismounted combat. The packet carries
 * one boolean. handle queues the work for the sending player and skips it when there is no sender.
 * handlePacket looks up that player's selection and applies the mode to each selected entity found
 * within radius 200 that is both a BaseCombatEntity and a CavalryMountToggleable.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

/**
 * 骑兵骑马模式切换数据包 - 控制选中骑兵的骑马/步战模式
 */
public class HorseModeTogglePacket {
    private final boolean horseEnabled; // true=骑马，false=下马步战

    public HorseModeTogglePacket(boolean horseEnabled) {
        this.horseEnabled = horseEnabled;
    }

    public static void encode(HorseModeTogglePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.horseEnabled);
    }

    public static HorseModeTogglePacket decode(FriendlyByteBuf buf) {
        return new HorseModeTogglePacket(buf.readBoolean());
    }

    public static void handle(HorseModeTogglePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender != null) {
                handlePacket(sender, packet);
            }
        });
        // Marked handled at once, before the queued work runs.
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, HorseModeTogglePacket packet) {
        // 获取玩家的选择
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        // A player with no selection changes nothing.
        if (selection == null) {
            return;
        }

        // 遍历所有选中的实体
        List<UUID> selectedUUIDs = selection.getEntityUUIDs();
        for (UUID uuid : selectedUUIDs) {
            // Entities outside the 200 radius, or ones that are not found, fail the type checks
            // below and are skipped.
            Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
            if (!(entity instanceof BaseCombatEntity combatEntity)
                    || !(entity instanceof CavalryMountToggleable toggleable)) {
                continue;
            }
            // Patrol points are cleared only when setHorseEnabled returns true; otherwise the
            // entity keeps its patrol route.
            if (toggleable.setHorseEnabled(packet.horseEnabled)) {
                combatEntity.clearPatrolPoints();
            }
        }
    }
}
