/*
 * Defines English light cavalry on top of the mounted light lancer rider, reusing its attributes
 * and answering false to the three armor hooks. Its scroll lookup covers levels 1 to 3, unlike the
 * 0, 1 and 4 layout of the foot units. Nothing here limits which level may be set.
 */
package minelio.hundred_years_war.main.entity.entities.english;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class EnglishLightCavalryEntity extends MountedLightLancerRiderEntity implements EnglishUnit {

    public EnglishLightCavalryEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MountedLightLancerRiderEntity.createMountedLightLancerRiderAttributes();
    }

    @Override
    public String getEnglishEquipmentId() {
        return "english_light_cavalry";
    }

    @Override
    public Item getScrollType() {
        // Level 0, level 4 and anything outside 1 to 3 return null, so an unleveled rider has no
        // scroll.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_ENGLISH_LIGHT_CAVALRY_1.get();
            case 2 -> HywItemRegistry.SCROLL_ENGLISH_LIGHT_CAVALRY_2.get();
            case 3 -> HywItemRegistry.SCROLL_ENGLISH_LIGHT_CAVALRY_3.get();
            default -> null;
        };
    }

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
