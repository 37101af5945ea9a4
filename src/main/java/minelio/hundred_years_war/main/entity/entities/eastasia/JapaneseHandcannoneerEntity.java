/*
 * Configures the handcannoneer as a matchlock unit locked to equipment level 3. Attributes come
 * from the matchlock builder, and gear comes from a config-selected JSON file. There is one
 * scroll, and the armour hooks are turned off.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.MatchlockManEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class JapaneseHandcannoneerEntity extends MatchlockManEntity {

    public JapaneseHandcannoneerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MatchlockManEntity.createMatchlockManAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Ignores the requested value, so the stored level is always 3 whatever a caller passes.
        super.setEquipmentLevel(3);
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The folder is fixed, and the file name comes from the server config each time the path
        // is built.
        return "hundred_years_war:hyw/npc/japanese_handcannoneer/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Override
    public int getSkinCounts() {
        return 2;
    }

    @Override
    public Item getScrollType() {
        // Both branches give the same scroll, so the result never depends on the stored level.
        return switch (getEquipmentLevel()) {
            case 3 -> HywItemRegistry.SCROLL_JAPANESE_HANDCANNONEER_3.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_HANDCANNONEER_3.get();
        };
    }

    /**
     * The armour display, replacement and visibility toggle hooks all return false for this unit.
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
