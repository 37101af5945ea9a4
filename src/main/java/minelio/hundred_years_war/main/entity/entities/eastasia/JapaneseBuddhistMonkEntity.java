/*
 * Configures the monk as a priest unit whose equipment level is limited to 2 or 3. Attributes come
 * from the priest builder, and gear comes from a JSON file chosen by the server config. Each level
 * maps to its own recruitment scroll, and all three armour hooks are turned off.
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

public class JapaneseBuddhistMonkEntity extends PriestEntity {

    public JapaneseBuddhistMonkEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PriestEntity.createPriestAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Clamps into 2..3 before storing: 1 becomes 2 and 5 becomes 3.
        super.setEquipmentLevel(Math.max(2, Math.min(3, level)));
    }

    @Override
    protected String getEquipmentJsonPath() {
        // Only the file name comes from the server config, so changing the configured equipment
        // file switches every monk to a different file in this folder.
        return "hundred_years_war:hyw/npc/japanese_buddhist_monk/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Override
    public int getSkinCounts() {
        return 2;
    }

    @Override
    public Item getScrollType() {
        // Any level other than 2 or 3 falls back to the level 2 scroll, so a scroll is always
        // returned.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_JAPANESE_BUDDHIST_MONK_2.get();
            case 3 -> HywItemRegistry.SCROLL_JAPANESE_BUDDHIST_MONK_3.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_BUDDHIST_MONK_2.get();
        };
    }

    /**
     * All three armour hooks return false, so this unit opts out of each of them.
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
