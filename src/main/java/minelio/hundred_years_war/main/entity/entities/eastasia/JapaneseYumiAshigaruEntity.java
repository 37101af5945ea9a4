/*
 * Defines a Japanese foot archer unit on the generic archer base. It keeps the archer attributes
 * and allows equipment levels 1 to 3. Each level maps to its own scroll item, and equipment is
 * loaded from the archer's JSON folder, whose file name the server config picks. The skin count is
 * fixed at two, and the armor display, replacement and toggle hooks are all turned off.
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

public class JapaneseYumiAshigaruEntity extends ArcherEntity {
    public JapaneseYumiAshigaruEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createArcherAttributes();
    }

    @Override
    public void setEquipmentLevel(int equipmentLevel) {
        // Clamps the level to 1 to 3, so 0 becomes 1 and 4 becomes 3; level 0 is never stored.
        super.setEquipmentLevel(Math.max(1, Math.min(3, equipmentLevel)));
    }

    @Override
    public Item getScrollType() {
        // The default returns the level 1 scroll, matching the lowest level the clamp allows.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_JAPANESE_YUMI_ASHIGARU_1.get();
            case 2 -> HywItemRegistry.SCROLL_JAPANESE_YUMI_ASHIGARU_2.get();
            case 3 -> HywItemRegistry.SCROLL_JAPANESE_YUMI_ASHIGARU_3.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_YUMI_ASHIGARU_1.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        return "hundred_years_war:hyw/npc/japanese_yumi_ashigaru/" + ServerModConfig.getCurrentEquipmentFileName();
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
