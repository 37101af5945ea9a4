/*
 * Adds units to, or removes one unit from, the team list stored in a command staff's NBT, at the
 * client's request. The packet carries the staff's UUID, the unit's UUID and an add/remove flag.
 * handle defers the work through the packet context, finds the matching staff in either hand and
 * the unit in the sender's level, and stops quietly if either is missing. Adding widens the target
 * to the unit's nearby formation mates and keeps only units the player controls; removing drops
 * just the one UUID. Team members are kept as UUID strings under the TeamEntityUUIDs list tag.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class CommandStaffAddEntityPacket {
    /**
     * Half-width of the cube searched for formation mates, so the box spans 400 blocks on each
     * axis around the clicked unit.
     */
    private static final int FORMATION_SELECTION_RADIUS = 200;

    private final UUID staffUUID;
    private final UUID entityUUID;
    private final boolean isAdding; // true for add, false for remove

    public CommandStaffAddEntityPacket(UUID staffUUID, UUID entityUUID, boolean isAdding) {
        this.staffUUID = staffUUID;
        this.entityUUID = entityUUID;
        this.isAdding = isAdding;
    }

    // Encoder and Decoder
    public static void encode(CommandStaffAddEntityPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.staffUUID);
        buf.writeUUID(packet.entityUUID);
        buf.writeBoolean(packet.isAdding);
    }

    public static CommandStaffAddEntityPacket decode(FriendlyByteBuf buf) {
        UUID staffUUID = buf.readUUID();
        UUID entityUUID = buf.readUUID();
        boolean isAdding = buf.readBoolean();
        return new CommandStaffAddEntityPacket(staffUUID, entityUUID, isAdding);
    }

    public static void handle(CommandStaffAddEntityPacket packet, Supplier<PacketContext> ctx) {
        // The staff is looked up inside the deferred task, so it must be in a hand when the work
        // runs.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            
            ServerLevel level = player.serverLevel();

            UUID staffUUID = packet.staffUUID;
            UUID entityUUID = packet.entityUUID;
            boolean isAdding = packet.isAdding;

            // Find the command staff item in player's hand
            ItemStack staffItem = findCommandStaffItem(player, staffUUID);
            if (staffItem.isEmpty()) {
                return;
            }

            // Get the entity
            Entity entity = level.getEntity(entityUUID);
            // An unloaded UUID and a non-combat entity both end the request with no message.
            if (entity == null || !(entity instanceof BaseCombatEntity)) {
                return;
            }

            if (isAdding) {
                BaseCombatEntity baseCombatEntity = (BaseCombatEntity) entity;
                if (!ServerRelationHelper.hasControlOver(player, baseCombatEntity)) {
                    return;
                }
                Set<UUID> targets = collectFormationTargets(level, baseCombatEntity);
                // Each collected UUID is resolved again and kept only if it is a loaded
                // BaseCombatEntity under the player's control, so formation mates owned by others
                // are never added even though the clicked unit passed.
                targets.removeIf(id -> !(level.getEntity(id) instanceof BaseCombatEntity member
                        && ServerRelationHelper.hasControlOver(player, member)));
                boolean addedAny = addEntitiesToTeam(staffItem, targets);
                // The message appears only when at least one new UUID was stored; re-adding units
                // already on the team is silent.
                if (addedAny) {
                    player.displayClientMessage(Component.translatable("message.hundred_years_war.command_staff.entity_added"), true);
                }
            } else {
                // Removal affects only the given UUID, not its formation mates, and the message is
                // shown whether or not the UUID was on the list.
                removeEntityFromTeam(staffItem, entityUUID);
                player.displayClientMessage(Component.translatable("message.hundred_years_war.command_staff.entity_removed"), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * Find the command staff item in player's hand
     */
    private static ItemStack findCommandStaffItem(ServerPlayer player, UUID staffUUID) {
        // Check main hand first
        ItemStack mainHandItem = player.getMainHandItem();
        // A staff must match by item UUID, not just by type; when both hands hold the same UUID,
        // the main hand is returned.
        if (!mainHandItem.isEmpty() && mainHandItem.getItem() instanceof CommandStaffItem) {
            UUID itemUUID = CommandStaffItem.getItemUUID(mainHandItem);
            if (itemUUID.equals(staffUUID)) {
                return mainHandItem;
            }
        }
        
        // Check offhand if main hand doesn't match
        ItemStack offHandItem = player.getOffhandItem();
        if (!offHandItem.isEmpty() && offHandItem.getItem() instanceof CommandStaffItem) {
            UUID itemUUID = CommandStaffItem.getItemUUID(offHandItem);
            if (itemUUID.equals(staffUUID)) {
                return offHandItem;
            }
        }
        
        // ItemStack.EMPTY signals no match, and handle tests isEmpty rather than null.
        return ItemStack.EMPTY;
    }
    
    /**
     * Collect the entity and, if it belongs to a formation, the nearby members of that formation
     */
    private static Set<UUID> collectFormationTargets(ServerLevel level, BaseCombatEntity baseCombatEntity) {
        Set<UUID> targets = new LinkedHashSet<>();
        targets.add(baseCombatEntity.getUUID());

        UUID combinedFormationId = baseCombatEntity.getCombinedFormationId();
        UUID formationGroupId = baseCombatEntity.getFormationGroupId();
        // A unit in neither a combined formation nor a formation group is the only target.
        if (combinedFormationId == null && formationGroupId == null) {
            return targets;
        }

        Vec3 centerPos = baseCombatEntity.position();
        int radius = FORMATION_SELECTION_RADIUS;
        AABB selectionBox = new AABB(centerPos.x - radius, centerPos.y - radius, centerPos.z - radius,
                centerPos.x + radius, centerPos.y + radius, centerPos.z + radius);

        // When both ids are set, the combined formation id decides membership and the group id is
        // ignored. The clicked unit matches itself here, but the LinkedHashSet keeps it once and
        // first.
        for (BaseCombatEntity formationEntity : level.getEntitiesOfClass(BaseCombatEntity.class, selectionBox,
                entity -> combinedFormationId != null
                        ? combinedFormationId.equals(entity.getCombinedFormationId())
                        : formationGroupId.equals(entity.getFormationGroupId()))) {
            targets.add(formationEntity.getUUID());
        }

        return targets;
    }

    private static boolean addEntitiesToTeam(ItemStack staffItem, Set<UUID> entityUUIDs) {
        CompoundTag nbt = ItemStackNbtCompat.getOrCreateTag(staffItem);
        ListTag teamList;

        // Get existing team list or create new one
        if (nbt.contains("TeamEntityUUIDs", Tag.TAG_LIST)) {
            teamList = nbt.getList("TeamEntityUUIDs", Tag.TAG_STRING);
        } else {
            teamList = new ListTag();
        }

        // Convert to set for efficient checking
        Set<String> existing = new HashSet<>();
        // existing starts with every stored string, so UUIDs already on the staff or repeated in
        // entityUUIDs are never appended twice.
        for (int i = 0; i < teamList.size(); i++) {
            existing.add(teamList.getString(i));
        }

        boolean addedAny = false;
        for (UUID entityUUID : entityUUIDs) {
            String entityUUIDString = entityUUID.toString();
            if (existing.add(entityUUIDString)) {
                teamList.add(StringTag.valueOf(entityUUIDString));
                addedAny = true;
            }
        }

        // The list is written back only on a change; otherwise a newly created ListTag is never
        // stored and the staff's NBT stays unchanged.
        if (addedAny) {
            nbt.put("TeamEntityUUIDs", teamList);
        }
        return addedAny;
    }
    
    /**
     * Remove entity from team list in command staff item
     */
    private static void removeEntityFromTeam(ItemStack staffItem, UUID entityUUID) {
        CompoundTag nbt = ItemStackNbtCompat.getTag(staffItem);
        // A staff with no tag has no team, so there is nothing to remove.
        if (nbt == null) return;

        if (nbt.contains("TeamEntityUUIDs", Tag.TAG_LIST)) {
            ListTag teamList = nbt.getList("TeamEntityUUIDs", Tag.TAG_STRING);

            // Convert to string for comparison
            String entityUUIDString = entityUUID.toString();

            // Create new list without the entity to remove
            ListTag newTeamList = new ListTag();
            // Every copy of a matching string is skipped, so the rebuilt list has none left even
            // if it held duplicates, and the other entries keep their order.
            for (int i = 0; i < teamList.size(); i++) {
                String uuidString = teamList.getString(i);
                if (!uuidString.equals(entityUUIDString)) {
                    newTeamList.add(StringTag.valueOf(uuidString));
                }
            }

            // Put the updated list back
            nbt.put("TeamEntityUUIDs", newTeamList);
        }
    }
}
