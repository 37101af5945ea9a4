/*
 * Defines an English longbowman on the generic archer, using the same attributes, equipment id and
 * default longbow as the English archer. It differs only in the scroll lookup, where only level 2
 * maps to a scroll. The Wynguard ranger extends this class and inherits everything but that
 * lookup.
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

public class EnglishLongbowmanEntity extends ArcherEntity implements EnglishUnit {

    public EnglishLongbowmanEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return ArcherEntity.createArcherAttributes();
    }

    @Override
    public String getEnglishEquipmentId() {
        return "english_longbowman";
    }

    @Override
    protected void setDefaultEquipment() {
        // The longbow is set after the parent's defaults so that it replaces whatever the parent
        // placed in the main hand.
        super.setDefaultEquipment();
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.LONGBOW.get()));
    }

    @Override
    public Item getScrollType() {
        // Every level except 2, including 0 and 4, returns null.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_ENGLISH_LONGBOWMAN_2.get();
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
