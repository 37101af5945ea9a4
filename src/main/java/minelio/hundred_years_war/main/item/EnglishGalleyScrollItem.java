/*
 * Ties the shared galley scroll behaviour to EnglishGalleyEntity, with no hook overrides, so blank
 * scrolls spawn the ship with unchanged defaults.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.navy.EnglishGalleyEntity;

/** Scroll that deploys an English Galley onto water. */
public final class EnglishGalleyScrollItem extends GalleyScrollItem<EnglishGalleyEntity>
{
    public EnglishGalleyScrollItem(Item.Properties properties, EntityType<EnglishGalleyEntity> entityType)
    {
        super(properties, entityType);
    }
}
