/*
 * Prepares captured block entity NBT for placing a template and finishes containers that use a
 * loot table. The prepare step works on a copy and strips structure-group markers, spawner runtime
 * state and coordinates. For containers with a LootTable string it also drops Items and
 * LootTableSeed. After placement, the finish step records the position with StructureLootAccess,
 * empties the container and pushes a block update to clients.
 */
package minelio.hundred_years_war.main.template;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import minelio.hundred_years_war.main.template.capture.StructureLootAccess;

public final class TemplateLootTableHelper {
    private TemplateLootTableHelper() {
    }

    /**
     * 复制方块实体 NBT 以便放置。
     * 移除结构组标记、运行时派生数据以及位置坐标，
     * 为带有 LootTable 的容器清除物品栏和战利品种子。
     */
    public static CompoundTag prepareTileDataForPlacement(CompoundTag blockEntity) {
        if (blockEntity == null) {
            return null;
        }

        // Copying leaves the caller's template data unchanged, so the same tag can be placed many
        // times.
        CompoundTag prepared = blockEntity.copy();
        // 移除结构组标记
        prepared.remove("StructureGroup");
        prepared.remove("StructureGroupOriginalPause");
        // 移除刷怪数据的运行时状态
        if (prepared.contains("SpawnEntries")) {
            prepared.remove("ActiveEntities");
            // Active entities are dropped and the count is reset to zero, but only when spawn
            // entries exist.
            prepared.putInt("ActiveCount", 0);
        }
        // 移除位置坐标
        prepared.remove("x");
        prepared.remove("y");
        prepared.remove("z");

        if (hasLootTable(prepared)) {
            prepared.remove("Items");
            prepared.remove("LootTableSeed");
        }
        return prepared;
    }

    /**
     * 放置带有战利品表的容器后，记录访问、清空其内容并同步到客户端。
     */
    public static void finishLootTableContainerPlacement(ServerLevel level, BlockPos pos, BlockEntity blockEntity, CompoundTag tileData) {
        // Both conditions are required: the block entity must be a randomizable container, and the
        // tile data must carry a LootTable string. Anything else is left as placed.
        if (!(blockEntity instanceof RandomizableContainerBlockEntity container) || !hasLootTable(tileData)) {
            return;
        }

        // 记录该位置的战利品访问
        StructureLootAccess.observe(level, pos);

        // 清除现有内容，标记变更并同步到客户端
        container.clearContent();
        container.setChanged();
        // Passing the same state as both old and new states sends nothing new about the block
        // itself; it only prompts clients to resync the emptied container.
        level.sendBlockUpdated(pos, blockEntity.getBlockState(), blockEntity.getBlockState(), Block.UPDATE_ALL);
    }

    private static boolean hasLootTable(CompoundTag tileData) {
        return tileData != null && tileData.contains("LootTable", Tag.TAG_STRING);
    }
}
