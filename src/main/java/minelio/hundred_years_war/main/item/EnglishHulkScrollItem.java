/*
 * Ties GalleyScrollItem to EnglishHulkEntity alone; with no overrides, the water trace, loading,
 * resetting and consumption rules all apply unchanged.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.navy.EnglishHulkEntity;

/** Scroll that deploys an English Hulk onto water. */
public final class EnglishHulkScrollItem extends GalleyScrollItem<EnglishHulkEntity>
{
    public EnglishHulkScrollItem(Item.Properties properties, EntityType<EnglishHulkEntity> entityType)
    {
        super(properties, entityType);
    }
}
