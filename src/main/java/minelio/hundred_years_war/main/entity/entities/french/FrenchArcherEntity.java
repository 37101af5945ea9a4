/*
 * French archer unit built on the archer base, which supplies combat behaviour, attributes and the
 * equipment level. This class adds the "archer" id that FrenchUnit turns into an equipment path, a
 * scroll item picked from that level, and fixed answers for the three armor hooks.
 */
package minelio.hundred_years_war.main.entity.entities.french;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class FrenchArcherEntity extends ArcherEntity implements FrenchUnit {
    public FrenchArcherEntity(EntityType<? extends net.minecraft.world.entity.PathfinderMob> entityType,
                              net.minecraft.world.level.Level level) {
        super(entityType, level);
    }

    /**
     * Returns the base archer builder unchanged, so this unit gets no attribute values of its own.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return ArcherEntity.createArcherAttributes();
    }

    @Override
    public String getFrenchEquipmentId() {
        return "archer";
    }

    @Override
    public Item getScrollType() {
        // Levels 0, 1 and 2 give the plain, _1 and _2 archer scrolls and level 4 gives the leather
        // scroll. Level 3 or any other value yields null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_FRENCH_ARCHER.get();
            case 1 -> HywItemRegistry.SCROLL_FRENCH_ARCHER_1.get();
            case 2 -> HywItemRegistry.SCROLL_FRENCH_ARCHER_2.get();
            case 4 -> HywItemRegistry.SCROLL_FRENCH_ARCHER_LEATHER.get();
            default -> null;
        };
    }

    /**
     * This hook and the next two return false for every instance, whatever its level.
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
