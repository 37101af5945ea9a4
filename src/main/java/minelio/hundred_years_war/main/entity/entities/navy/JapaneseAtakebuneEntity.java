/*
 * Preset ship on the JAPANESE_ATAKEBUNE layout whose combat profile and static attribute builder
 * share the atakebune profile, with the scroll item chosen by national variant.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class JapaneseAtakebuneEntity extends PresetShipEntity {

    public JapaneseAtakebuneEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level, GalleyLayout.JAPANESE_ATAKEBUNE);
    }

    @Override
    protected NavyCombatProfile combatProfile() {
        return NavyCombatProfile.JAPANESE_ATAKEBUNE;
    }

    /**
     * Names the same constant as combatProfile so base attributes and combat values describe one
     * ship.
     */
    public static AttributeSupplier.Builder createGalleyAttributes() {
        return createShipAttributes(NavyCombatProfile.JAPANESE_ATAKEBUNE);
    }

    @Override
    public Item getScrollType() {
        // National variants give the JAPANESE_ATAKEBUNE scroll; all others give the generic
        // ATAKEBUNE scroll, matching the default name key.
        return isNationalVariant() ? HywItemRegistry.JAPANESE_ATAKEBUNE.get() : HywItemRegistry.ATAKEBUNE.get();
    }

    @Override
    protected String defaultNameTranslationKey() {
        return "entity.hundred_years_war.atakebune";
    }
}
