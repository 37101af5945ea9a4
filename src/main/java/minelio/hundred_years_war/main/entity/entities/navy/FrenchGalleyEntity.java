/*
 * Customizable ship on the FRENCH galley layout that inherits combat profile and attributes,
 * supplying only its name key and scroll item.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class FrenchGalleyEntity extends CustomizableShipEntity {

    public FrenchGalleyEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level, GalleyLayout.FRENCH);
    }

    @Override
    protected String defaultNameTranslationKey() {
        return "entity.hundred_years_war.galley";
    }

    @Override
    public Item getScrollType() {
        // French variants give the FRENCH_GALLEY scroll and all others the generic GALLEY scroll.
        return isFrenchVariant() ? HywItemRegistry.FRENCH_GALLEY.get() : HywItemRegistry.GALLEY.get();
    }
}
