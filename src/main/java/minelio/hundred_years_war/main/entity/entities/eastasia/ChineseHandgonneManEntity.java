/*
 * Sets up a handgonne man variant on HandgonneManEntity that is fixed at equipment level 3. The
 * requested level is ignored, and the scroll is always the level 3 item. Equipment JSON is read
 * from a chinese_handgonne_man folder, using the file name from the server config. Intrinsic armor
 * is hidden, and its replacement and visibility toggle are disabled.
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

public class ChineseHandgonneManEntity extends HandgonneManEntity {

    public ChineseHandgonneManEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createHandgonneManAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // This unit always uses equipment level 3.
        super.setEquipmentLevel(3);
    }

    @Override
    public Item getScrollType() {
        // Both branches return the same scroll, so any stored level yields the level 3 item.
        return switch (getEquipmentLevel()) {
            case 3 -> HywItemRegistry.SCROLL_CHINESE_HANDGONNE_MAN_3.get();
            default -> HywItemRegistry.SCROLL_CHINESE_HANDGONNE_MAN_3.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The file name is fetched from ServerModConfig each time the path is built, while the
        // folder stays fixed.
        return "hundred_years_war:hyw/npc/chinese_handgonne_man/" + ServerModConfig.getCurrentEquipmentFileName();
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
