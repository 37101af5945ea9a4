/*
 * Spearman variant with four equipment levels, 0 through 3, each tied to its own scroll item. Gear
 * is loaded from a per-unit folder plus the configured equipment file name. Armour stays hidden
 * and cannot be replaced or toggled.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * East-Asian spearman, built on {@link SpearManEntity}.
 */
public class ChineseSpearManEntity extends SpearManEntity {

    public ChineseSpearManEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return SpearManEntity.createSpearManAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Clamps into 0..3: 7 becomes 3, 2 stays 2, and -4 becomes 0, so level 0 is kept as a tier
        // of its own.
        super.setEquipmentLevel(level >= 3 ? 3 : (level >= 2 ? 2 : (level >= 1 ? 1 : 0)));
    }

    @Override
    public Item getScrollType() {
        // Level 0 uses the unnumbered base scroll through the default arm.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_CHINESE_SPEAR_MAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_CHINESE_SPEAR_MAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_CHINESE_SPEAR_MAN_3.get();
            default -> HywItemRegistry.SCROLL_CHINESE_SPEAR_MAN.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The path is built per call from the current config value rather than cached.
        return "hundred_years_war:hyw/npc/chinese_spear_man/"
                + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Override
    public int getSkinCounts() {
        return 3;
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
