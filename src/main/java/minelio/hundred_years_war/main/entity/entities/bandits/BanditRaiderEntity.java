/*
 * Dual-sword melee bandit with two extra behaviours on top of the base combat entity. Outside the
 * Better Combat path, each main-hand hit lands at 80% damage and schedules an off-hand hit, also
 * at 80%, which tickOffhandStrike delivers a few ticks later. Separately, tickCharge lets it leap
 * at a target 3 to 12 blocks away, at most once every 80 ticks, and damage nearby enemies every
 * third tick while the charge lasts. Both behaviours run only on the server, and only the charge
 * state is written to save data.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceOrders;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class BanditRaiderEntity extends BaseCombatEntity implements LightUnit, CounterRanged {

    private static final float ATTACK_REACH = 2.5F;
    private static final float MOVEMENT_SPEED = 0.28f;
    /**
     * A fixed id lets performScaledAttack add and then remove exactly the same temporary damage
     * modifier.
     */
    private static final UUID DAMAGE_SCALE_MODIFIER = UUID.fromString("f9f2c1c7-1027-49ba-87a5-06bb3d92a3fd");
    /**
     * Lower bound on the off-hand delay. With the default 6-tick swing, (6+1)/2 = 3, so this floor
     * of 6 is what normally applies.
     */
    private static final int MIN_OFFHAND_ATTACK_DELAY = 6;
    
    /**
     * -1 means no off-hand strike is pending.
     */
    private int offhandAttackDelay = -1;
    private LivingEntity offhandAttackTarget;
    /**
     * Ticks until another charge may start. It is set to 80 when a charge starts and keeps
     * counting down during the charge.
     */
    private int chargeCooldown = 0;
    /**
     * Ticks left in the current charge, starting from 15.
     */
    private int chargeTicks = 0;
    private boolean performingCharge = false;

    public BanditRaiderEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createBanditRaiderAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected boolean showIntrinsicArmorByDefault() {
        return false;
    }

    @Override
    protected boolean allowArmorReplacement() {
        return true;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 8;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 4;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 6;
    }

    @Override
    public double getRangedDamageModifier() {
        return 1.3D;
    }

    @Override
    public double getDodgeChance() {
        double chance = super.getDodgeChance();
        // A non-positive dodge chance from the base is replaced by a 30% default; any positive
        // base value is kept.
        return chance > 0 ? chance : 0.3D;
    }

    @Override
    public void tick() {
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();
        // Both timers advance only on the server and only when not recall-frozen.
        if (!this.level().isClientSide) {
            tickOffhandStrike();
            tickCharge();
        }
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.IRON_SWORD));
    }

    @Override
    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        super.setEquipmentFromLevelData(levelData);
        // An off-hand weapon from the level data replaces the default sword. An empty list, or an
        // option that yields an empty stack, leaves the off hand as it was.
        List<EquipmentOption> offHandOptions = levelData.getOffHandWeapon();
        if (offHandOptions != null && !offHandOptions.isEmpty()) {
            EquipmentOption option = selectRandomItem(offHandOptions);
            ItemStack stack = createItemStack(option);
            if (!stack.isEmpty()) {
                this.setItemSlot(EquipmentSlot.OFFHAND, stack);
            }
        }
    }

    private void tickOffhandStrike() {
        // When Better Combat handles attacks, any pending scripted off-hand strike is discarded so
        // the two systems do not both strike.
        if (usingBetterCombat()) {
            this.offhandAttackDelay = -1;
            this.offhandAttackTarget = null;
            return;
        }
        // Counts down to 0, strikes if the target is still alive, then always resets to -1, so
        // each schedule fires at most once.
        if (this.offhandAttackDelay > 0) {
            this.offhandAttackDelay--;
            if (this.offhandAttackDelay == 0 && this.offhandAttackTarget != null && this.offhandAttackTarget.isAlive()) {
                this.swing(InteractionHand.OFF_HAND, true);
                this.performScaledAttack(this.offhandAttackTarget, 0.8F);
            }
            if (this.offhandAttackDelay == 0) {
                this.offhandAttackDelay = -1;
                this.offhandAttackTarget = null;
            }
        } else if (this.offhandAttackTarget != null && !this.offhandAttackTarget.isAlive()) {
            this.offhandAttackTarget = null;
            this.offhandAttackDelay = -1;
        }
    }

    private void tickCharge() {
        if (this.chargeCooldown > 0) {
            this.chargeCooldown--;
        }
        if (this.performingCharge) {
            if (this.chargeTicks > 0) {
                this.chargeTicks--;
                // From 15, the decremented value hits multiples of 3 at 12, 9, 6, 3 and 0, which
                // gives up to five damage pulses. Nothing stops the same entity from being hit by
                // every pulse.
                if (this.chargeTicks % 3 == 0) {
                    this.dealChargeDamage();
                }
                // Touching ground ends the charge only in its last four ticks, so landing early in
                // the leap does not cut it short.
                if (this.onGround() && this.chargeTicks < 5) {
                    this.performingCharge = false;
                    stopCombatChargeSound();
                }
            } else {
                // If the raider is still airborne when the ticks run out, the charge ends on the
                // following tick.
                this.performingCharge = false;
                stopCombatChargeSound();
            }
        } else if (this.chargeCooldown <= 0) {
            tryStartCharge();
        }
    }

    private void tryStartCharge() {
        LivingEntity target = getHywTargetForPursuitMovement();
        if (target == null || !target.isAlive() || this.isPassenger()) {
            return;
        }
        if (!CombatSurfaceOrders.mayPursue(this, target)) {
            return;
        }
        double distanceSq = this.distanceToSqr(target);
        // Charges only between 3 and 12 blocks away; 9 and 144 are those distances squared.
        if (distanceSq < 9.0D || distanceSq > 144.0D) {
            return;
        }
        if (!this.onGround()) {
            return;
        }
        Vec3 dir = new Vec3(target.getX() - this.getX(), 0.0D, target.getZ() - this.getZ());
        // Skips the leap when the horizontal offset is under 0.01 blocks, that is, when the target
        // is almost straight above or below.
        if (dir.lengthSqr() < 1.0E-4D) {
            return;
        }
        this.performDirectionalLeap(dir, 1.35D, 0.35D);
        this.chargeTicks = 15;
        this.performingCharge = true;
        playCombatChargeSound();
        // The cooldown starts with the charge, so the next one can begin 80 ticks after this one
        // began, or 65 ticks after a full 15-tick charge ends.
        this.chargeCooldown = 80;
        this.spawnChargeParticles();
    }

    private void spawnChargeParticles() {
        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.2, this.getZ(), 8, 0.2, 0.0D, 0.2, 0.0D);
        }
    }

    private void dealChargeDamage() {
        // Targets every enemy inside the bounding box grown by 1.5 blocks. ServerRelationHelper
        // decides what counts as an enemy, and isEnemyTarget excludes the raider itself.
        AABB box = this.getBoundingBox().inflate(1.5D);
        List<LivingEntity> targets = this.level().getEntitiesOfClass(LivingEntity.class, box, this::isEnemyTarget);
        if (!targets.isEmpty()) {
            playCombatMeleeSound(InteractionHand.MAIN_HAND);
        }
        for (LivingEntity living : targets) {
            // Damage is 90% of the current attack-damage attribute, so equipment and modifiers
            // scale it. A knockback of 0.4 pushes each victim away from the raider.
            living.hurt(this.damageSources().mobAttack(this), (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.9f));
            living.knockback(0.4000000059604645D, this.getX() - living.getX(), this.getZ() - living.getZ());
        }
    }

    private boolean isEnemyTarget(LivingEntity living) {
        if (living == this) {
            return false;
        }
        return ServerRelationHelper.isEnemyRelation(this, living);
    }

    private void scheduleOffhandStrike(LivingEntity target) {
        this.offhandAttackTarget = target;
        int mainSwingDuration = getSwingDurationTicks();
        // The delay is half the swing duration, rounded up, with a floor of 6. For example, mining
        // fatigue at amplifier 3 gives a 14-tick swing, and (14+1)/2 = 7 ticks.
        this.offhandAttackDelay = Math.max(MIN_OFFHAND_ATTACK_DELAY, (mainSwingDuration + 1) / 2);
    }

    private boolean performScaledAttack(LivingEntity target, float multiplier) {
        AttributeInstance attributeInstance = this.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeModifier modifier = null;
        if (attributeInstance != null) {
            // ADD_MULTIPLIED_TOTAL with multiplier - 1 scales final damage by the multiplier: 0.8
            // becomes -0.2, which means 80% damage.
            modifier = new AttributeModifier(AttributeModifierIdUtil.id(DAMAGE_SCALE_MODIFIER), multiplier - 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            attributeInstance.addTransientModifier(modifier);
        }
        // Calls the parent's doHurtTarget directly, bypassing this class's override, so the scaled
        // hit never schedules another off-hand strike.
        boolean success = super.doHurtTarget(target);
        if (attributeInstance != null && modifier != null) {
            // The modifier is removed right after the hit, so the reduction applies only to this
            // one attack.
            attributeInstance.removeModifier(modifier);
        }
        return success;
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        if (usingBetterCombat()) {
            return super.doHurtTarget(entity);
        }
        // Non-living entities get an ordinary unscaled hit with no off-hand follow-up.
        if (entity instanceof LivingEntity living) {
            boolean success = performScaledAttack(living, 0.8F);
            // A follow-up is scheduled only if the first hit did not kill. A later hit before it
            // fires replaces the target and restarts the delay.
            if (living.isAlive()) {
                this.scheduleOffhandStrike(living);
            }
            return success;
        }
        return super.doHurtTarget(entity);
    }

    @Override
    protected boolean allowBetterCombatAttack() {
        return true;
    }

    @Override
    protected boolean allowEpicFightAttack() {
        return false;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.85D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_RAIDER_2.get();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the charge state is saved, so a pending off-hand strike is lost on reload.
        tag.putInt("ChargeCooldown", this.chargeCooldown);
        tag.putBoolean("PerformingCharge", this.performingCharge);
        tag.putInt("ChargeTicks", this.chargeTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.chargeCooldown = tag.getInt("ChargeCooldown");
        this.performingCharge = tag.getBoolean("PerformingCharge");
        this.chargeTicks = tag.getInt("ChargeTicks");
    }

    public boolean isCharging() {
        return this.performingCharge;
    }

    @Override
    public int getSkinCounts() {
        return 3;
    }

    private int getSwingDurationTicks() {
        // Swing length in ticks: a base of 6, shortened by 1 + the dig-speed amplifier, or
        // lengthened by 2 per mining-fatigue level. Dig speed is checked first if both effects are
        // present. For example, amplifier 0 of dig speed gives 5 ticks.
        if (MobEffectUtil.hasDigSpeed(this)) {
            return 6 - (1 + MobEffectUtil.getDigSpeedAmplification(this));
        } else if (this.hasEffect(MobEffects.DIG_SLOWDOWN)) {
            return 6 + (1 + this.getEffect(MobEffects.DIG_SLOWDOWN).getAmplifier()) * 2;
        }
        return 6;
    }
}
