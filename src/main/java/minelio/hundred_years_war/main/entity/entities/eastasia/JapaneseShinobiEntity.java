/*
 * Defines a Japanese shinobi unit that reuses the desert raider assassin's behavior and
 * attributes. It overrides only its identity. Its equipment level is forced to 0, it has one
 * scroll item and its own equipment JSON folder. The skin count is fixed, and the armor display,
 * replacement and toggle hooks are all turned off.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class JapaneseShinobiEntity extends DesertRaiderAssassinEntity {
    public JapaneseShinobiEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createDesertRaiderAssassinAttributes();
    }

    @Override
    public void setEquipmentLevel(int equipmentLevel) {
        // Ignores the requested level and always stores 0, so the shinobi has exactly one
        // equipment tier.
        super.setEquipmentLevel(0);
    }

    @Override
    public Item getScrollType() {
        // Both branches return the same scroll, because the level is always 0.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_JAPANESE_SHINOBI.get();
            default -> HywItemRegistry.SCROLL_JAPANESE_SHINOBI.get();
        };
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The file name comes from the server config, so the loaded equipment can change with that
        // setting.
        return "hundred_years_war:hyw/npc/japanese_shinobi/" + ServerModConfig.getCurrentEquipmentFileName();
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
