/*
 * Heavy infantry variant limited to equipment levels 2 and 3, which select its scroll item. Gear
 * is loaded from a per-unit folder and the configured equipment file name. Its armour is hidden by
 * default and cannot be swapped or toggled.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class ChinesePalaceGuardEntity extends EastAsianHeavyInfantryEntity {

    public ChinesePalaceGuardEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return EastAsianHeavyInfantryEntity.createHeavyInfantryAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Anything below 3, such as 1 or 0, is raised to 2, so only two tiers exist.
        super.setEquipmentLevel(level >= 3 ? 3 : 2);
    }

    @Override
    public Item getScrollType() {
        // The default arm mirrors the level-2 floor.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_CHINESE_PALACE_GUARD_2.get();
            case 3 -> HywItemRegistry.SCROLL_CHINESE_PALACE_GUARD_3.get();
            default -> HywItemRegistry.SCROLL_CHINESE_PALACE_GUARD_2.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The resource path joins a fixed folder with the name read from ServerModConfig on each
        // call.
        return "hundred_years_war:hyw/npc/chinese_palace_guard/" + ServerModConfig.getCurrentEquipmentFileName();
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
