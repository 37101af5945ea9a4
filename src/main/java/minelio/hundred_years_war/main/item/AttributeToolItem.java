/*
 * Stores a per-stack spawn-or-NPC mode flag for a non-stacking tool and shows it in the tooltip.
 * isSpawnMode and setSpawnMode read and write one boolean in the stack's custom data component.
 * appendHoverText reads the flag on every call and picks the mode label, its colour and the action
 * labels from it.
 */
package minelio.hundred_years_war.main.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public class AttributeToolItem extends Item {

    /**
     * Key of the boolean in the custom data tag; other keys in that tag are left untouched.
     */
    private static final String MODE_KEY = "AttributeToolSpawnMode";
    private static final String PREFIX = "attribute_tool.hundred_years_war.";

    public AttributeToolItem() {
        super(new Properties().stacksTo(1));
    }

    public static boolean isSpawnMode(ItemStack stack) {
        // With no custom data the empty tag is used, and a missing key reads as false, so a new
        // stack is in NPC mode.
        CompoundTag nbt = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return nbt != null && nbt.getBoolean(MODE_KEY);
    }

    public static void setSpawnMode(ItemStack stack, boolean spawnMode) {
        // The stored tag is copied, edited, then written back as a new component, keeping any
        // other keys already present.
        CompoundTag nbt = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        nbt.putBoolean(MODE_KEY, spawnMode);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(nbt));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        boolean spawn = isSpawnMode(stack);
        tooltipComponents.add(Component.translatable(
                "attribute_tool.hundred_years_war.tooltip.mode",
                Component.translatable(PREFIX + (spawn ? "mode.spawn" : "mode.npc")).withStyle(spawn ? ChatFormatting.GOLD : ChatFormatting.AQUA))
                .withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(control("item.hundred_years_war.building_tool.tooltip.middle_click", "tooltip.switch"));
        tooltipComponents.add(Component.empty());
        // Only the right-click and shift-right-click labels change with the mode; the other
        // control lines stay the same.
        tooltipComponents.add(control("item.hundred_years_war.building_tool.tooltip.right_click", spawn ? "tooltip.select_spawn" : "tooltip.select_npc"));
        tooltipComponents.add(control("attribute_tool.hundred_years_war.tooltip.shift_right", spawn ? "tooltip.undo_corner" : "tooltip.clear_selection"));
        tooltipComponents.add(control("item.hundred_years_war.building_tool.tooltip.key_v", "tooltip.open"));
    }

    /**
     * Builds "[key] action": keyKey is a full translation key, while actionKey gets PREFIX
     * prepended, so "tooltip.open" becomes "attribute_tool.hundred_years_war.tooltip.open".
     */
    private static Component control(String keyKey, String actionKey) {
        return Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.translatable(keyKey).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable(PREFIX + actionKey).withStyle(ChatFormatting.DARK_GRAY));
    }
}
