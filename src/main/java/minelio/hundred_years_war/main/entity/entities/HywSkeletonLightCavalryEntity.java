/*
 * Skeleton light cavalry: the light lancer on a skeleton horse, with undead healing rules,
 * skeleton sounds and the skeleton light cavalry scrolls for levels 0 to 3.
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
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Keeps the light lancer rider's combat and only changes the horse, stats, sounds and scrolls.
 */
public class HywSkeletonLightCavalryEntity extends MountedLightLancerRiderEntity {
    public HywSkeletonLightCavalryEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Movement speed 0.35 and 28 health, above the foot skeleton's 0.26 and 20.
     */
    public static AttributeSupplier.Builder createSkeletonLightCavalryAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.MAX_HEALTH, 28.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 3.0);
    }

    /**
     * Rides a skeleton horse instead of a living one.
     */
    @Override
    protected AbstractHorse createHorseEntity() {
        // Builds a new skeleton horse from the registered type in the rider's own level; spawning
        // and mounting it are left to the base class.
        return HywEntityRegistry.HYW_SKELETON_HORSE.get().create(this.level());
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // Healing and harming effects are swapped for the rider.
        return true;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Skeleton sounds for the rider; the hurt sound ignores the damage source.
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
        // Only levels 0 to 3 exist here, with no leather tier; anything else returns null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SKELETON_LIGHT_CAVALRY.get();
            case 1 -> HywItemRegistry.SCROLL_SKELETON_LIGHT_CAVALRY_1.get();
            case 2 -> HywItemRegistry.SCROLL_SKELETON_LIGHT_CAVALRY_2.get();
            case 3 -> HywItemRegistry.SCROLL_SKELETON_LIGHT_CAVALRY_3.get();
            default -> null;
        };
    }
}
