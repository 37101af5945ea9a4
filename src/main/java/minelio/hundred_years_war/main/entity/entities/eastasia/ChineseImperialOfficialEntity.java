/*
 * Priest-based unit that only ever holds equipment level 0 or 3. The level picks a matching scroll
 * item, and gear is read from a fixed unit folder joined with the server's current equipment file
 * name. Armour is hidden by default and can neither be replaced nor toggled.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.PriestEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Imperial Chinese Official, built on {@link PriestEntity}.
 */
public class ChineseImperialOfficialEntity extends PriestEntity {

    public ChineseImperialOfficialEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PriestEntity.createPriestAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Collapses any input to two tiers: 3 and above become 3, and everything lower (1, 2,
        // negatives) becomes 0.
        super.setEquipmentLevel(level >= 3 ? 3 : 0);
    }

    @Override
    public Item getScrollType() {
        // setEquipmentLevel only ever stores 0 or 3, so the default arm is a fallback to the base
        // scroll for any other stored value.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_CHINESE_IMPERIAL_OFFICIAL.get();
            case 3 -> HywItemRegistry.SCROLL_CHINESE_IMPERIAL_OFFICIAL_3.get();
            default -> HywItemRegistry.SCROLL_CHINESE_IMPERIAL_OFFICIAL.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The folder is fixed and only the file name follows the config, and the path is rebuilt
        // on every call.
        return "hundred_years_war:hyw/npc/chinese_imperial_official/" + ServerModConfig.getCurrentEquipmentFileName();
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
