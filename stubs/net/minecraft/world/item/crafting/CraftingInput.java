// Stand-in for net.minecraft.world.item.crafting.CraftingInput: the stacks in a crafting grid.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class CraftingInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());
    private final int width;
    private final int height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) { this.width = width; this.height = height; this.items = items; }

    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        // Game trims empty edge rows and columns (one item in 3x3 gives 1x1); stub keeps them.
        return width == 0 || height == 0 ? EMPTY : new CraftingInput(width, height, List.copyOf(items));
    }

    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }

    public ItemStack getItem(int index) { return items.get(index); }

    public int size() { return items.size(); }

    public int width() { return width; }

    public int height() { return height; }

    public List<ItemStack> items() { return items; }

    public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
}
