/*
 * Defines an English archer that reuses the generic archer's behaviour and attributes and adds the
 * English-side details. These are an equipment id that EnglishUnit turns into a resource path, a
 * longbow put in the main hand when default equipment is applied, and a scroll item chosen by
 * equipment level. All three armor hooks answer false.
 */
package minelio.hundred_years_war.main.entity.entities.english;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class EnglishArcherEntity extends ArcherEntity implements EnglishUnit {

    public EnglishArcherEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return ArcherEntity.createArcherAttributes();
    }

    @Override
    public String getEnglishEquipmentId() {
        // This id is also returned by the longbowman and the siege engineer, so all three build
        // the same equipment path.
        return "english_longbowman";
    }

    @Override
    protected void setDefaultEquipment() {
        // The parent runs first so that the longbow then replaces whatever the parent put in the
        // main hand.
        super.setDefaultEquipment();
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.LONGBOW.get()));
    }

    @Override
    public Item getScrollType() {
        // Only levels 0, 1 and 4 have scrolls; levels 2, 3 or any other value return null, so
        // callers must cope with no scroll.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_ENGLISH_ARCHER.get();
            case 1 -> HywItemRegistry.SCROLL_ENGLISH_ARCHER_1.get();
            case 4 -> HywItemRegistry.SCROLL_ENGLISH_ARCHER_LEATHER.get();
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
