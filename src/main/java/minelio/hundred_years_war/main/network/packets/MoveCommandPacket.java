/*
 * Move order from the freecam for the sender's selected units: the clicked block hit, queue mode,
 * whether the units should form up at the target in their formations, and the formation type the
 * client chose. The server resolves the target block from the hit the same way the client placed
 * its markers, keeps the selected units the sender controls and may move there, lets marching
 * columns take their members, and sends the rest by formation group or as one loose group, as the
 * command staff does. MoveAttackCommandPacket shares this dispatch with attack set.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.BlockHitResult;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyPathPerf;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.ManualSurfaceMovement;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.BlockTargetingHelper;
import minelio.hundred_years_war.main.utils.FormationTypes;

public class MoveCommandPacket {
    private final BlockHitResult hitResult;
    private final boolean queueMode;
    private final boolean formationMode;
    private final String formationType;

    public MoveCommandPacket(BlockHitResult hitResult, boolean queueMode, boolean formationMode, String formationType) {
        this.hitResult = hitResult;
        this.queueMode = queueMode;
        this.formationMode = formationMode;
        this.formationType = formationType == null ? "loose" : formationType;
    }

    public static void encode(MoveCommandPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockHitResult(packet.hitResult);
        buf.writeBoolean(packet.queueMode);
        buf.writeBoolean(packet.formationMode);
        buf.writeUtf(packet.formationType);
    }

    public static MoveCommandPacket decode(FriendlyByteBuf buf) {
        return new MoveCommandPacket(buf.readBlockHitResult(), buf.readBoolean(), buf.readBoolean(), buf.readUtf());
    }

    public static void handle(MoveCommandPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                dispatch(player, packet.hitResult, packet.queueMode, packet.formationMode, false);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Shared by move and attack-move: priority 1 moves, priority 3 attack-moves. Forming up at the
     * target applies only to a plain, unqueued move of units that have a formation group.
     */
    static void dispatch(ServerPlayer player, BlockHitResult hitResult, boolean queueMode, boolean formationMode,
                         boolean attack) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        if (selection == null || hitResult == null) {
            return;
        }
        selection.refreshEntities();
        BlockPos targetPos = BlockTargetingHelper.resolveCommandTargetPos(player.level(), hitResult);
        if (targetPos == null) {
            return;
        }

        List<BaseCombatEntity> units = new ArrayList<>(MarchFormationManager.admittedMoveSelection(
                player, selection.getEntities(), targetPos));
        if (units.isEmpty()) {
            return;
        }
        NavyPathPerf.beginBatch(units, attack ? "attack_move" : "move", queueMode);

        // Units taken over by marching columns are left out of the list returned here.
        units = new ArrayList<>(MarchFormationManager.moveSelected(player, units, targetPos, queueMode, attack));
        if (units.isEmpty()) {
            return;
        }
        if (!queueMode) {
            PathingTaskManagerRegistry.getInstance().clearTasksForEntities(units);
            for (BaseCombatEntity unit : units) {
                unit.clearPatrolPoints();
            }
        }
        Set<Goal> previousCommands = ManualSurfaceMovement.existingCommands(units);
        int priority = attack ? 3 : 1;

        boolean hasFormationGroup = units.stream()
                .anyMatch(entity -> entity.hasCombinedFormation()
                        || entity.getFormationGroupId() != null
                        && FormationTypes.isActive(entity.getFormationType()));
        if (hasFormationGroup) {
            if (formationMode && !attack && !queueMode) {
                FormationManager.formByFormationGroupsAtTarget(units, targetPos, player.getYRot());
            } else {
                FormationManager.moveByFormationGroups(units, targetPos, priority, queueMode);
            }
        } else {
            FormationManager.move(units, targetPos, priority, queueMode);
        }

        ManualSurfaceMovement.markNewCommands(units, previousCommands);
        MarchFormationManager.finishManualMoveDispatch(units, previousCommands);
    }
}
