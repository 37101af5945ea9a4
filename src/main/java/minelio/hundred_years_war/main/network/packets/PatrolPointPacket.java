/*
 * Adds a patrol point for the sender's selected units from a freecam click. Without queue mode the
 * units drop their orders and old route first, so the point starts a new route; with it the point
 * is appended to the route they already walk. The unit's patrol goal walks the route. Galleys are
 * left out: their patrols are anchors sent through NavyCommandPacket.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.BlockTargetingHelper;

public class PatrolPointPacket {
    private final BlockHitResult hitResult;
    private final boolean queueMode;

    public PatrolPointPacket(BlockHitResult hitResult, boolean queueMode) {
        this.hitResult = hitResult;
        this.queueMode = queueMode;
    }

    /**
     * Wire order is hit result, then queue flag; decode reads them back in the same order.
     */
    public static void encode(PatrolPointPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockHitResult(packet.hitResult);
        buf.writeBoolean(packet.queueMode);
    }

    public static PatrolPointPacket decode(FriendlyByteBuf buf) {
        return new PatrolPointPacket(buf.readBlockHitResult(), buf.readBoolean());
    }

    public static void handle(PatrolPointPacket packet, Supplier<PacketContext> ctx) {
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
     * Public, so the patrol logic can run for an already known player without going through
     * handle.
     */
    public static void handlePacket(ServerPlayer player, PatrolPointPacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        if (selection == null || packet.hitResult == null) {
            return;
        }
        // The selection is refreshed before its entities are read, as MoveCommandPacket.dispatch
        // also does.
        selection.refreshEntities();
        // The point is resolved from the hit with the same helper as move orders; a null result
        // means no usable block, and no unit's route changes.
        BlockPos point = BlockTargetingHelper.resolveCommandTargetPos(player.level(), packet.hitResult);
        if (point == null) {
            return;
        }
        // Copied into a new ArrayList so removeIf below can change it without touching the list
        // admittedMoveSelection returned.
        List<BaseCombatEntity> units = new ArrayList<>(MarchFormationManager.admittedMoveSelection(
                player, selection.getEntities(), point));
        // Galleys are dropped after admission; a selection made only of galleys ends up empty and
        // stops at the next check.
        units.removeIf(unit -> unit instanceof AbstractGalleyEntity);
        if (units.isEmpty()) {
            return;
        }
        // Temporary control is begun for the remaining units in both modes, before any of their
        // orders or routes are changed.
        ArmyManager.get(player.server).beginTemporaryControl(player, units);
        if (!packet.queueMode) {
            // Only a fresh route (no queue mode) releases the units from marching columns and
            // clears their pathing tasks; a queued point leaves the current work running.
            MarchFormationManager.beforeExternalCommandExact(player, units);
            PathingTaskManagerRegistry.getInstance().clearTasksForEntities(units);
        }
        for (BaseCombatEntity unit : units) {
            // Without queue mode each unit loses its commanded goals and old points first, so a
            // route A, B plus a click at C becomes just C; with queue mode it becomes A, B, C.
            if (!packet.queueMode) {
                unit.clearCommandedGoals();
                unit.clearPatrolPoints();
            }
            // immutable() keeps a mutable position from changing the stored point later; every
            // unit gets the same immutable point.
            unit.getPatrolPoints().add(point.immutable());
        }
    }
}
