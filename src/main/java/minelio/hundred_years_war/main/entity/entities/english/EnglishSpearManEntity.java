/*
 * Defines an English spearman on the generic spearman, reusing its attributes and answering false
 * to the three armor hooks. Its equipment id is "spear_man", and its scroll item is chosen by
 * equipment level.
 */
package minelio.hundred_years_war.main.entity.entities.english;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class EnglishSpearManEntity extends SpearManEntity implements EnglishUnit {

    public EnglishSpearManEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return SpearManEntity.createSpearManAttributes();
    }

    @Override
    public String getEnglishEquipmentId() {
        return "spear_man";
    }

    @Override
    public Item getScrollType() {
        // All of levels 0 to 4 resolve to a scroll; only values outside that range return null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_ENGLISH_SPEAR_MAN.get();
            case 1 -> HywItemRegistry.SCROLL_ENGLISH_SPEAR_MAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_ENGLISH_SPEAR_MAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_ENGLISH_SPEAR_MAN_3.get();
            case 4 -> HywItemRegistry.SCROLL_ENGLISH_SPEAR_MAN_LEATHER.get();
            default -> null;
        };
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
