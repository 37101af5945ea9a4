// Stand-in for net.minecraft.world.item.component.DyedItemColor: the dye colour of leather-like items.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStack;

/**
 * Lacks vanilla's applyDyes colour mixing and codecs.
 */
public record DyedItemColor(int rgb, boolean showInTooltip) {
    public static final int LEATHER_COLOR = 0xFFA06540;

    public static int getOrDefault(ItemStack stack, int defaultColor) {
        DyedItemColor color = stack.get(net.minecraft.core.component.DataComponents.DYED_COLOR);
        return color != null ? 0xFF000000 | color.rgb() & 0xFFFFFF : defaultColor;
    }

    public DyedItemColor withTooltip(boolean show) { return new DyedItemColor(rgb, show); }
}
