// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: the roll kinds the mod uses.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
    public static final LootContextParamSet CHEST = new LootContextParamSet("chest");
}
