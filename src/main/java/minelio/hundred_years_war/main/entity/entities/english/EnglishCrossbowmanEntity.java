/*
 * Defines an English crossbowman on top of the generic crossbowman, reusing its attributes and
 * answering false to all three armor hooks. The scroll item and skin count are both derived from
 * the equipment level. Its equipment id is the unprefixed "crossbowman", so its equipment path
 * lacks the english_ prefix most sibling units use.
 */
package minelio.hundred_years_war.main.entity.entities.english;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.CrossbowmanEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class EnglishCrossbowmanEntity extends CrossbowmanEntity implements EnglishUnit {

    public EnglishCrossbowmanEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return CrossbowmanEntity.createCrossbowmanAttributes();
    }

    @Override
    public String getEnglishEquipmentId() {
        return "crossbowman";
    }

    @Override
    public Item getScrollType() {
        // Levels 0, 1, 2 and 4 each map to their own scroll; level 3 or any value outside these
        // returns null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_ENGLISH_CROSSBOWMAN.get();
            case 1 -> HywItemRegistry.SCROLL_ENGLISH_CROSSBOWMAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_ENGLISH_CROSSBOWMAN_2.get();
            case 4 -> HywItemRegistry.SCROLL_ENGLISH_CROSSBOWMAN_LEATHER.get();
            default -> null;
        };
    }

    @Override
    public int getSkinCounts() {
        // Level 2 reports 3 skins, and every other level, including 0, 1 and 4, reports 2.
        return getEquipmentLevel() == 2 ? 3 : 2;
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
