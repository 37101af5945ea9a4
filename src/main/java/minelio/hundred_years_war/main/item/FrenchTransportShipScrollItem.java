/*
 * Binds GalleyScrollItem to FrenchTransportShipEntity without overrides; placing, snapshot release
 * and the race line follow the shared scroll logic unchanged.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.navy.FrenchTransportShipEntity;

/** Scroll that deploys a French Transport Ship onto water. */
public final class FrenchTransportShipScrollItem extends GalleyScrollItem<FrenchTransportShipEntity>
{
    public FrenchTransportShipScrollItem(Item.Properties properties, EntityType<FrenchTransportShipEntity> entityType)
    {
        super(properties, entityType);
    }
}
