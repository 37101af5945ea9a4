// Stand-in for net.minecraft.server.ReloadableServerRegistries: the data-pack registries of a server (loot tables); the stand-in server loads no data packs, so they are empty.
package net.minecraft.server;

import java.util.Collection;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        /** Ids of the entries of one reloadable registry: none without data packs. */
        public Collection<ResourceLocation> getKeys(ResourceKey<? extends Registry<?>> registryKey) { return List.of(); }

        /** An unknown loot table is the empty table, as in vanilla. */
        public LootTable getLootTable(ResourceKey<LootTable> key) { return LootTable.EMPTY; }
    }
}
