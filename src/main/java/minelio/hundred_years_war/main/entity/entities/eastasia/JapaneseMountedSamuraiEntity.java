/*
 * Configures the mounted samurai as a lancer rider with equipment levels 2 or 3 and six skins.
 * Attributes come from the lancer rider builder, and gear comes from a config-selected JSON file.
 * Each level has its own scroll, the default charge weapon is always a yari, and the armour hooks
 * are turned off.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class JapaneseMountedSamuraiEntity extends MountedLancerRiderEntity {

    public JapaneseMountedSamuraiEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MountedLancerRiderEntity.createMountedLancerRiderAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Anything below 3 becomes 2, and anything at or above 3 becomes 3: 0 or 1 give 2, and 7
        // gives 3.
        super.setEquipmentLevel(level >= 3 ? 3 : 2);
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The folder is fixed, and the file name follows the server's current equipment file
        // setting.
        return "hundred_years_war:hyw/npc/japanese_mounted_samurai/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Override
    public int getSkinCounts() {
        return 6;
    }

    @Override
    public Item getScrollType() {
        // Levels other than 2 or 3 fall back to the level 2 scroll.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_JAPANESE_MOUNTED_SAMURAI_2.get();
            case 3 -> HywItemRegistry.SCROLL_JAPANESE_MOUNTED_SAMURAI_3.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_MOUNTED_SAMURAI_2.get();
        };
    }

    @Override
    protected ItemStack getDefaultChargeWeapon() {
        // A new yari stack is built on every call, whatever the equipment level.
        return new ItemStack(HywItemRegistry.JAPANESE_YARI.get());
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
