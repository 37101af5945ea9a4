// Stand-in for net.minecraft.world.level.storage.loot.LootTable: a loot table (no pools are loaded, so rolls give nothing).
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();


    /** Rolls the table: the stand-in rolls no loot. */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) { return new ObjectArrayList<>(); }
}
