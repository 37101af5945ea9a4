/*
 * Undead mount of the skeleton cavalry. It is a HywHorseEntity with the skeleton horse's
 * attributes, sounds and undead healing rules; owner, equipment tiers, horse armour, supply and
 * scroll recall work as for the horse, with the skeleton horse scrolls for tiers 0 to 3.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class HywSkeletonHorseEntity extends HywHorseEntity {
    public HywSkeletonHorseEntity(EntityType<? extends Horse> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createSkeletonHorseAttributes() {
        return SkeletonHorse.createAttributes();
    }

    @Override
    public Item getScrollType() {
        return switch (this.getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SKELETON_HORSE.get();
            case 1 -> HywItemRegistry.SCROLL_SKELETON_HORSE_1.get();
            case 2 -> HywItemRegistry.SCROLL_SKELETON_HORSE_2.get();
            case 3 -> HywItemRegistry.SCROLL_SKELETON_HORSE_3.get();
            default -> null;
        };
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        return true;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SKELETON_HORSE_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.SKELETON_HORSE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SKELETON_HORSE_DEATH;
    }
}
