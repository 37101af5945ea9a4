/*
 * Lets a player order the units recorded on a command staff to attack one living entity. The
 * packet carries the staff's UUID and the target's UUID, and the server handles it on its work
 * queue. The handler finds the matching staff in the player's hands and records the target in the
 * staff's NBT. It then gathers the team entities listed on the staff that can fight this target
 * and lets MarchFormationManager adjust that list. Finally it clears their pending pathing tasks
 * and gives each one a TargetAttackGoal, with all goals sharing one marker batch UUID.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyPathPerf;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

/**
 * Packet for attack commands from the command staff
 */
public class CommandStaffAttackPacket {
    /**
     * Identifies which held command staff issued the order; it is compared against the UUID stored
     * on the item.
     */
    private final UUID staffUUID;
    /**
     * UUID of the entity to attack, resolved against the sender's own server level.
     */
    private final UUID targetEntityUUID;
    
    public CommandStaffAttackPacket(UUID staffUUID, UUID targetEntityUUID) {
        this.staffUUID = staffUUID;
        this.targetEntityUUID = targetEntityUUID;
    }
    
    /**
     * Writes the two UUIDs in a fixed order; decode must read them back in that same order.
     */
    public static void encode(CommandStaffAttackPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.staffUUID);
        buf.writeUUID(packet.targetEntityUUID);
    }
    
    public static CommandStaffAttackPacket decode(FriendlyByteBuf buf) {
        UUID staffUUID = buf.readUUID();
        UUID targetEntityUUID = buf.readUUID();
        return new CommandStaffAttackPacket(staffUUID, targetEntityUUID);
    }
    
    /**
     * The lambda runs later on the server thread, while setPacketHandled is called straight after
     * queuing it, before any of the work has run.
     */
    public static void handle(CommandStaffAttackPacket packet, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sending player there is no level or inventory to act on, so the packet does
            // nothing.
            if (player == null) return;
            
            ServerLevel level = player.serverLevel();
            
            // Find command staff with matching UUID
            UUID staffUUID = packet.staffUUID;
            UUID targetEntityUUID = packet.targetEntityUUID;

            // If neither hand holds a staff with this UUID, nothing is written and no unit is
            // ordered.
            ItemStack staffItem = findCommandStaffItem(player, staffUUID);
            if (staffItem.isEmpty()) {
                return;
            }

            // Retrieve target entity via UUID
            Entity targetEntity = level.getEntity(targetEntityUUID);
            // getEntity gives null for an unknown or unloaded UUID, and instanceof is false for
            // null, so those cases also end here.
            if (!(targetEntity instanceof LivingEntity)) {
                return; // Only living entities can be attack targets
            }
            
            LivingEntity targetLiving = (LivingEntity) targetEntity;
            
            CompoundTag nbt = ItemStackNbtCompat.getOrCreateTag(staffItem);
            
            // Clear previous commands
            nbt.remove("TargetBlockPos");
            // Removing both position keys leaves the attack target as the only command key on the
            // staff; the move packet clears the other keys the same way for its own.
            nbt.remove("AttackMoveBlockPos");
            nbt.putUUID("AttackTargetEntity", targetEntityUUID);
            
            // The tag is saved before the team list is read, so the target is recorded even when
            // the staff has no team list or no unit qualifies.
            ItemStackNbtCompat.setTag(staffItem, nbt);
            
            // Apply to all team entities
            if (nbt.contains("TeamEntityUUIDs", Tag.TAG_LIST)) {
                // Entries that are not strings make getList return an empty list, and then the
                // loop below has nothing to do.
                ListTag uuidList = nbt.getList("TeamEntityUUIDs", Tag.TAG_STRING);
                List<BaseCombatEntity> teamEntities = new ArrayList<>();
                
                // 首先收集所有存在的实体
                for (int i = 0; i < uuidList.size(); i++) {
                    String uuidString = uuidList.getString(i);
                    try {
                        // A malformed string throws IllegalArgumentException here, and the broad
                        // catch below skips that entry.
                        UUID entityUUID = UUID.fromString(uuidString);
                        Entity entity = level.getEntity(entityUUID);

                        if (entity instanceof BaseCombatEntity) {
                            BaseCombatEntity combatEntity = (BaseCombatEntity) entity;
                            // 非战斗实体不会接收攻击指令
                            if (!(combatEntity instanceof NonCombatUnit)
                                    && !CombatTargetingHelper.isCombatTargetingDisabled(combatEntity, targetLiving)) {
                                // Only combat units that are not NonCombatUnit and that may target
                                // this entity reach the formation manager.
                                teamEntities.add(combatEntity);
                            }
                        }
                    } catch (Exception e) {
                        // 实体不存在或UUID无效，跳过
                    }
                }

                // The result is copied into a new ArrayList so removeIf can run whatever list type
                // beforeExternalCommand returns. The same filter is then applied again to that
                // returned list.
                teamEntities = new ArrayList<>(MarchFormationManager.beforeExternalCommand(player, teamEntities));
                teamEntities.removeIf(entity -> entity instanceof NonCombatUnit
                        || CombatTargetingHelper.isCombatTargetingDisabled(entity, targetLiving));

                // Pending pathing tasks are cleared before the new goals are added, so an older
                // path cannot run alongside the attack.
                PathingTaskManagerRegistry.getInstance().clearTasksForEntities(teamEntities);
                NavyPathPerf.beginBatch(teamEntities, "staff_attack", false);
                // One random UUID per command, so every goal created in this loop carries the same
                // batch marker.
                UUID markerBatch = java.util.UUID.randomUUID();
                for (BaseCombatEntity combatEntity : teamEntities) {
                    // Speed factor 1.0, and each unit's own attack reach.
                    TargetAttackGoal attackGoal =
                        new TargetAttackGoal(combatEntity, 1.0, combatEntity.getAttackReach(), targetLiving);
                    attackGoal.setCommandMarkerBatch(markerBatch);
                    // Earlier commanded goals are cleared before the attack goal is added at
                    // priority 1, so the goals do not stack.
                    combatEntity.clearCommandedGoals();
                    combatEntity.addCustomGoal(1, attackGoal);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * Checks the main hand first, then the off hand; if both hold a matching staff, the main-hand
     * stack is returned. Other inventory slots are not searched.
     */
    private static ItemStack findCommandStaffItem(ServerPlayer player, UUID staffUUID) {
        // 先检查主手
        ItemStack mainHandItem = player.getMainHandItem();
        if (!mainHandItem.isEmpty() && mainHandItem.getItem() instanceof CommandStaffItem) {
            UUID itemUUID = CommandStaffItem.getItemUUID(mainHandItem);
            if (itemUUID.equals(staffUUID)) {
                return mainHandItem;
            }
        }
        
        // 如果主手没有，检查副手
        ItemStack offHandItem = player.getOffhandItem();
        if (!offHandItem.isEmpty() && offHandItem.getItem() instanceof CommandStaffItem) {
            UUID itemUUID = CommandStaffItem.getItemUUID(offHandItem);
            if (itemUUID.equals(staffUUID)) {
                return offHandItem;
            }
        }

        return ItemStack.EMPTY;
    }
    
    /**
     * Parses the staff's team list into UUIDs and skips strings that fail to parse. Returns an
     * empty list when the tag or the list is absent.
     */
    private static List<UUID> getTeamEntityUUIDs(ItemStack staffItem) {
        List<UUID> result = new ArrayList<>();
        CompoundTag nbt = ItemStackNbtCompat.getTag(staffItem);

        if (nbt != null && nbt.contains("TeamEntityUUIDs", Tag.TAG_LIST)) {
            ListTag teamList = nbt.getList("TeamEntityUUIDs", Tag.TAG_STRING);

            for (int i = 0; i < teamList.size(); i++) {
                String uuidString = teamList.getString(i);
                try {
                    UUID entityUUID = UUID.fromString(uuidString);
                    result.add(entityUUID);
                } catch (IllegalArgumentException e) {
                }
            }
        }

        return result;
    }
}
