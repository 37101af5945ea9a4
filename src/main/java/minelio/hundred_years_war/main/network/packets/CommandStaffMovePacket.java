/*
 * Sends the units of a command staff to a block position, as a plain move (priority 1) or an
 * attack-move (priority 3). The handler finds the staff anywhere in the player's inventory and
 * gathers the combat units listed on it. MarchFormationManager admits and then routes the
 * selection. The position is stored in the staff's NBT under a key chosen by priority. The routed
 * units get their pathing tasks cleared and are dispatched through FormationManager, by formation
 * group when any unit belongs to one. Goals are snapshotted before dispatch so
 * ManualSurfaceMovement can mark which ones the move created.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyPathPerf;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.ManualSurfaceMovement;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

/**
 * Packet for movement commands from the command staff
 */
public class CommandStaffMovePacket {
    private final UUID staffUUID;
    private final BlockPos targetPos;
    /**
     * Values other than 1 and 3 change no NBT key. They are still sent on as a move: labelled
     * "staff_move", routed through the non-attack overload of moveSelected, and passed to
     * FormationManager unchanged.
     */
    private final int priority; // 1 = move, 3 = attack-move
    /**
     * Takes effect only for priority 1 moves when at least one unit belongs to a formation group;
     * otherwise the group or plain move is used.
     */
    private final boolean directFormationPlacement;
    private final String formationType; // formation type identifier

    public CommandStaffMovePacket(UUID staffUUID, BlockPos targetPos, int priority, boolean directFormationPlacement, String formationType) {
        this.staffUUID = staffUUID;
        this.targetPos = targetPos;
        this.priority = priority;
        this.directFormationPlacement = directFormationPlacement;
        this.formationType = formationType;
    }

    // 不带阵型类型的构造函数，默认使用 "loose"
    public CommandStaffMovePacket(UUID staffUUID, BlockPos targetPos, int priority, boolean directFormationPlacement) {
        // Packets built without a formation type carry "loose".
        this(staffUUID, targetPos, priority, directFormationPlacement, "loose");
    }
    
    /**
     * Field order here must match decode: UUID, position, priority, flag, then the formation type
     * string.
     */
    public static void encode(CommandStaffMovePacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.staffUUID);
        buf.writeBlockPos(packet.targetPos);
        buf.writeInt(packet.priority);
        buf.writeBoolean(packet.directFormationPlacement);
        buf.writeUtf(packet.formationType);
    }

    public static CommandStaffMovePacket decode(FriendlyByteBuf buf) {
        UUID staffUUID = buf.readUUID();
        BlockPos targetPos = buf.readBlockPos();
        int priority = buf.readInt();
        boolean directFormationPlacement = buf.readBoolean();
        String formationType = buf.readUtf();
        return new CommandStaffMovePacket(staffUUID, targetPos, priority, directFormationPlacement, formationType);
    }
    /**
     * The context is fetched once and reused both inside the queued work and for setPacketHandled.
     */
    public static void handle(CommandStaffMovePacket packet, Supplier<PacketContext> ctx) {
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
     * Takes the player directly, so the move logic can run without a packet context.
     */
    public static void handlePacket(ServerPlayer player, CommandStaffMovePacket packet) {
        ServerLevel level = player.serverLevel();
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();

        // Find command staff with matching UUID
        UUID staffUUID = packet.staffUUID;
        BlockPos targetPos = packet.targetPos;
        int priority = packet.priority;

        ItemStack staffItem = findCommandStaffItem(player, staffUUID);
        if (staffItem.isEmpty()) {
            return;
        }

        CompoundTag nbt = ItemStackNbtCompat.getOrCreateTag(staffItem);

        // Get team entity UUIDs
        if (nbt.contains("TeamEntityUUIDs", Tag.TAG_LIST)) {
            ListTag uuidList = nbt.getList("TeamEntityUUIDs", Tag.TAG_STRING);
            List<BaseCombatEntity> teamEntities = new ArrayList<>();

            // 首先收集所有存在的实体
            for (int i = 0; i < uuidList.size(); i++) {
                String uuidString = uuidList.getString(i);
                try {
                    UUID entityUUID = UUID.fromString(uuidString);
                    Entity entity = level.getEntity(entityUUID);

                    if (entity instanceof BaseCombatEntity) {
                        BaseCombatEntity combatEntity = (BaseCombatEntity) entity;
                        // No liveness or control filter is applied here; admittedMoveSelection
                        // below decides which units stay.
                        teamEntities.add(combatEntity);
                    }
                } catch (Exception e) {
                    // 实体不存在或UUID无效，跳过
                }
            }

            // The selection is copied into a mutable list; if it comes back empty, the method
            // returns before the staff's NBT is touched.
            teamEntities = new ArrayList<>(MarchFormationManager.admittedMoveSelection(
                    player, teamEntities, packet.targetPos));
            if (teamEntities.isEmpty()) {
                return;
            }

            // Update NBT based on priority level
            if (priority == 1) {
                // Normal move - clear other commands and set target block position
                nbt.remove("AttackTargetEntity");
                nbt.remove("AttackMoveBlockPos");

                CompoundTag posTag = new CompoundTag();
                posTag.putInt("X", targetPos.getX());
                posTag.putInt("Y", targetPos.getY());
                posTag.putInt("Z", targetPos.getZ());
                nbt.put("TargetBlockPos", posTag);
            } else if (priority == 3) {
                // Attack-move - clear other commands and set target attack position
                nbt.remove("TargetBlockPos");
                nbt.remove("AttackTargetEntity");

                CompoundTag posTag = new CompoundTag();
                posTag.putInt("X", targetPos.getX());
                posTag.putInt("Y", targetPos.getY());
                posTag.putInt("Z", targetPos.getZ());
                nbt.put("AttackMoveBlockPos", posTag);
            }

            // Save updated NBT
            ItemStackNbtCompat.setTag(staffItem, nbt);

            // 开始命令批次
            String command = packet.priority == 3 ? "staff_attack_move" : "staff_move";
            NavyPathPerf.beginBatch(teamEntities, command, false);

            // Priority 3 uses the moveSelected overload with an extra true argument. The list is
            // replaced by what moveSelected returns, and only those units receive the steps below.
            teamEntities = packet.priority == 3
                ? MarchFormationManager.moveSelected(player, teamEntities, packet.targetPos, false, true)
                : MarchFormationManager.moveSelected(player, teamEntities, packet.targetPos, false);
            if (!teamEntities.isEmpty()) {
                // 先清除这些实体的所有现有寻路任务
                registry.clearTasksForEntities(teamEntities);
                // Taken before FormationManager adds goals, so markNewCommands can tell the goals
                // this move created from the ones already present.
                Set<Goal> previousCommands = ManualSurfaceMovement.existingCommands(teamEntities);

                // 检查是否存在阵型组
                boolean hasFormationGroup = teamEntities.stream()
                    .anyMatch(entity -> entity.hasCombinedFormation()
                        || entity.getFormationGroupId() != null
                            && FormationTypes.isActive(entity.getFormationType()));

                if (hasFormationGroup) {
                    // 有阵型组时使用分组移动逻辑
                    if (packet.directFormationPlacement && packet.priority == 1) {
                        // 直接阵型放置
                        FormationManager.formByFormationGroupsAtTarget(teamEntities, packet.targetPos, player.getYRot());
                    } else {
                        // 普通移动命令 - 按阵型组分别移动
                        FormationManager.moveByFormationGroups(teamEntities, packet.targetPos, packet.priority, false);
                    }
                } else {
                    // 单个移动指令
                    FormationManager.move(teamEntities, packet.targetPos, packet.priority, false);
                }

                ManualSurfaceMovement.markNewCommands(teamEntities, previousCommands);
            }
        }
    }

    /**
     * Find command staff item in player's inventory
     */
    private static ItemStack findCommandStaffItem(ServerPlayer player, UUID staffUUID) {
        // Check main hand first
        ItemStack mainHandItem = player.getMainHandItem();
        // The main hand is checked first, then every inventory slot in index order, where the
        // first match wins. A stack matches only if its tag holds an ItemUUID equal to the
        // packet's UUID, so a staff without one is never found.
        if (!mainHandItem.isEmpty() && mainHandItem.getItem() instanceof CommandStaffItem) {
            CompoundTag tag = ItemStackNbtCompat.getTag(mainHandItem);
            if (tag != null && tag.hasUUID("ItemUUID") && tag.getUUID("ItemUUID").equals(staffUUID)) {
                return mainHandItem;
            }
        }

        // Check entire inventory
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof CommandStaffItem) {
                CompoundTag tag = ItemStackNbtCompat.getTag(stack);
                if (tag != null && tag.hasUUID("ItemUUID") && tag.getUUID("ItemUUID").equals(staffUUID)) {
                    return stack;
                }
            }
        }
        return ItemStack.EMPTY;
    }

}
