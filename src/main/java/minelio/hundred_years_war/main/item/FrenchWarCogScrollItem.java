/*
 * Scroll for FrenchWarCogEntity that differs from CogScrollItem only in passing true to
 * applyDefaultAppearance for blank scrolls and in keeping the inherited showUnitRace result.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.navy.FrenchWarCogEntity;

/** Scroll that deploys a French War Cog. */
public final class FrenchWarCogScrollItem extends GalleyScrollItem<FrenchWarCogEntity>
{
    public FrenchWarCogScrollItem(Item.Properties properties, EntityType<FrenchWarCogEntity> entityType)
    {
        super(properties, entityType);
    }

    @Override
    protected void configureNewShip(FrenchWarCogEntity cog)
    {
        cog.applyDefaultAppearance(true);
    }
}
