/*
 * Keeps a unit stored in a scroll from carrying a Sable sub-level anchor. While the optional
 * Sable mod is loaded, an entity on a moving sub-level saves data tying it to that sub-level;
 * released elsewhere from a scroll, that link would point at a sub-level the unit is no longer on.
 * preparePortableEntityData removes Sable's entries from saved entity data: top-level keys named
 * after the mod and Sable's NeoForge data attachments. Without Sable (asked once through ModList)
 * the data is left as it is.
 */
package minelio.hundred_years_war.main.utils;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.neoforged.fml.ModList;

public final class SableLivingEntityLoadAnchorService {
    private static final boolean SABLE_LOADED = ModList.get().isLoaded("sable");
    private static final String ATTACHMENTS_KEY = "neoforge:attachments";

    private SableLivingEntityLoadAnchorService() {
    }

    public static void preparePortableEntityData(CompoundTag data) {
        if (!SABLE_LOADED || data == null) {
            return;
        }
        for (String key : new ArrayList<>(data.getAllKeys())) {
            if (key.toLowerCase(Locale.ROOT).startsWith("sable")) {
                data.remove(key);
            }
        }
        if (data.contains(ATTACHMENTS_KEY, Tag.TAG_COMPOUND)) {
            CompoundTag attachments = data.getCompound(ATTACHMENTS_KEY);
            for (String key : new ArrayList<>(attachments.getAllKeys())) {
                if (key.startsWith("sable:")) {
                    attachments.remove(key);
                }
            }
        }
    }
}
