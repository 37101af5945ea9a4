/*
 * The mod's side of the optional Iron's Spells 'n Spellbooks mod, whose spells HYW mage units
 * cast. Whether the mod is present is asked once through ModList. Without it nothing is a staff,
 * no spell has a cast animation (so the client stops the casting pose), and recalled mage scrolls
 * list no spells. With it loaded, an item of that mod whose id names a staff takes the staff arm
 * pose, and spell animations and spell data are read through the mod's API in the nested Api
 * class, which is only touched behind LOADED so that no class of the mod loads without it.
 */
package minelio.hundred_years_war.main.utils;

import java.util.ArrayList;
import java.util.List;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;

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
        return LOADED ? Api.castAnimation(spellId, true) : null;
    }

    public static ResourceLocation getSpellCastFinishAnimationResource(String spellId) {
        return LOADED ? Api.castAnimation(spellId, false) : null;
    }

    /** True when a spell's finish keeps its start animation running. */
    public static boolean isSpellCastFinishAnimationPass(String spellId) {
        return LOADED && Api.isFinishPass(spellId);
    }

    /** One line per spell in the unit's saved army spellbook: its name and level. */
    public static List<Component> buildRecalledScrollSpellTooltipLines(CompoundTag entityData) {
        if (!LOADED || !entityData.contains("ArmySpellbook")) {
            return List.of();
        }
        ItemStack spellbook = ItemStack.parseOptional(ServerManager.getRegistries(), entityData.getCompound("ArmySpellbook"));
        return spellbook.isEmpty() ? List.of() : Api.spellLines(spellbook);
    }

    /** Every use of the mod's own types; loaded only through the guarded calls above. */
    private static final class Api {
        /** Spell ids are full ids such as irons_spellbooks:firebolt; an unknown one has no animation. */
        static ResourceLocation castAnimation(String spellId, boolean start) {
            AbstractSpell spell = SpellRegistry.getSpell(spellId);
            AnimationHolder animation = start ? spell.getCastStartAnimation() : spell.getCastFinishAnimation();
            return animation.getForPlayer().orElse(null);
        }

        static boolean isFinishPass(String spellId) {
            return SpellRegistry.getSpell(spellId).getCastFinishAnimation().isPass;
        }

        static List<Component> spellLines(ItemStack spellbook) {
            ISpellContainer container = ISpellContainer.get(spellbook);
            List<Component> lines = new ArrayList<>();
            if (container != null) {
                for (SpellSlot slot : container.getActiveSpells()) {
                    lines.add(slot.getSpell().getDisplayName(null).append(" ")
                            .append(Component.translatable("ui.irons_spellbooks.level", slot.getLevel())));
                }
            }
            return lines;
        }
    }
}
