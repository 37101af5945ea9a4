/*
 * Defines a Japanese Shinto priest unit on the generic priest base. It keeps the priest attributes
 * and limits equipment to levels 2 and 3. Each level maps to its own scroll item, and equipment is
 * loaded from the priest's JSON folder. The skin count is fixed at two, and the armor display,
 * replacement and toggle hooks are turned off.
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

public class JapaneseShintoPriestEntity extends PriestEntity {
    public JapaneseShintoPriestEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createPriestAttributes();
    }

    @Override
    public void setEquipmentLevel(int equipmentLevel) {
        // Clamps the level to 2 to 3, so 0 becomes 2 and 7 becomes 3; levels 0 and 1 can never be
        // stored.
        super.setEquipmentLevel(Math.max(2, Math.min(3, equipmentLevel)));
    }

    @Override
    public Item getScrollType() {
        // Only levels 2 and 3 can occur after the clamp; the default falls back to the level 2
        // scroll.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_JAPANESE_SHINTO_PRIEST_2.get();
            case 3 -> HywItemRegistry.SCROLL_JAPANESE_SHINTO_PRIEST_3.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_SHINTO_PRIEST_2.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The path ends with the server-configured equipment file name.
        return "hundred_years_war:hyw/npc/japanese_shinto_priest/" + ServerModConfig.getCurrentEquipmentFileName();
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
