/*
 * Defines an English siege engineer on the generic siege engineer, reusing its attributes and
 * answering false to the three armor hooks. It borrows the longbowman's equipment id and puts a
 * longbow in the main hand when default equipment is applied. Its scroll item depends on the
 * equipment level.
 */
package minelio.hundred_years_war.main.entity.entities.english;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.SiegeEngineerEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class EnglishSiegeEngineerEntity extends SiegeEngineerEntity implements EnglishUnit {

    public EnglishSiegeEngineerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return SiegeEngineerEntity.createSiegeEngineerAttributes();
    }

    @Override
    public String getEnglishEquipmentId() {
        // Shared with the archer and longbowman, so the siege engineer resolves to the same
        // equipment folder as they do.
        return "english_longbowman";
    }

    @Override
    protected void setDefaultEquipment() {
        // The parent fills its defaults first, and the longbow then overwrites whatever the main
        // hand held.
        super.setDefaultEquipment();
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.LONGBOW.get()));
    }

    @Override
    public Item getScrollType() {
        // Levels 1, 2 and 4 map to scrolls; level 0, level 3 and any other value return null.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_ENGLISH_SIEGE_ENGINEER_1.get();
            case 2 -> HywItemRegistry.SCROLL_ENGLISH_SIEGE_ENGINEER_2.get();
            case 4 -> HywItemRegistry.SCROLL_ENGLISH_SIEGE_ENGINEER_LEATHER.get();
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
