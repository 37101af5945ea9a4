// Stand-in for net.minecraft.world.level.storage.loot.LootTable: a loot table (no loot is rolled).
package net.minecraft.world.level.storage.loot;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
}
