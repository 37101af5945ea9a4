/*
 * Block item of the transport workstation. It places the block like any block item, and when the
 * stack carries saved workstation data (a picked or copied workstation), the tooltip tells how
 * many routes that data holds.
 */
package minelio.hundred_years_war.main.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

public class TransportWorkstationItem extends BlockItem {
    public TransportWorkstationItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        CompoundTag data = ItemStackNbtCompat.getBlockEntityTag(stack);
        if (data != null && data.contains("TransportData", Tag.TAG_COMPOUND)) {
            int routes = data.getCompound("TransportData").getList("Routes", Tag.TAG_COMPOUND).size();
            tooltip.add(Component.translatable("item.hundred_years_war.transport_workstation.routes", routes)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
