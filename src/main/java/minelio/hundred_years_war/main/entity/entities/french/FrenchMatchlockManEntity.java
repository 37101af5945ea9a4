/*
 * French matchlock man built on the matchlock base, which supplies behaviour, attributes and the
 * equipment level. It adds the "matchlock_man" equipment id, a scroll for a single level, and
 * constant false armor hooks.
 */
package minelio.hundred_years_war.main.entity.entities.french;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.MatchlockManEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class FrenchMatchlockManEntity extends MatchlockManEntity implements FrenchUnit {
    public FrenchMatchlockManEntity(EntityType<? extends net.minecraft.world.entity.PathfinderMob> entityType,
                                    net.minecraft.world.level.Level level) {
        super(entityType, level);
    }

    /**
     * Returns the base matchlock builder unchanged.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return MatchlockManEntity.createMatchlockManAttributes();
    }

    @Override
    public String getFrenchEquipmentId() {
        return "matchlock_man";
    }

    @Override
    public Item getScrollType() {
        // Only level 2 maps to a scroll. Every other level, including 0 and 1, returns null, so
        // callers must accept a missing scroll.
        return getEquipmentLevel() == 2 ? HywItemRegistry.SCROLL_FRENCH_MATCHLOCK_MAN_2.get() : null;
    }

    /**
     * Always false, as are the two armor hooks that follow.
     */
    @Override
    protected boolean showIntrinsicArmorByDefault() {
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return false;
    }

    @Override
    protected boolean allowArmorVisibilityToggle() {
        return false;
    }
}
