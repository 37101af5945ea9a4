/*
 * Sets up an archer variant on top of ArcherEntity. It takes its attributes from the shared archer
 * builder and limits equipment to levels 1 through 3, with a separate scroll item for each level.
 * Equipment is loaded from a chinese_archer JSON folder, using the file name from the server
 * config. Intrinsic armor is hidden, and it cannot be replaced or toggled.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class ChineseArcherEntity extends ArcherEntity {

    public ChineseArcherEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createArcherAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Clamps any input into 1..3. For example, 5 becomes 3, 2 stays 2, and 0 or any negative
        // value becomes 1.
        super.setEquipmentLevel(level >= 3 ? 3 : (level >= 2 ? 2 : 1));
    }

    @Override
    public Item getScrollType() {
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_CHINESE_ARCHER_1.get();
            case 2 -> HywItemRegistry.SCROLL_CHINESE_ARCHER_2.get();
            case 3 -> HywItemRegistry.SCROLL_CHINESE_ARCHER_3.get();
            // Falls back to the level 1 scroll for any stored level outside 1..3.
            default -> HywItemRegistry.SCROLL_CHINESE_ARCHER_1.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The file name is read from ServerModConfig each time this path is built, so it follows
        // the current config rather than a cached value.
        return "hundred_years_war:hyw/npc/chinese_archer/" + ServerModConfig.getCurrentEquipmentFileName();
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
