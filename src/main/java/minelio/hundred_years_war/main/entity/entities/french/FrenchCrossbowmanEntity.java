/*
 * French crossbowman unit built on the crossbowman base, which supplies behaviour, attributes and
 * the equipment level. It adds the "crossbowman" id used by FrenchUnit's equipment path, a
 * level-based scroll lookup, and constant false answers to the armor hooks.
 */
package minelio.hundred_years_war.main.entity.entities.french;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.CrossbowmanEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class FrenchCrossbowmanEntity extends CrossbowmanEntity implements FrenchUnit {
    public FrenchCrossbowmanEntity(EntityType<? extends net.minecraft.world.entity.PathfinderMob> entityType,
                                   net.minecraft.world.level.Level level) {
        super(entityType, level);
    }

    /**
     * Reuses the base crossbowman attribute builder with no extra values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return CrossbowmanEntity.createCrossbowmanAttributes();
    }

    @Override
    public String getFrenchEquipmentId() {
        return "crossbowman";
    }

    @Override
    public Item getScrollType() {
        // Levels 0 to 3 each have their own scroll. Level 4 gives the leather scroll, and anything
        // outside 0 to 4 returns null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_FRENCH_CROSSBOWMAN.get();
            case 1 -> HywItemRegistry.SCROLL_FRENCH_CROSSBOWMAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_FRENCH_CROSSBOWMAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_FRENCH_CROSSBOWMAN_3.get();
            case 4 -> HywItemRegistry.SCROLL_FRENCH_CROSSBOWMAN_LEATHER.get();
            default -> null;
        };
    }

    /**
     * This hook and the two below all return false regardless of equipment level.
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
