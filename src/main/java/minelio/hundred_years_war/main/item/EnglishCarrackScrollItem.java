/*
 * Binds GalleyScrollItem to EnglishCarrackEntity without overriding anything, so deployment, the
 * empty configureNewShip hook and the inherited race-line default all come from the shared scroll
 * code.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.navy.EnglishCarrackEntity;

/** Scroll that deploys an English Carrack onto water. */
public final class EnglishCarrackScrollItem extends GalleyScrollItem<EnglishCarrackEntity>
{
    public EnglishCarrackScrollItem(Item.Properties properties, EntityType<EnglishCarrackEntity> entityType)
    {
        super(properties, entityType);
    }
}
