/*
 * Preset ship on the JAPANESE_JUNK layout whose combat profile and static attribute builder share
 * the Japanese junk profile, with the scroll item chosen by national variant.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class JapaneseJunkEntity extends PresetShipEntity {

    public JapaneseJunkEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level, GalleyLayout.JAPANESE_JUNK);
    }

    @Override
    protected NavyCombatProfile combatProfile() {
        return NavyCombatProfile.JAPANESE_JUNK;
    }

    /**
     * Uses the same profile constant as combatProfile, keeping registered attributes and runtime
     * combat matched.
     */
    public static AttributeSupplier.Builder createGalleyAttributes() {
        return createShipAttributes(NavyCombatProfile.JAPANESE_JUNK);
    }

    @Override
    public Item getScrollType() {
        // Non-national ships fall back to the JUNK_2 scroll, the item paired with the junk_2
        // default name key.
        return isNationalVariant() ? HywItemRegistry.JAPANESE_JUNK.get() : HywItemRegistry.JUNK_2.get();
    }

    @Override
    protected String defaultNameTranslationKey() {
        return "entity.hundred_years_war.junk_2";
    }
}
