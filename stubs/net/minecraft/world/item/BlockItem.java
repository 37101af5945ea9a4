// Stand-in for net.minecraft.world.item.BlockItem: the item form of a block.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        Block.BY_BLOCK_ITEM.put(block, this);
    }

    public Block getBlock() { return block; }

    /** Places the block against the clicked face (or into a replaceable clicked block), applies the stack's block entity data, then consumes one item. */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        // Unlike Minecraft's BlockItem, this stub applies no block-state component from the stack
        // and plays no place sound, game event or placement trigger.
        net.minecraft.world.item.context.BlockPlaceContext place = new net.minecraft.world.item.context.BlockPlaceContext(context);
        if (!place.canPlace()) return net.minecraft.world.InteractionResult.FAIL;
        var level = place.getLevel();
        var pos = place.getClickedPos();
        var state = block.getStateForPlacement(place);
        if (state == null || !state.canSurvive(level, pos) || !level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE)) return net.minecraft.world.InteractionResult.FAIL;
        ItemStack stack = place.getItemInHand();
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        var blockEntity = level.getBlockEntity(pos);
        if (data != null && blockEntity != null && !level.isClientSide
                && (!blockEntity.onlyOpCanSetNbt() || (place.getPlayer() != null && place.getPlayer().canUseGameMasterBlocks()))) {
            blockEntity.loadCustomOnly(data.copyTag(), level.registryAccess());
            blockEntity.setChanged();
        }
        block.setPlacedBy(level, pos, state, place.getPlayer(), stack);
        stack.consume(1, place.getPlayer());
        return net.minecraft.world.InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public String getDescriptionId() { return block.getDescriptionId(); }

    /** Stores block entity data (with its type id) on the stack, or clears it when the tag is empty. */
    public static void setBlockEntityData(ItemStack stack, BlockEntityType<?> type, CompoundTag tag) {
        tag.remove("id");
        if (tag.isEmpty()) {
            stack.remove(DataComponents.BLOCK_ENTITY_DATA);
        } else {
            var key = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
            if (key != null) tag.putString("id", key.toString());
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        }
    }
}
