/*
 * Orders the sending player's selected combat units to follow an entity identified by UUID,
 * optionally in queue mode. The server looks the target up in the player's level, copies the
 * current selection and drops entries that are null, dead, in another level or not controlled by
 * the player. MarchFormationManager.followTarget then returns the list used for every later step:
 * temporary army control is started for it and each unit in it gets its own follow order.
 * Formation debug snapshots are logged before and after the orders.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyPathPerf;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * 跟随目标网络包
 */
public class FollowTargetPacket {
    /**
     * Looked up with ServerLevel.getEntity, so the target must be present in the sender's level or
     * the packet does nothing.
     */
    private final UUID targetUUID;
    /**
     * Passed unchanged to both follow calls and included in the debug log labels.
     */
    private final boolean queueMode;

    public FollowTargetPacket(UUID targetUUID, boolean queueMode) {
        this.targetUUID = targetUUID;
        this.queueMode = queueMode;
    }

    /**
     * The UUID goes out as two longs, then the flag; decode reads them back in the same order.
     */
    public static void encode(FollowTargetPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.targetUUID);
        buf.writeBoolean(packet.queueMode);
    }

    public static FollowTargetPacket decode(FriendlyByteBuf buf) {
        UUID targetUUID = buf.readUUID();
        boolean queueMode = buf.readBoolean();
        return new FollowTargetPacket(targetUUID, queueMode);
    }

    public static void handle(FollowTargetPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();

        context.enqueueWork(() -> {
            
            ServerPlayer player = context.getSender();
            if (player != null) {
                
                // The level is read through the EntityAccessor mixin interface and cast to
                // ServerLevel, which provides entity lookup by UUID.
                ServerLevel world = (ServerLevel) ((EntityAccessor) player).getLevel();
                Entity targetEntity = world.getEntity(packet.targetUUID);
                if (targetEntity != null) {
                    SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
                    if (selection != null) {
                        // Filtering works on a copy, so removeIf does not alter the selection's
                        // own list.
                        List<BaseCombatEntity> selectedEntities = new ArrayList<>(selection.getEntities());
                        selectedEntities.removeIf(e -> e == null
                            || !e.isAlive()
                            || e.level() != player.level()
                            || !ServerRelationHelper.hasControlOver(player, e));
                        NavyPathPerf.beginBatch(selectedEntities, "follow", false);
                        // selectedEntities is reassigned here; temporary control and the per-unit
                        // orders below use the list followTarget returns, not the filtered one.
                        selectedEntities = MarchFormationManager.followTarget(player, selectedEntities, targetEntity, packet.queueMode);
                        FormationManager.logCombinedFormationDebugSnapshot(
                            "server_follow_before target=" + packet.targetUUID + " queue=" + packet.queueMode,
                            selectedEntities
                        );
                        // Temporary control is started for the whole list before any unit receives
                        // its follow order.
                        minelio.hundred_years_war.main.army.ArmyManager.get(player.server).beginTemporaryControl(player, selectedEntities);
                        for (BaseCombatEntity entity : selectedEntities) {
                            MarchFormationManager.issueOrdinaryFollow(entity, targetEntity, packet.queueMode);
                        }
                        FormationManager.logCombinedFormationDebugSnapshot(
                            "server_follow_after target=" + packet.targetUUID + " queue=" + packet.queueMode,
                            selectedEntities
                        );
                        
                    }
                }
            }
            
        });
        
        // Marked handled right away, before the queued work has run.
        context.setPacketHandled(true);
    }
}
