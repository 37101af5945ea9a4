/*
 * Configures the onna musha as a mounted archer rider with equipment levels 2 or 3 and two skins.
 * Attributes come from the mounted archer builder, and gear comes from a config-selected JSON
 * file. Each level has its own scroll, and the armour hooks are turned off.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedArcherRiderEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class JapaneseOnnaMushaEntity extends MountedArcherRiderEntity {

    public JapaneseOnnaMushaEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MountedArcherRiderEntity.createMountedArcherRiderAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Values below 3 store 2, and 3 or more store 3: 1 becomes 2 and 4 becomes 3.
        super.setEquipmentLevel(level >= 3 ? 3 : 2);
    }

    @Override
    protected String getEquipmentJsonPath() {
        // Only the trailing file name varies, taken from the server config when the path is built.
        return "hundred_years_war:hyw/npc/japanese_onna_musha/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Override
    public int getSkinCounts() {
        return 2;
    }

    @Override
    public Item getScrollType() {
        // Levels other than 2 or 3 fall back to the level 2 scroll.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_JAPANESE_ONNA_MUSHA_2.get();
            case 3 -> HywItemRegistry.SCROLL_JAPANESE_ONNA_MUSHA_3.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_ONNA_MUSHA_2.get();
        };
    }

    /**
     * The three armour hooks all return false here.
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
