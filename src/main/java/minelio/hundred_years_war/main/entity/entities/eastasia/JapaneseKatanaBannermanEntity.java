/*
 * Configures the katana bannerman as a samurai subtype locked to equipment level 2 with three
 * skins. Its attributes are built directly from the heavy infantry builder. Gear comes from a
 * config-selected JSON file, and there is one scroll, with the armour hooks turned off.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class JapaneseKatanaBannermanEntity extends JapaneseSamuraiEntity {

    public JapaneseKatanaBannermanEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Uses the heavy infantry builder directly rather than one from the parent samurai class.
        return EastAsianHeavyInfantryEntity.createHeavyInfantryAttributes();
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Discards the argument, so every call stores level 2.
        super.setEquipmentLevel(2);
    }

    @Override
    protected String getEquipmentJsonPath() {
        // Only the file name part of this path varies, following the server config.
        return "hundred_years_war:hyw/npc/japanese_katana_bannerman/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Override
    public int getSkinCounts() {
        return 3;
    }

    @Override
    public Item getScrollType() {
        // Both branches return the level 2 scroll, so the stored level never changes the result.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_JAPANESE_KATANA_BANNERMAN_2.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_KATANA_BANNERMAN_2.get();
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
