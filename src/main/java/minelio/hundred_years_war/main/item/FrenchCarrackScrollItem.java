/*
 * Ties GalleyScrollItem to FrenchCarrackEntity with no overrides, so its deploy, snapshot and
 * tooltip behaviour is exactly the shared one.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.navy.FrenchCarrackEntity;

/** Scroll that deploys a French Carrack onto water. */
public final class FrenchCarrackScrollItem extends GalleyScrollItem<FrenchCarrackEntity>
{
    public FrenchCarrackScrollItem(Item.Properties properties, EntityType<FrenchCarrackEntity> entityType)
    {
        super(properties, entityType);
    }
}
