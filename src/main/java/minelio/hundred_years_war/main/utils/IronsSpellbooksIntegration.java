/*
 * The mod's side of the optional Iron's Spells 'n Spellbooks mod, whose spells HYW mage units
 * cast. Whether the mod is present is asked once through ModList. Without it nothing is a staff,
 * no spell has a cast animation (so the client stops the casting pose), and recalled mage scrolls
 * list no spells. With it loaded, an item of that mod whose id names a staff takes the staff arm
 * pose; spell animations and spell data need the mod's API, which this build does not reach.
 */
package minelio.hundred_years_war.main.utils;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

public final class IronsSpellbooksIntegration {
    private static final String MOD_ID = "irons_spellbooks";
    private static final boolean LOADED = ModList.get().isLoaded(MOD_ID);

    private IronsSpellbooksIntegration() {
    }

    public static boolean isModLoaded() {
        return LOADED;
    }

    public static boolean isStaffArmPoseItem(ItemStack stack) {
        if (!LOADED || stack == null || stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return MOD_ID.equals(id.getNamespace()) && id.getPath().contains("staff");
    }

    /** Null when the spell has no start animation; the caller then stops the casting pose. */
    public static ResourceLocation getSpellCastStartAnimationResource(String spellId) {
        return null;
    }

    public static ResourceLocation getSpellCastFinishAnimationResource(String spellId) {
        return null;
    }

    /** True when a spell's finish keeps its start animation running. */
    public static boolean isSpellCastFinishAnimationPass(String spellId) {
        return false;
    }

    public static List<Component> buildRecalledScrollSpellTooltipLines(CompoundTag entityData) {
        return List.of();
    }
}
