// Stand-in for net.neoforged.fml.ModList: the loaded mods; the mod itself, Minecraft and NeoForge, plus the optional mods the start's --mods switch names (none by default).
package net.neoforged.fml;

import java.util.HashSet;
import java.util.Set;

public class ModList {
    /** The system property in which the launcher hands on its --mods list (comma-separated mod ids). */
    public static final String OPTIONAL_MODS_PROPERTY = "hyw.mods";
    private static final ModList INSTANCE = new ModList(loadedIds());

    private final Set<String> loaded;

    private ModList(Set<String> loaded) { this.loaded = loaded; }

    private static Set<String> loadedIds() {
        Set<String> ids = new HashSet<>(Set.of("hundred_years_war", "minecraft", "neoforge"));
        for (String id : System.getProperty(OPTIONAL_MODS_PROPERTY, "").split(",")) if (!id.isBlank()) ids.add(id.trim());
        return ids;
    }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    public int size() { return loaded.size(); }
}
