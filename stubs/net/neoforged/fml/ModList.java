// Stand-in for net.neoforged.fml.ModList: the loaded mods; here only the mod itself, Minecraft and NeoForge, so every optional mod reports absent.
package net.neoforged.fml;

import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList(Set.of("hundred_years_war", "minecraft", "neoforge"));

    private final Set<String> loaded;

    private ModList(Set<String> loaded) { this.loaded = loaded; }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    public int size() { return loaded.size(); }
}
