/*
 * Points the shared galley scroll at FrenchGalleassEntity and adds nothing, so the shared water
 * check, crew release and consumption rules all apply.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.navy.FrenchGalleassEntity;

/** Scroll that deploys a French Galleass onto water. */
public final class FrenchGalleassScrollItem extends GalleyScrollItem<FrenchGalleassEntity>
{
    public FrenchGalleassScrollItem(Item.Properties properties, EntityType<FrenchGalleassEntity> entityType)
    {
        super(properties, entityType);
    }
}
