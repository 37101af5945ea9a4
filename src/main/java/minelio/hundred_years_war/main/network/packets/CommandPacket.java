/*
 * Applies one of three text commands, march, hold or cancel, to the sender's selected units on the
 * server. The packet carries the command string and a queueMode flag, and handle defers the work
 * through the packet context. Nothing happens without a sender or a selection, or for any other
 * string. March starts a march formation; hold stops marching and installs a HoldGoal; cancel
 * stops marching and wipes commanded goals, pathing tasks and patrols. The private helpers recover
 * the facing of a formation move the unit was carrying out, so a non-queued hold keeps that
 * direction.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.goals.HoldGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class CommandPacket {
    private final String command;
    private final boolean queueMode;

    public CommandPacket(String command, boolean queueMode) {
        this.command = command;
        this.queueMode = queueMode;
    }

    // Encoder and Decoder
    public static void encode(CommandPacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.command);
        buf.writeBoolean(packet.queueMode);
    }

    public static CommandPacket decode(FriendlyByteBuf buf) {
        String command = buf.readUtf();
        boolean queueMode = buf.readBoolean();
        return new CommandPacket(command, queueMode);
    }

    public static void handle(CommandPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
            if (selection == null) {
                return;
            }

            if (packet.command.equals("march")) {
                selection.refreshEntities(); // Ensure latest
                MarchFormationManager.start(player, selection.getEntities());
            }

            if (packet.command.equals("hold")) {
                // queueMode is passed on to stopSelected, and in this loop it decides whether
                // existing commanded goals are cleared and home is reset before the HoldGoal is
                // added.
                for (BaseCombatEntity entity : MarchFormationManager.stopSelected(player, selection.getEntities(), packet.queueMode)) {
                    Float preservedFacingYaw = null;
                    if (!packet.queueMode) {
                        // The yaw must be read before clearCommandedGoals, because it is found by
                        // inspecting the current and queued goals that the next line removes.
                        preservedFacingYaw = resolveQueuedFormationFacingYaw(entity);
                        entity.clearCommandedGoals();
                        entity.setHomePosition(entity.blockPosition());
                    }
                    entity.clearPatrolPoints();
                    if (preservedFacingYaw != null) {
                        entity.setIdleFacingDirection(preservedFacingYaw);
                    }
                    entity.addCustomGoal(1, new HoldGoal(entity));
                }
            }

            if (packet.command.equals("cancel")) {
                // Unlike hold, cancel always clears goals, pathing tasks and patrols, adds no new
                // goal, and sets home to each unit's current block.
                List<BaseCombatEntity> entities = MarchFormationManager.stopSelected(player, selection.getEntities());
                PathingTaskManagerRegistry.getInstance().clearTasksForEntities(entities);
                for (BaseCombatEntity entity : entities) {
                    entity.clearCommandedGoals();
                    entity.setHomePosition(entity.blockPosition());
                    entity.clearPatrolPoints();
                }
            }
        });
        context.setPacketHandled(true);
    }

    private static Float resolveQueuedFormationFacingYaw(BaseCombatEntity entity) {
        UUID formationUUID = findQueuedFormationUUID(entity);
        if (formationUUID == null) {
            return null;
        }
        FormationManager.FormationStatus formationStatus = FormationManager.getFormationStatus(formationUUID);
        if (formationStatus == null) {
            return null;
        }
        return toFacingYaw(formationStatus.getFormDirection());
    }

    private static UUID findQueuedFormationUUID(BaseCombatEntity entity) {
        if (entity == null) {
            return null;
        }
        PrioritizedGoal currentGoal = entity.getCurrentCommandedGoal();
        // The current goal wins; otherwise the first FormMoveGoal in the queue supplies the
        // formation, and any later ones are ignored.
        if (currentGoal != null && currentGoal.goal instanceof FormMoveGoal formMoveGoal) {
            return formMoveGoal.getFormationUUID();
        }
        for (PrioritizedGoal queuedGoal : entity.getGoalQueue()) {
            if (queuedGoal != null && queuedGoal.goal instanceof FormMoveGoal queuedMoveGoal) {
                return queuedMoveGoal.getFormationUUID();
            }
        }
        return null;
    }

    private static Float toFacingYaw(Vec3 formDirection) {
        // Directions with a squared length below 1e-6 have no usable heading and yield null, so no
        // idle facing is set.
        if (formDirection == null || formDirection.lengthSqr() < 1.0e-6) {
            return null;
        }
        // atan2(z, x) measures from +X, and subtracting 90 degrees shifts it so +Z maps to 0:
        // direction (0, 0, 1) gives 90 - 90 = 0, and (1, 0, 0) gives 0 - 90 = -90.
        return (float) (Math.toDegrees(Math.atan2(formDirection.z, formDirection.x)) - 90.0D);
    }
}
