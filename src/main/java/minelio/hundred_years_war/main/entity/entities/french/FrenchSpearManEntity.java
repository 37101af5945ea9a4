/*
 * French spearman built on the spearman base, which supplies behaviour, attributes and the
 * equipment level. It adds the "spear_man" id used by FrenchUnit's equipment path, a scroll for
 * each level from 0 to 4, and constant false answers for the armor hooks.
 */
package minelio.hundred_years_war.main.entity.entities.french;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class FrenchSpearManEntity extends SpearManEntity implements FrenchUnit {
    public FrenchSpearManEntity(EntityType<? extends net.minecraft.world.entity.PathfinderMob> entityType,
                                net.minecraft.world.level.Level level) {
        super(entityType, level);
    }

    /**
     * Uses the base spearman builder with no changes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return SpearManEntity.createSpearManAttributes();
    }

    @Override
    public String getFrenchEquipmentId() {
        return "spear_man";
    }

    @Override
    public Item getScrollType() {
        // Levels 0 to 3 each have their own scroll and level 4 the leather scroll. For example,
        // level 3 gives SCROLL_FRENCH_SPEAR_MAN_3, and anything outside 0 to 4 returns null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_FRENCH_SPEAR_MAN.get();
            case 1 -> HywItemRegistry.SCROLL_FRENCH_SPEAR_MAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_FRENCH_SPEAR_MAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_FRENCH_SPEAR_MAN_3.get();
            case 4 -> HywItemRegistry.SCROLL_FRENCH_SPEAR_MAN_LEATHER.get();
            default -> null;
        };
    }

    /**
     * Always false, as are the two armor hooks below.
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
