// Stand-in for net.minecraft.world.level.storage.loot.LootTable: the host type the mod compiles and runs against.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
