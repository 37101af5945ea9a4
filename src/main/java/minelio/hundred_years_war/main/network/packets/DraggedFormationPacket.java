/*
 * Server-side command that arranges the player's selected combat units into a formation along a
 * dragged line from start to end. The client encodes the two block positions, a spacing
 * multiplier, a combined-layout flag and a facing yaw. handle queues handlePacket on the server
 * thread with the sending player. handlePacket rejects short drags and filters the selection down
 * to units the player controls. It then takes temporary control of those units, clears their path
 * tasks and patrol points, and builds either a plain or a combined formation. Finally it records
 * that formation against the player.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.utils.DraggedFormationLayout;
import minelio.hundred_years_war.main.entity.utils.FormationCombatStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class DraggedFormationPacket {
    private final BlockPos start;
    private final BlockPos end;
    private final int spacingMultiplier;
    private final boolean preserveCombinedLayout;
    private final float sourceFacingYaw;

    public DraggedFormationPacket(BlockPos start, BlockPos end) {
        // A two-position packet uses spacing multiplier 1, and the three-argument form adds no
        // combined layout and a yaw of 0.
        this(start, end, 1);
    }

    public DraggedFormationPacket(BlockPos start, BlockPos end, int spacingMultiplier) {
        this(start, end, spacingMultiplier, false, 0.0F);
    }

    public DraggedFormationPacket(BlockPos start, BlockPos end, int spacingMultiplier, boolean preserveCombinedLayout, float sourceFacingYaw) {
        this.start = start;
        this.end = end;
        // Decode also goes through this constructor, so a multiplier received from the network is
        // sanitized in the same way as one built locally.
        this.spacingMultiplier = DraggedFormationLayout.sanitizeSpacingMultiplier(spacingMultiplier);
        this.preserveCombinedLayout = preserveCombinedLayout;
        this.sourceFacingYaw = sourceFacingYaw;
    }

    /**
     * The field order here must match the argument order of the constructor call in decode.
     */
    public static void encode(DraggedFormationPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.start);
        buf.writeBlockPos(packet.end);
        buf.writeVarInt(packet.spacingMultiplier);
        buf.writeBoolean(packet.preserveCombinedLayout);
        buf.writeFloat(packet.sourceFacingYaw);
    }

    public static DraggedFormationPacket decode(FriendlyByteBuf buf) {
        return new DraggedFormationPacket(buf.readBlockPos(), buf.readBlockPos(), buf.readVarInt(), buf.readBoolean(), buf.readFloat());
    }

    /**
     * 服务器端核心处理逻辑
     */
    private static void handlePacket(ServerPlayer player, DraggedFormationPacket packet) {
        // The yaw is checked for NaN or infinity only in combined-layout mode, because that is the
        // only path that passes it on.
        if (player == null
            || packet.start == null
            || packet.end == null
            || packet.preserveCombinedLayout && !Float.isFinite(packet.sourceFacingYaw)) {
            return;
        }

        // 拖拽距离小于 2 格时不触发
        double dragDistance = horizontalDistance(packet.start, packet.end);
        // Only the X and Z axes count. For example, a drag from (0,64,0) to (1,70,1) measures
        // sqrt(2) ≈ 1.41 and is ignored, while one to (2,64,0) measures 2.0 and proceeds.
        if (dragDistance < 2.0D) {
            return;
        }

        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        selection.refreshEntities();
        List<BaseCombatEntity> entities = new ArrayList<>();
        // Keeps living units the player controls. In plain mode, puppets and units already in a
        // combined formation are also excluded. In combined mode they are all kept.
        for (BaseCombatEntity entity : selection.getEntities()) {
            if (entity != null && entity.isAlive()
                && (packet.preserveCombinedLayout || !(entity instanceof IPuppet) && !entity.hasCombinedFormation())
                && ServerRelationHelper.hasControlOver(player, entity)) {
                entities.add(entity);
            }
        }
        if (entities.isEmpty()) {
            return;
        }
        // Combined mode needs at least one unit that already has a combined formation, otherwise
        // nothing is changed.
        if (packet.preserveCombinedLayout && entities.stream().noneMatch(BaseCombatEntity::hasCombinedFormation)) {
            return;
        }

        // Pending path tasks and patrol points are cleared before the formation call, so the new
        // layout starts from units with no earlier movement orders left.
        ArmyManager.get(player.server).beginTemporaryControl(player, entities);
        // 清除正在执行的路径任务
        PathingTaskManagerRegistry.getInstance().clearTasksForEntities(entities);
        for (BaseCombatEntity entity : entities) {
            entity.clearPatrolPoints();
        }
        if (packet.preserveCombinedLayout) {
            FormationManager.createDraggedCombinedFormation(entities, packet.start, packet.end, packet.sourceFacingYaw);
        } else {
            FormationManager.createDraggedFormation(entities, packet.start, packet.end, packet.spacingMultiplier);
        }
        // The formation is remembered only after it has been built, so the record reflects the new
        // arrangement.
        FormationCombatStrategy.rememberFormationForPlayer(player, entities);
    }

    /**
     * 网络处理入口
     */
    public static void handle(DraggedFormationPacket packet, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Y is ignored, so vertical drags never count toward the 2-block threshold.
     */
    private static double horizontalDistance(BlockPos start, BlockPos end) {
        double dx = end.getX() - start.getX();
        double dz = end.getZ() - start.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
}
