/*
 * Ship entity on the ENGLISH galley layout that leaves combat profile and attributes to
 * PresetShipEntity and supplies only its scroll item and default name key.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class EnglishGalleyEntity extends PresetShipEntity {

    public EnglishGalleyEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level, GalleyLayout.ENGLISH);
    }

    @Override
    public Item getScrollType() {
        // National variants yield the ENGLISH_GALLEY scroll and all others the generic GALLEY_2
        // scroll, which matches the galley_2 default name key.
        return isNationalVariant() ? HywItemRegistry.ENGLISH_GALLEY.get() : HywItemRegistry.GALLEY_2.get();
    }

    @Override
    protected String defaultNameTranslationKey() {
        return "entity.hundred_years_war.galley_2";
    }
}
