/*
 * Ship entity on the ENGLISH_HULK layout whose combat profile and static attribute builder both
 * use NavyCombatProfile.ENGLISH_HULK, with the scroll item chosen by national variant.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class EnglishHulkEntity extends PresetShipEntity {

    public EnglishHulkEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level, GalleyLayout.ENGLISH_HULK);
    }

    @Override
    protected NavyCombatProfile combatProfile() {
        return NavyCombatProfile.ENGLISH_HULK;
    }

    /**
     * Being static, it can be called without an instance; it names the same profile constant as
     * combatProfile, and the two should change together so base attributes and combat values
     * describe the same ship.
     */
    public static AttributeSupplier.Builder createGalleyAttributes() {
        return createShipAttributes(NavyCombatProfile.ENGLISH_HULK);
    }

    @Override
    public Item getScrollType() {
        // National variants map to the ENGLISH_HULK scroll, all others to the plain HULK scroll.
        return isNationalVariant() ? HywItemRegistry.ENGLISH_HULK.get() : HywItemRegistry.HULK.get();
    }

    @Override
    protected String defaultNameTranslationKey() {
        return "entity.hundred_years_war.hulk";
    }
}
