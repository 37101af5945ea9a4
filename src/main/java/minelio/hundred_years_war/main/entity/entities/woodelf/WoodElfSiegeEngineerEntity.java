/*
 * Defines a wood elf militia unit that also counts as a SiegeEngineer, so goals that check for
 * that interface, such as automatic siege mounting, accept it. It uses the wood elf warrior's stat
 * block, carries an iron sword and a spyglass, and links to its own scroll item.
 */
package minelio.hundred_years_war.main.entity.entities.woodelf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Implementing SiegeEngineer is what passes the instanceof check in
 * AutoMountEngineerOperatedSiegeGoal.canMountSiege.
 */
public class WoodElfSiegeEngineerEntity extends MilitiaEntity implements SiegeEngineer {
    public WoodElfSiegeEngineerEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createWoodElfSiegeEngineerAttributes() {
        // Delegates to the warrior, so any change to warrior stats also changes this unit.
        return WoodElfWarriorEntity.createWoodElfWarriorAttributes();
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // The spyglass sits in the off hand, and all armour slots start empty.
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SPYGLASS));
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_WOOD_ELF_SIEGE_ENGINEER_2.get();
    }

    @Override
    public int getSkinCounts() {
        return 3;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return true;
    }
}
