/*
 * Generic scroll for any ship type that is both an AbstractGalleyEntity and a ShipVariant, so one
 * class can serve several types. A ship from a blank scroll gets applyDefaultAppearance(false),
 * blank scrolls show no race line, and placing and loading stay in GalleyScrollItem.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.ShipVariant;

/** Scroll that deploys a ship type using its default appearance. */
public final class DefaultShipScrollItem<T extends AbstractGalleyEntity & ShipVariant> extends GalleyScrollItem<T>
{
    public DefaultShipScrollItem(Item.Properties properties, EntityType<T> entityType)
    {
        super(properties, entityType);
    }

    @Override
    protected boolean showUnitRace()
    {
        return false;
    }

    @Override
    protected void configureNewShip(T ship)
    {
        ship.applyDefaultAppearance(false);
    }
}
