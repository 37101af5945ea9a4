/*
 * Configures the ozutsu unit as a handgonne man locked to equipment level 3 with two skins.
 * Attributes come from the handgonne builder, and gear comes from a config-selected JSON file. It
 * has a single scroll, and the armour hooks are turned off.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.HandgonneManEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class JapaneseOzutsuEntity extends HandgonneManEntity {

    public JapaneseOzutsuEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return HandgonneManEntity.createHandgonneManAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // The argument is ignored, so the stored level is always 3.
        super.setEquipmentLevel(3);
    }

    @Override
    protected String getEquipmentJsonPath() {
        // Only the file name part changes, following the server's current equipment file setting.
        return "hundred_years_war:hyw/npc/japanese_ozutsu/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Override
    public int getSkinCounts() {
        return 2;
    }

    @Override
    public Item getScrollType() {
        // Both branches return the same level 3 scroll.
        return switch (getEquipmentLevel()) {
            case 3 -> HywItemRegistry.SCROLL_JAPANESE_OZUTSU_3.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_OZUTSU_3.get();
        };
    }

    /**
     * All three armour hooks return false for this unit.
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
