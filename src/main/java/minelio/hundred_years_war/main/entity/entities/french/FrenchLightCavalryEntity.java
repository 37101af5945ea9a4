/*
 * French light cavalry built on the mounted light lancer rider base, which supplies riding
 * behaviour, attributes and the equipment level. It adds an equipment id, a scroll per level, and
 * constant false answers for the armor hooks.
 */
package minelio.hundred_years_war.main.entity.entities.french;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class FrenchLightCavalryEntity extends MountedLightLancerRiderEntity implements FrenchUnit {

    public FrenchLightCavalryEntity(EntityType<? extends PathfinderMob> entityType,
                                    net.minecraft.world.level.Level level) {
        super(entityType, level);
    }

    /**
     * Uses the mounted light lancer rider builder unchanged.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return MountedLightLancerRiderEntity.createMountedLightLancerRiderAttributes();
    }

    @Override
    public String getFrenchEquipmentId() {
        // Unlike the other French units, this id carries a "french_" prefix, so the path becomes
        // "hundred_years_war:hyw/npc/french_light_cavalry/" plus the configured file name.
        return "french_light_cavalry";
    }

    @Override
    public Item getScrollType() {
        // Levels are numbered from 1 here. Level 0 has no case and returns null, as do 4 and
        // above.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_FRENCH_LIGHT_CAVALRY_1.get();
            case 2 -> HywItemRegistry.SCROLL_FRENCH_LIGHT_CAVALRY_2.get();
            case 3 -> HywItemRegistry.SCROLL_FRENCH_LIGHT_CAVALRY_3.get();
            default -> null;
        };
    }

    /**
     * This hook and the next two return false for every instance.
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
