/*
 * Subclasses pass their GalleyLayout constant once through this constructor, and it is forwarded
 * unchanged. Apart from disabling sail states, all behavior comes from CustomizableShipEntity.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** Ship with a fixed layout and no adjustable sail states. */
public abstract class PresetShipEntity extends CustomizableShipEntity {
    protected PresetShipEntity(EntityType<? extends PathfinderMob> type, Level level, GalleyLayout layout) {
        super(type, level, layout);
    }

    @Override
    protected boolean supportsSailStates() {
        return false;
    }
}
