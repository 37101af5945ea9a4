/*
 * French handgonne man built on the handgonne base, which supplies behaviour, attributes and the
 * equipment level. It adds the "handgonne_man" id for FrenchUnit's equipment path, a scroll per
 * supported level, and constant false armor hooks.
 */
package minelio.hundred_years_war.main.entity.entities.french;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.HandgonneManEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class FrenchHandgonneManEntity extends HandgonneManEntity implements FrenchUnit {
    public FrenchHandgonneManEntity(EntityType<? extends net.minecraft.world.entity.PathfinderMob> entityType,
                                    net.minecraft.world.level.Level level) {
        super(entityType, level);
    }

    /**
     * Passes the base builder through unchanged.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return HandgonneManEntity.createHandgonneManAttributes();
    }

    @Override
    public String getFrenchEquipmentId() {
        return "handgonne_man";
    }

    @Override
    public Item getScrollType() {
        // Only levels 0, 1 and 4 have scrolls, with 4 giving the leather one. Levels 2 and 3, like
        // any other value, return null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_FRENCH_HANDGONNE_MAN.get();
            case 1 -> HywItemRegistry.SCROLL_FRENCH_HANDGONNE_MAN_1.get();
            case 4 -> HywItemRegistry.SCROLL_FRENCH_HANDGONNE_MAN_LEATHER.get();
            default -> null;
        };
    }

    /**
     * Always false, as are the replacement and visibility hooks below.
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
