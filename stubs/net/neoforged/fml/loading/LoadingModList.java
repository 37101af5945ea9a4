// Stand-in for net.neoforged.fml.loading.LoadingModList: the mod files found before loading; here no mod files exist, only the ids ModList reports loaded.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import net.neoforged.fml.ModList;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() { return INSTANCE; }

    /** The file of a loaded mod, or null; the stand-in has no mod files, so only the loaded ids give a (nameless) entry. */
    public Object getModFileById(String modId) { return ModList.get().isLoaded(modId) ? modId : null; }

    /** A resource inside a mod file; there are no separate mod files here, so nothing is found. */
    public Path findResource(String className) { return null; }
}
