/*
 * Skeleton foot soldier of the undead: a sword-armed melee unit that heals from harming and is
 * hurt by healing, with skeleton sounds. It never burns in daylight. Equipment levels 0 to 4 map
 * to the skeleton scrolls.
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
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * LightUnit and Mountable are tags read elsewhere; this class adds no code for them.
 */
public class HywSkeletonEntity extends BaseCombatEntity implements LightUnit, Mountable {
    public HywSkeletonEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Follow range 20 and reach 2.5 make it a close-in fighter that only notices nearby foes.
     */
    public static AttributeSupplier.Builder createHywSkeletonAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 2.5);
    }

    @Override
    protected void setDefaultEquipment() {
        // A stone sword in the main hand; the offhand is emptied.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        // A 10-tick animation with the hit at tick 5, its midpoint.
        return 10;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // nextInt(8) gives 0..7, so the cooldown is 14 to 21 ticks, quicker than the giant's 30 to
        // 39.
        return 14 + getRandom().nextInt(8);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Wanders at 0.7 of its speed while avoiding water (priority 5), watches players within 4
        // blocks (6), and looks around idly (7); these run after the base goals claim the entity.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.7D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // Healing and harming effects are swapped, as for vanilla undead.
        return true;
    }

    @Override
    protected SoundEvent getAmbientSound() {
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
        // Levels 0 to 3 map to numbered scrolls and 4 to the leather one; other levels return
        // null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SKELETON.get();
            case 1 -> HywItemRegistry.SCROLL_SKELETON_1.get();
            case 2 -> HywItemRegistry.SCROLL_SKELETON_2.get();
            case 3 -> HywItemRegistry.SCROLL_SKELETON_3.get();
            case 4 -> HywItemRegistry.SCROLL_SKELETON_LEATHER.get();
            default -> null;
        };
    }
}
