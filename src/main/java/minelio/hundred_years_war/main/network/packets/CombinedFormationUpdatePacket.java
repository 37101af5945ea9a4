/*
 * Lets a client ask the server to merge its selected units into one combined formation facing a
 * given yaw, or to dissolve such formations. The packet holds a combine flag and a yaw, written
 * and read in that order. handle defers handlePacket through the packet context. handlePacket
 * refreshes the sender's selection, keeps only living, non-marching units the player controls, and
 * hands them to FormationManager. When the manager reports a change, that unit set is remembered
 * for the player through FormationCombatStrategy.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.FormationCombatStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class CombinedFormationUpdatePacket {
    private final boolean combine;
    private final float facingYaw;

    public CombinedFormationUpdatePacket(boolean combine, float facingYaw) {
        this.combine = combine;
        this.facingYaw = facingYaw;
    }

    // Encoder and Decoder
    public static void encode(CombinedFormationUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.combine);
        buf.writeFloat(packet.facingYaw);
    }

    public static CombinedFormationUpdatePacket decode(FriendlyByteBuf buf) {
        return new CombinedFormationUpdatePacket(buf.readBoolean(), buf.readFloat());
    }

    private static void handlePacket(ServerPlayer player, CombinedFormationUpdatePacket packet) {
        // Only a combine request uses the yaw, so a NaN or infinite yaw stops a combine, but a
        // dissolve request goes through with any yaw value.
        if (packet.combine && !Float.isFinite(packet.facingYaw)) {
            return;
        }

        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        selection.refreshEntities();

        List<BaseCombatEntity> entities = selection.getEntities().stream()
                .filter(LivingEntity::isAlive)
                .filter(entity -> !"march".equals(entity.getFormationType()))
                .filter(entity -> ServerRelationHelper.hasControlOver(player, entity))
                .toList();

        // changed stays false when the manager did nothing, so the player's remembered formation
        // is replaced only after a real merge or dissolve.
        boolean changed;
        if (packet.combine) {
            changed = FormationManager.createCombinedFormation(entities, packet.facingYaw);
        } else {
            changed = FormationManager.dissolveCombinedFormations(entities);
        }
        if (changed) {
            FormationCombatStrategy.rememberFormationForPlayer(player, entities);
        }
    }

    public static void handle(CombinedFormationUpdatePacket packet, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
