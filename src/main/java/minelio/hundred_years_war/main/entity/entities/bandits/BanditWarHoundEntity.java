/*
 * Bandit war hound: a fast, lightly built attack dog that bites in quick succession. It carries no
 * equipment and uses wolf sounds; beastmasters bring them into battle, and it can also be summoned
 * from its own scroll.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Extends BaseCombatEntity directly rather than a soldier class, and unlike the bandit soldiers it
 * does not override the three equipment and armour hooks, so the base class's answers apply.
 */
public class BanditWarHoundEntity extends BaseCombatEntity implements LightUnit {
    public BanditWarHoundEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Speed 0.36 is the highest in this document (the assassin chief has 0.34), paired with the
     * shortest reach, 1.8, and the lowest health, 16.
     */
    public static AttributeSupplier.Builder createBanditWarHoundAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 16.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 1.8);
    }

    @Override
    protected void setDefaultEquipment() {
        // Both hands are emptied, so every attack it makes is made with no held item.
        this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        // An 8-tick attack animation; the damage delay below, 4 ticks, is exactly half of it.
        return 8;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 4;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // nextInt(6) yields 0 to 5, so the cooldown is 10 to 15 ticks, drawn fresh on each call;
        // for example, a roll of 3 gives 13 ticks.
        return 10 + getRandom().nextInt(6);
    }

    @Override
    protected void registerGoals() {
        // The parent's goals are registered first; then a water-avoiding stroll at speed modifier
        // 0.8 takes priority 5 and random look-around takes 6, and the goal selector prefers lower
        // numbers.
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // All three sounds are the vanilla wolf ones: growl when idle, plus hurt and death.
        return SoundEvents.WOLF_GROWL;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.WOLF_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WOLF_DEATH;
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_WAR_HOUND_1.get();
    }

    @Override
    public int getSkinCounts() {
        // Returns 1, the only count below 2 among the bandits here.
        return 1;
    }
}
