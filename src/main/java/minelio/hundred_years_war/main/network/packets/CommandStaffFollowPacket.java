/*
 * Orders the units recorded on a command staff to follow the player who sent the packet. The
 * packet carries only the staff's UUID. On the server, the handler collects the listed combat
 * units that are alive and under the player's control. MarchFormationManager then admits a follow
 * selection from them. Only if that selection is non-empty does the handler clear the staff's
 * stored commands, start a navy batch and give each unit that followTarget returns an ordinary
 * follow toward the player.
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
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyPathPerf;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class CommandStaffFollowPacket {
    /**
     * Matched against the UUID stored on a staff held in either hand.
     */
    private final UUID staffUUID;
    
    public CommandStaffFollowPacket(UUID staffUUID) {
        this.staffUUID = staffUUID;
    }
    
    /**
     * The whole payload is this one UUID, so encode and decode each handle a single value.
     */
    public static void encode(CommandStaffFollowPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.staffUUID);
    }
    
    public static CommandStaffFollowPacket decode(FriendlyByteBuf buf) {
        UUID staffUUID = buf.readUUID();
        return new CommandStaffFollowPacket(staffUUID);
    }
    
    /**
     * Work is queued for the server thread; the packet is marked handled right after queuing, not
     * after the work finishes.
     */
    public static void handle(CommandStaffFollowPacket packet, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            
            ServerLevel level = player.serverLevel();

            UUID staffUUID = packet.staffUUID;

            // Only the two hands are searched; without a matching staff the packet has no effect.
            ItemStack staffItem = findCommandStaffItem(player, staffUUID);
            if (staffItem.isEmpty()) {
                return;
            }
            
            // The edited tag is saved only inside the branch below, after a non-empty selection,
            // so a staff without a team list keeps its stored commands.
            CompoundTag nbt = ItemStackNbtCompat.getOrCreateTag(staffItem);
            
            // 命令单位跟随指令
            if (nbt.contains("TeamEntityUUIDs", Tag.TAG_LIST)) {
                ListTag uuidList = nbt.getList("TeamEntityUUIDs", Tag.TAG_STRING);
                List<BaseCombatEntity> selectedEntities = new ArrayList<>();

                for (int i = 0; i < uuidList.size(); i++) {
                    String uuidString = uuidList.getString(i);
                    try {
                        UUID entityUUID = UUID.fromString(uuidString);
                        Entity entity = level.getEntity(entityUUID);

                        if (entity instanceof BaseCombatEntity) {
                            BaseCombatEntity combatEntity = (BaseCombatEntity) entity;
                            // A unit is kept only if it is alive and ServerRelationHelper reports
                            // that the sender has control over it.
                            if (combatEntity.isAlive() && ServerRelationHelper.hasControlOver(player, combatEntity)) {
                                selectedEntities.add(combatEntity);
                            }
                        }
                    } catch (IllegalArgumentException e) {
                    }
                }

                // The player is passed both as the commander and as the follow target. The copy
                // keeps the list mutable.
                selectedEntities = new ArrayList<>(MarchFormationManager.admittedFollowSelection(
                        player, selectedEntities, player));
                // Returning before the NBT edits means a follow that admits nobody leaves the
                // staff's earlier move or attack command in place.
                if (selectedEntities.isEmpty()) {
                    return;
                }

                // Following stores no key of its own, so all three command keys are removed and
                // the staff keeps no standing order.
                nbt.remove("TargetBlockPos");
                nbt.remove("AttackMoveBlockPos");
                nbt.remove("AttackTargetEntity");
                ItemStackNbtCompat.setTag(staffItem, nbt);

                NavyPathPerf.beginBatch(selectedEntities, "staff_follow", false);
                // Follow orders go only to the entities that followTarget returns, which need not
                // be every admitted unit.
                for (BaseCombatEntity combatEntity : MarchFormationManager.followTarget(player, selectedEntities, player, false)) {
                    MarchFormationManager.issueOrdinaryFollow(combatEntity, player, false);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * Main hand first, then the off hand; the first stack whose item UUID equals the packet's UUID
     * wins.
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
     * Collects valid UUIDs from the staff's team list and drops unparseable entries. The result is
     * empty when the tag or the list is missing.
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
