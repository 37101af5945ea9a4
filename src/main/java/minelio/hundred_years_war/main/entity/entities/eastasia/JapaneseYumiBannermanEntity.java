/*
 * Defines a Japanese archer bannerman unit that reuses the generic archer base and its attributes.
 * Its equipment level is forced to 2, which gives it one scroll item. Equipment is loaded from its
 * own JSON folder. It has three skins, and the armor display, replacement and toggle hooks are
 * turned off.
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

public class JapaneseYumiBannermanEntity extends ArcherEntity {
    public JapaneseYumiBannermanEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createArcherAttributes();
    }

    @Override
    public void setEquipmentLevel(int equipmentLevel) {
        // Ignores the requested level and always stores 2.
        super.setEquipmentLevel(2);
    }

    @Override
    public Item getScrollType() {
        // Both branches return the level 2 scroll, because the level is fixed.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_JAPANESE_YUMI_BANNERMAN_2.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_YUMI_BANNERMAN_2.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The trailing file name comes from the server config.
        return "hundred_years_war:hyw/npc/japanese_yumi_bannerman/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Override
    public int getSkinCounts() {
        return 3;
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
