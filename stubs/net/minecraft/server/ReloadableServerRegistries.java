// Stand-in for net.minecraft.server.ReloadableServerRegistries: the data-pack registries of a server: the loot tables, read from every data/NAMESPACE/loot_table/**.json on the class path.
package net.minecraft.server;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        private Map<ResourceLocation, LootTable> lootTables;

        /** Ids of the entries of one reloadable registry (the loot tables). */
        public Collection<ResourceLocation> getKeys(ResourceKey<? extends Registry<?>> registryKey) {
            return Registries.LOOT_TABLE.equals(registryKey) ? lootTables().keySet() : List.of();
        }

        /** An unknown loot table is the empty table, as in vanilla. */
        public LootTable getLootTable(ResourceKey<LootTable> key) { return lootTables().getOrDefault(key.location(), LootTable.EMPTY); }

        /** As the data pack load: NAMESPACE:PATH for data/NAMESPACE/loot_table/PATH.json, read once. */
        private synchronized Map<ResourceLocation, LootTable> lootTables() {
            if (lootTables != null) return lootTables;
            lootTables = new TreeMap<>();
            try {
                for (URL root : Collections.list(ReloadableServerRegistries.class.getClassLoader().getResources("data"))) {
                    Path data = Path.of(root.toURI());
                    try (Stream<Path> walk = Files.walk(data)) {
                        for (Path file : walk.filter(f -> data.relativize(f).getNameCount() >= 3 && data.relativize(f).getName(1).toString().equals("loot_table") && f.toString().endsWith(".json")).toList()) {
                            Path rel = data.relativize(file);
                            String name = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                            lootTables.put(ResourceLocation.fromNamespaceAndPath(rel.getName(0).toString(), name.substring(0, name.length() - 5)),
                                    LootTable.fromJson(com.google.gson.JsonParser.parseString(Files.readString(file)).getAsJsonObject()));
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("loot tables of the data packs", e);
            }
            return lootTables;
        }
    }
}
