/*
 * Defines a fire-immune undead melee unit for BaseCombatEntity that wears a stone sword and
 * chainmail and adds a wither effect to each hit that lands. Its base stats come from
 * createHywWitherSkeletonAttributes, and its attack timing comes from the tick overrides. Damage
 * multipliers against light, heavy, ranged and siege targets are supplied through its tag
 * interfaces. Goals are added after the base goals, and the scroll item it maps to follows its
 * equipment level.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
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

import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class HywWitherSkeletonEntity extends BaseCombatEntity implements HeavyUnit, CounterLight, CounterRanged, CounterSiege, Mountable {

    /**
     * Passed into the HywAttributes.ATTACK_REACH attribute in createHywWitherSkeletonAttributes.
     */
    private static final float ATTACK_REACH = 2.5f;
    private static final float MOVEMENT_SPEED = 0.28f;

    public HywWitherSkeletonEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 6;
    }

    @Override
    public int getAttackDamageTickDelay() {
        // Damage tick delay of 5, one tick shorter than the 6-tick base animation returned above.
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        Random random = new Random();
        // A fresh Random is made on each call, and nextInt(10) yields 0 to 9, so the cooldown
        // falls between 10 and 19 ticks.
        return 10 + random.nextInt(10);
    }

    /**
     * Starts from the mob defaults and overrides them. Melee damage is a flat 1.0 with 40 health
     * and 0.2 knockback resistance, so most of the threat comes from the wither effect in
     * doHurtTarget.
     */
    public static AttributeSupplier.Builder createHywWitherSkeletonAttributes() {
        return createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0)
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public double getLightDamageModifier() { return 1.5; }

    @Override
    public double getHeavyDamageModifier() {
        // At 0.8 this is the only multiplier below 1, so it is weaker against heavy units.
        return 0.8;
    }

    @Override
    public double getRangedDamageModifier() {
        return 1.5;
    }

    @Override
    public double getSiegeDamageModifier() {
        return 1.5;
    }

    @Override
    protected boolean isSunBurnTick() {
        // Returning false means the vanilla daylight-burning check never fires, so this undead
        // unit never burns in the sun.
        return false;
    }

    @Override
    public void tick() {
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();
    }

    @Override
    protected void setDefaultEquipment(){
        // Set default equipment to a stone sword, chainmail helmet, and chainmail chestplate

        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
        // Only the main hand, head and chest slots are set, and the other slots keep whatever they
        // held before.
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        boolean success = super.doHurtTarget(entity);
        // The effect is added only when the base attack reports success and the target is a
        // LivingEntity, so misses and non-living targets get nothing.
        if (success && entity instanceof LivingEntity livingEntity) {
            // 100 ticks is five seconds of Wither at amplifier 0, which is level I.
            livingEntity.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0));
        }
        return success;
    }

    @Override
    protected void registerGoals() {
        // Base goals are registered first, then stroll, look-at-player and look-around at
        // priorities 5 to 7. A lower number means higher priority in the goal selector.
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.WITHER_SKELETON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WITHER_SKELETON_DEATH;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.WITHER_SKELETON_AMBIENT;
    }

    @Override
    public Item getScrollType() {
        // Equipment levels 0 to 3 each map to their own scroll item, and any other level yields
        // null.
        return switch (this.getEquipmentLevel()) {
            case 0 ->  HywItemRegistry.SCROLL_WITHER_SKELETON.get();
            case 1 ->  HywItemRegistry.SCROLL_WITHER_SKELETON_1.get();
            case 2 ->  HywItemRegistry.SCROLL_WITHER_SKELETON_2.get();
            case 3 ->  HywItemRegistry.SCROLL_WITHER_SKELETON_3.get();
            default -> null;
        };
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // Returning true makes healing effects harm it and harming effects heal it, as for vanilla
        // undead.
        return true;
    }
}
