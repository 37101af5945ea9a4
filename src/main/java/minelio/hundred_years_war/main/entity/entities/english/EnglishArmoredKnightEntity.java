/*
 * Defines an English armored knight on top of the mounted lancer rider, reusing its attributes and
 * answering false to the three armor hooks. The setEquipmentLevel override narrows every requested
 * level to 1 or 2 before the parent stores it. That is why the scroll lookup only needs cases for
 * those two levels.
 */
package minelio.hundred_years_war.main.entity.entities.english;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class EnglishArmoredKnightEntity extends MountedLancerRiderEntity implements EnglishUnit {

    public EnglishArmoredKnightEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return MountedLancerRiderEntity.createMountedLancerRiderAttributes();
    }

    @Override
    public String getEnglishEquipmentId() {
        return "english_armored_knight";
    }

    @Override
    public Item getScrollType() {
        // A null result comes only from a level that was set without passing through the override
        // below.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_ENGLISH_ARMORED_KNIGHT_1.get();
            case 2 -> HywItemRegistry.SCROLL_ENGLISH_ARMORED_KNIGHT_2.get();
            default -> null;
        };
    }

    @Override
    public void setEquipmentLevel(int level) {
        // Any value other than 1 becomes 2, so a request for 0 stores 2, 3 stores 2 and 1 stays 1.
        super.setEquipmentLevel(level == 1 ? 1 : 2);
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
