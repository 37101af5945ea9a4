/*
 * Spawns a FrenchWarCogEntity from a scroll. A ship from a blank scroll gets
 * applyDefaultAppearance(false) before the deploy defaults, and blank scrolls show no race line;
 * all other deploy logic comes from GalleyScrollItem.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.navy.FrenchWarCogEntity;

/** Scroll that deploys a War Cog with its default appearance. */
public final class CogScrollItem extends GalleyScrollItem<FrenchWarCogEntity>
{
    public CogScrollItem(Item.Properties properties, EntityType<FrenchWarCogEntity> entityType)
    {
        super(properties, entityType);
    }

    @Override
    protected boolean showUnitRace()
    {
        return false;
    }

    @Override
    protected void configureNewShip(FrenchWarCogEntity cog)
    {
        cog.applyDefaultAppearance(false);
    }
}
