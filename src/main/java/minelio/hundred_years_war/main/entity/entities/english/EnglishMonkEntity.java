/*
 * Defines an English monk on the generic priest, reusing its attributes and returning false for
 * the three armor hooks. Its equipment id is "priest". It always returns the same scroll whatever
 * its equipment level.
 */
package minelio.hundred_years_war.main.entity.entities.english;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.PriestEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class EnglishMonkEntity extends PriestEntity implements EnglishUnit {

    public EnglishMonkEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PriestEntity.createPriestAttributes();
    }

    @Override
    public String getEnglishEquipmentId() {
        return "priest";
    }

    @Override
    public Item getScrollType() {
        // No level check here, so even an unusual level still gets a scroll rather than null.
        return HywItemRegistry.SCROLL_ENGLISH_MONK.get();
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
