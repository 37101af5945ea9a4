/*
 * French shieldman built on the shieldman base, which supplies behaviour, attributes and the
 * equipment level. It adds the "shieldman" equipment id, a level-based scroll, and constant false
 * armor hooks.
 */
package minelio.hundred_years_war.main.entity.entities.french;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.ShieldmanEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class FrenchShieldmanEntity extends ShieldmanEntity implements FrenchUnit {
    public FrenchShieldmanEntity(EntityType<? extends net.minecraft.world.entity.PathfinderMob> entityType,
                                 net.minecraft.world.level.Level level) {
        super(entityType, level);
    }

    /**
     * Delegates to the base shieldman builder unchanged.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return ShieldmanEntity.createShieldmanAttributes();
    }

    @Override
    public String getFrenchEquipmentId() {
        return "shieldman";
    }

    @Override
    public Item getScrollType() {
        // Level 0 has no scroll and returns null. Levels 1 to 3 each have their own scroll, and
        // anything above 3 also returns null.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_FRENCH_SHIELDMAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_FRENCH_SHIELDMAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_FRENCH_SHIELDMAN_3.get();
            default -> null;
        };
    }

    /**
     * Returns false, as do the replacement and visibility hooks below.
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
