/*
 * Terrorist of the TaCZ compat set: a gun-carrying humanoid with an assault rifle.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Same frame as the counter-terrorist unit, with a different gun id and scroll.
 */
public class TaczTEntity extends AbstractTaczHumanoidEntity {
    public TaczTEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected String getDefaultGunId() {
        // A namespaced id string passed to the base class; it is not checked at compile time.
        return "tacz:ak47";
    }

    @Override
    protected int getDefaultAmmoCount() {
        // 30 rounds, matching the other rifle unit.
        return 30;
    }

    @Override
    public int getSkinCounts() {
        return 1;
    }

    @Override
    public Item getScrollType() {
        // A fixed scroll, independent of equipment level.
        return HywItemRegistry.SCROLL_TACZ_T.get();
    }
}
