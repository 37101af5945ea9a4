/*
 * Skeleton siege engineer: crews siege engines like every engineer, with undead healing rules,
 * skeleton sounds and the skeleton engineer scrolls for levels 0 to 4.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Crewing logic stays in SiegeEngineerEntity; this subclass changes stats, tools, sounds and the
 * undead flag.
 */
public class HywSkeletonSiegeEngineerEntity extends SiegeEngineerEntity {
    public HywSkeletonSiegeEngineerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createHywSkeletonSiegeEngineerAttributes() {
        // Reach 2.5 and attack damage 2.0 give it only a weak melee of its own.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 2.5);
    }

    @Override
    protected void setDefaultEquipment() {
        // A stone axe in the main hand and a spyglass in the offhand, replacing whatever was held.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_AXE));
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SPYGLASS));
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // Healing and harming effects are swapped, as for vanilla undead.
        return true;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Skeleton sounds; the hurt sound ignores the damage source.
        return SoundEvents.SKELETON_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.SKELETON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SKELETON_DEATH;
    }

    @Override
    public Item getScrollType() {
        // Level 4 is the leather scroll; anything outside 0..4 returns null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SKELETON_SIEGE_ENGINEER.get();
            case 1 -> HywItemRegistry.SCROLL_SKELETON_SIEGE_ENGINEER_1.get();
            case 2 -> HywItemRegistry.SCROLL_SKELETON_SIEGE_ENGINEER_2.get();
            case 3 -> HywItemRegistry.SCROLL_SKELETON_SIEGE_ENGINEER_3.get();
            case 4 -> HywItemRegistry.SCROLL_SKELETON_SIEGE_ENGINEER_LEATHER.get();
            default -> null;
        };
    }
}
