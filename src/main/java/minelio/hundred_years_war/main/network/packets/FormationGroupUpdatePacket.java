/*
 * Server-side handling of a client request to put a set of units into a formation group or take
 * them out of one. encode and decode use one fixed order: the unit id list, an optional group id,
 * the formation type, then an optional facing yaw, with each optional value behind a presence
 * flag. handle queues handlePacket for the sending player. handlePacket either starts a march for
 * the chosen units or rebuilds the target group: it filters the units, pulls in existing members
 * of that group, settles one attack strategy, reassigns every unit and can form them up facing the
 * yaw.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationCombatStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * 编队变更数据包（客户端 -> 服务器：分配/取消编队）
 */
public class FormationGroupUpdatePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "formation_group_update");

    private final List<UUID> entityIds;
    private final UUID formationGroupId;
    private final String formationType;
    private final Float initialFacingYaw;

    public FormationGroupUpdatePacket(List<UUID> entityIds, UUID formationGroupId, String formationType) {
        this(entityIds, formationGroupId, formationType, null);
    }

    public FormationGroupUpdatePacket(List<UUID> entityIds, UUID formationGroupId, String formationType, Float initialFacingYaw) {
        // A null list becomes empty, so encode writes a count of 0 and the handler finds no units
        // to update.
        this.entityIds = entityIds != null ? entityIds : new ArrayList<>();
        this.formationGroupId = formationGroupId;
        // The type goes through FormationTypes.sanitize on every construction, including in
        // decode, so the handler always compares the sanitized string.
        this.formationType = FormationTypes.sanitize(formationType);
        this.initialFacingYaw = initialFacingYaw;
    }

    public static void encode(FormationGroupUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityIds.size());
        for (UUID id : packet.entityIds) {
            buf.writeUUID(id);
        }
        // A null group id is sent as false with no UUID; on the server it means the units are
        // removed from their group and no new one is assigned.
        buf.writeBoolean(packet.formationGroupId != null);
        if (packet.formationGroupId != null) {
            buf.writeUUID(packet.formationGroupId);
        }
        buf.writeUtf(packet.formationType);
        buf.writeBoolean(packet.initialFacingYaw != null);
        if (packet.initialFacingYaw != null) {
            buf.writeFloat(packet.initialFacingYaw);
        }
    }

    public static FormationGroupUpdatePacket decode(FriendlyByteBuf buf) {
        // A count of zero or below reads no ids and gives an empty list.
        int size = buf.readInt();
        List<UUID> entityIds = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            entityIds.add(buf.readUUID());
        }

        UUID formationGroupId = null;
        if (buf.readBoolean()) {
            formationGroupId = buf.readUUID();
        }

        String formationType = buf.readUtf();
        Float initialFacingYaw = null;
        if (buf.readBoolean()) {
            initialFacingYaw = buf.readFloat();
        }

        return new FormationGroupUpdatePacket(entityIds, formationGroupId, formationType, initialFacingYaw);
    }

    private static void handlePacket(ServerPlayer player, FormationGroupUpdatePacket packet) {
        // A march request with a group id skips all the grouping below. Only puppets and units the
        // player does not control are dropped, ids are looked up with 200 as the search radius,
        // and the type and yaw go unused.
        if ("march".equals(packet.formationType) && packet.formationGroupId != null) {
            List<BaseCombatEntity> selected = new ArrayList<>();
            for (UUID id : packet.entityIds) {
                Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, id, 200);
                if (entity instanceof BaseCombatEntity unit
                    && !(unit instanceof IPuppet)
                    && ServerRelationHelper.hasControlOver(player, unit)) {
                    selected.add(unit);
                }
            }
            MarchFormationManager.start(player, selected);
            return;
        }

        List<BaseCombatEntity> updatedEntities = new ArrayList<>();
        for (UUID uuid : packet.entityIds) {
            Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
            // Puppets are rejected only when a group is being assigned, so a clear request (null
            // group id) can still ungroup them. The contains check means a unit listed twice is
            // handled once.
            if (entity instanceof BaseCombatEntity unit
                    && unit.isAlive()
                    && unit.level() == player.level()
                    && !(packet.formationGroupId != null && unit instanceof IPuppet)
                    && ServerRelationHelper.hasControlOver(player, unit)
                    && !updatedEntities.contains(unit)) {
                updatedEntities.add(unit);
            }
        }

        AttackStrategy existingStrategy = null;
        // For an active type, units already in the target group that share an owner with a
        // selected unit join the update, so the whole group is rebuilt together. For example, 3
        // newly selected units joining a group of 5 give 8 entries.
        if (packet.formationGroupId != null && FormationTypes.isActive(packet.formationType)) {
            Set<UUID> owners = new HashSet<>();
            for (BaseCombatEntity unit : updatedEntities) {
                owners.add(unit.getOwnerUUID());
            }

            List<AttackStrategy> existing = new ArrayList<>();
            // This scans every entity in the player's server level, not only those within the
            // lookup radius.
            for (Entity entity : player.serverLevel().getAllEntities()) {
                if (entity instanceof BaseCombatEntity unit
                        && unit.isAlive()
                        && !(unit instanceof IPuppet)
                        && packet.formationGroupId.equals(unit.getFormationGroupId())
                        && owners.contains(unit.getOwnerUUID())
                        && ServerRelationHelper.hasControlOver(player, unit)) {
                    existing.add(unit.getAttackStrategy());
                    if (!updatedEntities.contains(unit)) {
                        updatedEntities.add(unit);
                    }
                }
            }
            if (!existing.isEmpty()) {
                // existingStrategy stays null for a group with no current members, and
                // normalizeAtGrouping still runs with that null.
                existingStrategy = FormationCombatStrategy.majorityStrategy(existing, null);
            }
            FormationCombatStrategy.normalizeAtGrouping(updatedEntities, existingStrategy);
        }

        for (BaseCombatEntity combatEntity : updatedEntities) {
            // Each unit leaves any march, combined formation and old group before the new group is
            // assigned, so with a null group id the loop leaves the unit ungrouped.
            MarchFormationManager.dissolveSelected(player, List.of(combatEntity));
            combatEntity.clearCombinedFormation();
            combatEntity.clearFormationGroup();

            if (packet.formationGroupId != null) {
                combatEntity.assignFormationGroup(packet.formationGroupId, packet.formationType);
            }
        }

        FormationCombatStrategy.rememberFormationForPlayer(player, updatedEntities);

        // Forming up needs all four conditions, so a yaw sent with a clear request or an inactive
        // type is ignored.
        if (packet.initialFacingYaw != null && packet.formationGroupId != null && FormationTypes.isActive(packet.formationType) && !updatedEntities.isEmpty()) {
            FormationManager.formAtSelectionDensityCenter(updatedEntities, packet.formationType, packet.initialFacingYaw);
        }
    }

    public static void handle(FormationGroupUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // Work is queued through the context rather than run inline, and a request with no sending
        // player is dropped; the packet is marked handled right away either way.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
