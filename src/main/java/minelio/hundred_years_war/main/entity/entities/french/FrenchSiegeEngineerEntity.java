/*
 * French siege engineer built on the siege engineer base, which supplies behaviour, attributes and
 * the equipment level. It adds the "siege_engineer" id that FrenchUnit turns into an equipment
 * path, a level-based scroll, and constant false armor hooks.
 */
package minelio.hundred_years_war.main.entity.entities.french;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.SiegeEngineerEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class FrenchSiegeEngineerEntity extends SiegeEngineerEntity implements FrenchUnit {

    public FrenchSiegeEngineerEntity(EntityType<? extends PathfinderMob> entityType,
                                     net.minecraft.world.level.Level level) {
        super(entityType, level);
    }

    /**
     * Returns the base siege engineer builder unchanged.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return SiegeEngineerEntity.createSiegeEngineerAttributes();
    }

    @Override
    public String getFrenchEquipmentId() {
        return "siege_engineer";
    }

    @Override
    public Item getScrollType() {
        // Levels 1 and 2 give numbered scrolls and level 4 the leather one. Levels 0 and 3, like
        // any unlisted value, return null.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_FRENCH_SIEGE_ENGINEER_1.get();
            case 2 -> HywItemRegistry.SCROLL_FRENCH_SIEGE_ENGINEER_2.get();
            case 4 -> HywItemRegistry.SCROLL_FRENCH_SIEGE_ENGINEER_LEATHER.get();
            default -> null;
        };
    }

    /**
     * This hook and the next two always return false.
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
