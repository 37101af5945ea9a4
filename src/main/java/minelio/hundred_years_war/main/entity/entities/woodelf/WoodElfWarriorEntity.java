/*
 * Wood elf warrior: a nimble spear fighter of the wood elves, built on the spearman. Its stat
 * block is shared with the wood elf siege engineer.
 */
package minelio.hundred_years_war.main.entity.entities.woodelf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Builds on SpearManEntity and replaces only its stat block, its starting kit, its skin count, its
 * rules for equipment and armor, and its scroll item.
 */
public class WoodElfWarriorEntity extends SpearManEntity {
    public WoodElfWarriorEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Fast and lightly protected: speed 0.32, 24 health and 1 armor, with 4.5 melee damage and a
     * 3.5-block reach suited to a pike.
     */
    public static AttributeSupplier.Builder createWoodElfWarriorAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.ATTACK_DAMAGE, 4.5)
                .add(Attributes.ARMOR, 1.0)
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 3.5);
    }

    @Override
    protected void setDefaultEquipment() {
        // Each slot is set explicitly, so whatever the spearman's defaults put there is
        // overwritten, leaving only an iron pike and empty armor slots.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.IRON_PIKE.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        // The scroll item here is the second wood elf warrior scroll.
        return HywItemRegistry.SCROLL_WOOD_ELF_WARRIOR_2.get();
    }

    @Override
    public int getSkinCounts() {
        // Two skins are available to pick from for this unit.
        return 2;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        // The pike stays fixed as held equipment, while worn armor can still be replaced.
        return false;
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        // The empty armor slots show no intrinsic armor unless something turns it on.
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return true;
    }
}
