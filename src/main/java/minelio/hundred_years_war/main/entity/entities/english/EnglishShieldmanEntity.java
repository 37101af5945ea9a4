/*
 * Defines an English shieldman on the generic shieldman, reusing its attributes and answering
 * false to the armor hooks. The equipment level drives both the scroll item and the skin count.
 * The skin count uses a nested conditional whose check order matters.
 */
package minelio.hundred_years_war.main.entity.entities.english;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.ShieldmanEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class EnglishShieldmanEntity extends ShieldmanEntity implements EnglishUnit {

    public EnglishShieldmanEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return ShieldmanEntity.createShieldmanAttributes();
    }

    @Override
    public String getEnglishEquipmentId() {
        return "shieldman";
    }

    @Override
    public Item getScrollType() {
        // Levels 1 to 4 have scrolls; level 0 and any other value return null.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_ENGLISH_SHIELDMAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_ENGLISH_SHIELDMAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_ENGLISH_SHIELDMAN_3.get();
            case 4 -> HywItemRegistry.SCROLL_ENGLISH_SHIELDMAN_LEATHER.get();
            default -> null;
        };
    }

    @Override
    public int getSkinCounts() {
        // Level 4 is tested before the wider ">= 3" test, so it gets 2 rather than 1. Level 3 and
        // levels from 5 up give 1, level 2 gives 4, and levels 0, 1 and negatives give 3.
        return getEquipmentLevel() == 4 ? 2 : (getEquipmentLevel() >= 3 ? 1 : (getEquipmentLevel() == 2 ? 4 : 3));
    }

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
