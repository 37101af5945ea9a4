/*
 * Defines a Japanese spearman unit on the generic spearman base. It keeps the spearman attributes
 * and allows equipment levels 0 to 3. Each level maps one-to-one to a scroll item, and equipment
 * is loaded from the spearman's JSON folder, whose file name the server config picks. The skin
 * count is fixed at two, and the armor display, replacement and toggle hooks are all turned off.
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

public class JapaneseSpearManEntity extends SpearManEntity {
    public JapaneseSpearManEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createSpearManAttributes();
    }

    @Override
    public void setEquipmentLevel(int equipmentLevel) {
        // Clamps the level to 0 to 3, so -2 becomes 0 and 9 becomes 3.
        super.setEquipmentLevel(Math.max(0, Math.min(3, equipmentLevel)));
    }

    @Override
    public Item getScrollType() {
        // Each clamped level picks its own scroll; the default falls back to the base scroll.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_JAPANESE_SPEAR_MAN.get();
            case 1 -> HywItemRegistry.SCROLL_JAPANESE_SPEAR_MAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_JAPANESE_SPEAR_MAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_JAPANESE_SPEAR_MAN_3.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_SPEAR_MAN.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The trailing file name comes from the server config.
        return "hundred_years_war:hyw/npc/japanese_spear_man/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Override
    public int getSkinCounts() {
        return 2;
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        // All three armor hooks return false, disabling default intrinsic armor, armor replacement
        // and visibility toggling.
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
