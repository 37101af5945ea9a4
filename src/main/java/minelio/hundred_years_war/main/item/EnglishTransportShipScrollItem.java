/*
 * Points GalleyScrollItem at EnglishTransportShipEntity and overrides nothing, so a blank scroll
 * spawns the ship with only the shared equipment, strategy and supply defaults.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.navy.EnglishTransportShipEntity;

/** Scroll that deploys an English Transport Ship onto water. */
public final class EnglishTransportShipScrollItem extends GalleyScrollItem<EnglishTransportShipEntity>
{
    public EnglishTransportShipScrollItem(Item.Properties properties, EntityType<EnglishTransportShipEntity> entityType)
    {
        super(properties, entityType);
    }
}
