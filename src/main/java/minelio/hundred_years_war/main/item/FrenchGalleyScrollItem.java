/*
 * Ties GalleyScrollItem to FrenchGalleyEntity with no hook overrides, so new ships keep the
 * defaults set by the shared deploy code.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.navy.FrenchGalleyEntity;

/** Scroll that deploys a French Galley onto water. */
public final class FrenchGalleyScrollItem extends GalleyScrollItem<FrenchGalleyEntity>
{
    public FrenchGalleyScrollItem(Item.Properties properties, EntityType<FrenchGalleyEntity> entityType)
    {
        super(properties, entityType);
    }
}
