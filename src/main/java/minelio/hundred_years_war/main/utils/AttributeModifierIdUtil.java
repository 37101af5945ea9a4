/*
 * Turns the fixed UUIDs the mod used for attribute modifiers into the ResourceLocation ids that
 * attribute modifiers are keyed by since 1.21. The same UUID always gives the same id
 * (hundred_years_war:modifier/<uuid>), so adding, looking up and removing a modifier agree.
 */
package minelio.hundred_years_war.main.utils;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class AttributeModifierIdUtil {
    private AttributeModifierIdUtil() {
    }

    public static ResourceLocation id(UUID uuid) {
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "modifier/" + uuid);
    }
}
