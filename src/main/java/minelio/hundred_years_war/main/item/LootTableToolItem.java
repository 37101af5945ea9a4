/*
 * A single-stack tool item whose only behavior shown is its tooltip: a bracketed key hint followed
 * by an inspect line, and then a supported line. Each line goes through a client tooltip helper
 * that is looked up by reflection, so this class holds no compile-time reference to that helper.
 */
package minelio.hundred_years_war.main.item;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class LootTableToolItem extends Item {

    public LootTableToolItem() {
        super(new Item.Properties().stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Only the key name is yellow; the brackets and the inspect text stay dark gray.
        Component useLine = Component.literal("[")
            .withStyle(ChatFormatting.DARK_GRAY)
            .append(Component.translatable("item.hundred_years_war.loot_table_tool.tooltip.key_v").withStyle(ChatFormatting.YELLOW))
            .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.translatable("item.hundred_years_war.loot_table_tool.tooltip.inspect").withStyle(ChatFormatting.DARK_GRAY));
        Component supportedLine = Component.translatable("item.hundred_years_war.loot_table_tool.tooltip.supported").withStyle(ChatFormatting.AQUA);
        addWrappedTooltip(tooltip, useLine);
        addWrappedTooltip(tooltip, supportedLine);
    }

    // Uses the client-side tooltip helper via reflection when present, otherwise adds the line as is
    private static void addWrappedTooltip(List<Component> tooltip, Component component) {
        try {
            Class<?> helperClass = Class.forName("minelio.hundred_years_war.client.utils.TooltipHelper");
            Method method = helperClass.getMethod("addToTooltip", List.class, Component.class);
            // addToTooltip is called as a static method, so the receiver passed is null.
            method.invoke(null, tooltip, component);
        } catch (Exception e) {
            tooltip.add(component);
        }
    }
}
