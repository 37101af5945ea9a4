/*
 * Skeleton mage of the Iron's Spellbooks compat set: an undead iron mage with skeleton sounds that
 * heals from harming and is hurt by healing.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Uses IronMageEntity's spellcasting as is, changing stats, the undead flag, sounds and the
 * scroll.
 */
public class HywSkeletonMageEntity extends IronMageEntity {
    public HywSkeletonMageEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * The same numbers as the base iron mage's attributes: reach 24, ranged damage 5.0, health 20.
     */
    public static AttributeSupplier.Builder createHywSkeletonMageAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 24.0)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 5.0);
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // Healing and harming effects are swapped, as for vanilla undead.
        return true;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Skeleton sounds; the hurt sound does not depend on the damage source.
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
        // One scroll whatever the equipment level.
        return HywItemRegistry.SCROLL_HYW_SKELETON_MAGE.get();
    }
}
