/*
 * Defines a Japanese mounted bannerman unit that reuses the mounted lancer rider base and its
 * attributes. Its equipment level is forced to 2, so it has a single scroll item. Equipment is
 * loaded from its own JSON folder. It has three skins, and the armor display, replacement and
 * toggle hooks are turned off.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class JapaneseUmaBannermanEntity extends MountedLancerRiderEntity {
    public JapaneseUmaBannermanEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMountedLancerRiderAttributes();
    }

    @Override
    public void setEquipmentLevel(int equipmentLevel) {
        // Ignores the argument and always stores 2, the only tier this unit supports.
        super.setEquipmentLevel(2);
    }

    @Override
    public Item getScrollType() {
        // Both branches return the level 2 scroll, because no other level can be stored.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_JAPANESE_UMA_BANNERMAN_2.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_UMA_BANNERMAN_2.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The trailing file name comes from the server config.
        return "hundred_years_war:hyw/npc/japanese_uma_bannerman/" + ServerModConfig.getCurrentEquipmentFileName();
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
