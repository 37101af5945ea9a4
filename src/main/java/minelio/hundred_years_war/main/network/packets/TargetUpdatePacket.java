/*
 * Attack order from the freecam: the sender's selected units attack one living entity. Without
 * queue mode their current orders and patrols are dropped first; with it the attack is appended
 * to their order queue. Non-combat units and units that may not target that entity are left out.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyPathPerf;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.ManualSurfaceMovement;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Server-bound packet; the target is sent as a UUID and resolved on the server.
 */
public class TargetUpdatePacket {
    private final UUID targetUUID;
    private final boolean queueMode;

    public TargetUpdatePacket(UUID targetUUID, boolean queueMode) {
        this.targetUUID = targetUUID;
        this.queueMode = queueMode;
    }

    public static void encode(TargetUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.targetUUID);
        buf.writeBoolean(packet.queueMode);
    }

    public static TargetUpdatePacket decode(FriendlyByteBuf buf) {
        return new TargetUpdatePacket(buf.readUUID(), buf.readBoolean());
    }

    public static void handle(TargetUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Public, so it can also be called directly with a player and packet, skipping the queueing in
     * handle.
     */
    public static void handlePacket(ServerPlayer player, TargetUpdatePacket packet) {
        // Only the sender's current server level is searched, so a target in another dimension
        // resolves to null and the order is dropped.
        Entity targetEntity = player.serverLevel().getEntity(packet.targetUUID);
        // A missing, non-living or dead target ends the order before the selection is touched.
        if (!(targetEntity instanceof LivingEntity target) || !target.isAlive()) {
            return;
        }
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        if (selection == null) {
            return;
        }
        // Refreshed before getEntities so the list built below comes from the selection's current
        // entities.
        selection.refreshEntities();
        // Copied into an ArrayList because removeIf below needs a list it can modify.
        List<BaseCombatEntity> units = new ArrayList<>(MarchFormationManager.expandSelection(player, selection.getEntities()));
        // Removes null and dead units, the target itself, units in another level, units the sender
        // does not control, non-combat units and units for which targeting this target is
        // disabled.
        units.removeIf(unit -> unit == null || !unit.isAlive() || unit == target
                || unit.level() != player.level()
                || !ServerRelationHelper.hasControlOver(player, unit)
                || unit instanceof NonCombatUnit
                || CombatTargetingHelper.isCombatTargetingDisabled(unit, target));
        // If no unit is left, no temporary control starts and no orders change.
        if (units.isEmpty()) {
            return;
        }
        // Temporary control begins only once at least one unit will get the order.
        ArmyManager.get(player.server).beginTemporaryControl(player, units);
        if (!packet.queueMode) {
            // In replace mode the list becomes what beforeExternalCommandExact returns, and the
            // rest of the method, including clearing pathing tasks, works on that list.
            units = new ArrayList<>(MarchFormationManager.beforeExternalCommandExact(player, units));
            PathingTaskManagerRegistry.getInstance().clearTasksForEntities(units);
        }
        NavyPathPerf.beginBatch(units, "attack", packet.queueMode);
        // Taken before any attack goal is added, so finishManualMoveDispatch can tell the commands
        // that existed from the new ones.
        Set<Goal> previousCommands = ManualSurfaceMovement.existingCommands(units);
        // One random id shared by every attack goal from this order, so their command markers
        // belong to one batch.
        UUID markerBatch = UUID.randomUUID();
        for (BaseCombatEntity unit : units) {
            // Each unit gets its own goal with speed 1.0 and its own attack reach.
            TargetAttackGoal attackGoal = new TargetAttackGoal(unit, 1.0, unit.getAttackReach(), target);
            attackGoal.setCommandMarkerBatch(markerBatch);
            // Clearing goals and patrol points comes before addCustomGoal, so the new attack goal
            // is not cleared with the old orders.
            if (!packet.queueMode) {
                unit.clearCommandedGoals();
                unit.clearPatrolPoints();
            }
            unit.addCustomGoal(1, attackGoal);
        }
        // Only queue mode calls finishManualMoveDispatch, passing the snapshot taken before the
        // attack goals were added.
        if (packet.queueMode) {
            MarchFormationManager.finishManualMoveDispatch(units, previousCommands);
        }
    }
}
