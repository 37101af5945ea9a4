/*
 * Configures the onna bugeisha as a warrior unit with equipment levels 1 to 3 and three skins.
 * Attributes come from the warrior builder, and gear comes from a config-selected JSON file. Each
 * level maps to its own scroll, and the armour hooks are turned off.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.WarriorEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class JapaneseOnnaBugeishaEntity extends WarriorEntity {

    public JapaneseOnnaBugeishaEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return WarriorEntity.createWarriorAttributes();
    }

    @Override
    public int getSkinCounts() {
        return 3;
    }

    @Override
    public Item getScrollType() {
        // Levels outside 1..3 fall back to the level 1 scroll.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_JAPANESE_ONNA_BUGEISHA_1.get();
            case 2 -> HywItemRegistry.SCROLL_JAPANESE_ONNA_BUGEISHA_2.get();
            case 3 -> HywItemRegistry.SCROLL_JAPANESE_ONNA_BUGEISHA_3.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_ONNA_BUGEISHA_1.get();
        };
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Buckets into three steps: 3 and above store 3, exactly 2 stores 2, and everything below
        // 2, including 0 and negatives, stores 1.
        super.setEquipmentLevel(level >= 3 ? 3 : level >= 2 ? 2 : 1);
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The file name part comes from the server config, so switching the configured file
        // changes the gear loaded for this unit.
        return "hundred_years_war:hyw/npc/japanese_onna_bugeisha/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    /**
     * The armour display, replacement and toggle hooks all return false.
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
