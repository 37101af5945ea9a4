/*
 * Changes the spacing of the formations the sending player currently has selected. The multiplier
 * travels as a single VarInt and passes through DraggedFormationLayout.sanitizeSpacingMultiplier
 * on every construction, so the value decoded on the server is sanitized again. handlePacket
 * refreshes the selection and groups its units by formation group id. For each group it clears
 * pathing tasks and patrol points, then FormationManager.adjustFormationSpacing lays the units out
 * again.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.DraggedFormationLayout;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class FormationSpacingUpdatePacket {
    private final int spacingMultiplier;

    public FormationSpacingUpdatePacket(int spacingMultiplier) {
        this.spacingMultiplier = DraggedFormationLayout.sanitizeSpacingMultiplier(spacingMultiplier);
    }

    public static void encode(FormationSpacingUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.spacingMultiplier);
    }

    public static FormationSpacingUpdatePacket decode(FriendlyByteBuf buf) {
        return new FormationSpacingUpdatePacket(buf.readVarInt());
    }

    private static void handlePacket(ServerPlayer player, FormationSpacingUpdatePacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        selection.refreshEntities();

        // LinkedHashMap keeps the groups in the order in which their first selected member appears
        // in the selection.
        Map<UUID, List<BaseCombatEntity>> selectedFormations = new LinkedHashMap<>();

        for (BaseCombatEntity entity : selection.getEntities()) {
            // Dead, uncontrolled and marching units are left out, as are units with no group or
            // with a type that FormationTypes.isActive rejects.
            if (entity == null
                    || !entity.isAlive()
                    || !ServerRelationHelper.hasControlOver(player, entity)
                    || "march".equals(entity.getFormationType())) {
                continue;
            }

            UUID formationGroupId = entity.getFormationGroupId();
            if (formationGroupId == null || !FormationTypes.isActive(entity.getFormationType())) {
                continue;
            }

            selectedFormations.computeIfAbsent(formationGroupId, ignored -> new ArrayList<>()).add(entity);
        }

        // Only the selected members of a group are passed on: if 4 of a group's 10 units are
        // selected, adjustFormationSpacing receives those 4.
        for (List<BaseCombatEntity> formationEntities : selectedFormations.values()) {
            // Tasks and patrol points are cleared group by group, each just before that group's
            // spacing change, not once for the whole selection.
            PathingTaskManagerRegistry.getInstance().clearTasksForEntities(formationEntities);
            for (BaseCombatEntity entity : formationEntities) {
                entity.clearPatrolPoints();
            }
            FormationManager.adjustFormationSpacing(formationEntities, packet.spacingMultiplier);
        }
    }

    public static void handle(FormationSpacingUpdatePacket packet, Supplier<PacketContext> contextSupplier) {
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
