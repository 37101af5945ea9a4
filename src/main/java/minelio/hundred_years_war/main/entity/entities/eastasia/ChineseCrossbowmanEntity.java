/*
 * Sets up a crossbowman variant on CrossbowmanEntity whose equipment tiers start at 2. Any
 * requested level is raised or capped into 2..3, and the tier chooses one of two scroll items.
 * Equipment JSON is read from a chinese_crossbowman folder, using the file name from the server
 * config. The armor display, replacement and visibility hooks are all turned off.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.CrossbowmanEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class ChineseCrossbowmanEntity extends CrossbowmanEntity {

    public ChineseCrossbowmanEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createCrossbowmanAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Anything below 3 becomes 2, so 1, 0 and negative values all map to 2. A value of 3 or
        // higher maps to 3.
        super.setEquipmentLevel(level >= 3 ? 3 : 2);
    }

    @Override
    public Item getScrollType() {
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_CHINESE_CROSSBOWMAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_CHINESE_CROSSBOWMAN_3.get();
            // Any level other than 3, including a stray 1, yields the level 2 scroll, which
            // matches the clamp in setEquipmentLevel.
            default -> HywItemRegistry.SCROLL_CHINESE_CROSSBOWMAN_2.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The path is rebuilt from ServerModConfig on every call, so the folder is fixed but the
        // file name follows the current config.
        return "hundred_years_war:hyw/npc/chinese_crossbowman/" + ServerModConfig.getCurrentEquipmentFileName();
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
