/*
 * Desert raider warlord, drawn half again as large as a man, with two moves besides its sword
 * blows. Whirlwind: with an enemy close by, it spins for three seconds, striking everything within
 * three blocks every half second while it keeps walking. Slam: it seizes its target, lifts it
 * overhead as a passenger for a second and a half and hurls it down for double damage. The two
 * moves share one cooldown; both flags are synced for the poses, and the slam victim is drawn in
 * the boss's grip.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Runs both special moves from the server tick as a small state machine: an active slam is ticked
 * first, then an active whirlwind, then the shared cooldown counts down, and only once it is zero
 * is a new move chosen against the current target. Each move sets its synced flag when it starts,
 * then clears it and restarts the 200-tick cooldown when it ends; isWhirlwind and isSlamming read
 * those flags back. The slam victim is held in a field, and canAddPassenger lets a rider on only
 * while a slam is under way. cancelAttackCycle is called whenever a move starts.
 */
public class DesertRaiderBossEntity extends BaseCombatEntity implements HeavyUnit, CounterHeavy {
    /**
     * Set true for the 60 ticks of a spin and false when it ends, so clients can read the state
     * through isWhirlwind.
     */
    private static final EntityDataAccessor<Boolean> WHIRLWIND =
            SynchedEntityData.defineId(DesertRaiderBossEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> SLAMMING =
            SynchedEntityData.defineId(DesertRaiderBossEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Counted from the end of a move, not its start, because it is reset only when a move
     * finishes.
     */
    private static final int SKILL_COOLDOWN_TICKS = 200;
    private static final int WHIRLWIND_TICKS = 60;
    /**
     * With 60 whirlwind ticks and a hit every 10, one spin strikes six times.
     */
    private static final int WHIRLWIND_HIT_INTERVAL = 10;
    private static final double WHIRLWIND_RADIUS = 3.0D;
    private static final int SLAM_TICKS = 30;

    /**
     * Starts at half the full cooldown, so a newly created boss waits 100 ticks before its first
     * move.
     */
    private int skillCooldown = SKILL_COOLDOWN_TICKS / 2;
    private int whirlwindTicks;
    private int slamTicks;
    /**
     * Set only by a successful startSlam and cleared when tickSlam finishes; null at all other
     * times.
     */
    private LivingEntity slamVictim;

    public DesertRaiderBossEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createDesertRaiderBossAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(HywAttributes.ATTACK_REACH, 3.5);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(WHIRLWIND, false);
        builder.define(SLAMMING, false);
    }

    public boolean isWhirlwind() {
        return this.entityData.get(WHIRLWIND);
    }

    public boolean isSlamming() {
        return this.entityData.get(SLAMMING);
    }

    @Override
    public void tick() {
        super.tick();
        // Skill timers run on the server only and pause while isArmyRecallFrozen() is true, so a
        // lifted victim stays held until that ends.
        if (this.level().isClientSide || isArmyRecallFrozen()) {
            return;
        }
        // An active move returns early here, so the cooldown does not count down and no new move
        // can start during a slam or spin.
        if (slamTicks > 0) {
            tickSlam();
            return;
        }
        if (whirlwindTicks > 0) {
            tickWhirlwind();
            return;
        }
        if (skillCooldown > 0) {
            skillCooldown--;
            return;
        }
        LivingEntity target = getHywTarget();
        // With no live target, or when canExecuteCombatLogic refuses, the cooldown stays at zero
        // and this check repeats every tick.
        if (target == null || !target.isAlive() || !canExecuteCombatLogic()) {
            return;
        }
        // Worked cases: a target 2.5 blocks away and 1.8 tall is slammed on a winning coin flip
        // and spun otherwise, since 2.5 also passes the 4-block test; at 3.5 blocks only the
        // whirlwind can start; beyond 4 blocks nothing starts.
        double distance = this.distanceTo(target);
        // Close targets that can be lifted get slammed; a crowd or a mounted target gets the
        // whirlwind.
        if (distance <= 3.0D && !target.isPassenger() && !target.isVehicle()
                && target.getBbHeight() <= 2.2F && this.getRandom().nextBoolean()) {
            // If the target cannot be mounted, startSlam sets nothing and the cooldown stays at
            // zero, so a move is tried again on a later tick.
            startSlam(target);
        } else if (distance <= 4.0D) {
            whirlwindTicks = WHIRLWIND_TICKS;
            this.entityData.set(WHIRLWIND, true);
            cancelAttackCycle();
        }
    }

    private void tickWhirlwind() {
        // Decremented before the hit test, so hits land when the counter reads 50, 40, 30, 20, 10
        // and 0, the last on the final tick.
        whirlwindTicks--;
        // Adds 30 degrees of body yaw per tick, one full turn every 12 ticks.
        this.setYBodyRot(this.yBodyRot + 30.0F);
        if (whirlwindTicks % WHIRLWIND_HIT_INTERVAL == 0) {
            this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.5F, 0.6F);
            // The box grows 3 blocks each way horizontally but only 0.5 vertically, and each
            // victim found goes through doHurtTarget, taking a normal attack from the boss.
            for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class,
                    this.getBoundingBox().inflate(WHIRLWIND_RADIUS, 0.5, WHIRLWIND_RADIUS),
                    entity -> entity != this && entity.isAlive() && isValidOrForcedAttackTarget(entity))) {
                doHurtTarget(victim);
            }
        }
        if (whirlwindTicks == 0) {
            this.entityData.set(WHIRLWIND, false);
            // The cooldown starts only now, so the next move comes at least 200 ticks after the
            // spin ends.
            skillCooldown = SKILL_COOLDOWN_TICKS;
        }
    }

    private void startSlam(LivingEntity target) {
        // Forced riding makes the target the boss's passenger; on refusal no state is set and no
        // cooldown starts.
        if (!target.startRiding(this, true)) {
            return;
        }
        slamVictim = target;
        slamTicks = SLAM_TICKS;
        this.entityData.set(SLAMMING, true);
        cancelAttackCycle();
        this.getNavigation().stop();
    }

    /**
     * The victim is released and hurled down when the lift ends, or dropped early if it got off.
     */
    private void tickSlam() {
        slamTicks--;
        LivingEntity victim = slamVictim;
        // Held only while the victim is alive and still riding this boss; dismounting or death
        // ends the slam early, with no damage.
        boolean held = victim != null && victim.isAlive() && victim.getVehicle() == this;
        // Nothing else happens during the 30-tick lift; the throw comes on the tick the counter
        // reaches 0.
        if (held && slamTicks > 0) {
            return;
        }
        if (held) {
            victim.stopRiding();
            // Clearing invulnerableTime lets the throw land even if the victim was hurt moments
            // before.
            victim.invulnerableTime = 0;
            // Twice the ATTACK_DAMAGE attribute, 24 with the base value of 12, before the victim's
            // own reductions.
            victim.hurt(this.damageSources().mobAttack(this), (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.0F);
            // Adds 0.6 of downward speed on top of whatever motion the victim already has.
            victim.setDeltaMovement(victim.getDeltaMovement().add(0.0D, -0.6D, 0.0D));
            this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.4F);
        }
        // This reset runs whether or not the throw happened, so an escaped victim still costs the
        // boss its full cooldown.
        slamVictim = null;
        slamTicks = 0;
        this.entityData.set(SLAMMING, false);
        skillCooldown = SKILL_COOLDOWN_TICKS;
    }

    /**
     * Only a slam victim rides the boss, held high in front of it.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // With no slam running, the flag is false, the counter is 0 and slamVictim is null, so
        // every other rider is refused.
        return isSlamming() || slamTicks > 0 || passenger == slamVictim;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 14;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 8;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // Gives 20 to 29 ticks between normal attacks.
        return 20 + getRandom().nextInt(10);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.NETHERITE_SCIMITAR.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_DESERT_RAIDER_BOSS.get();
    }

    @Override
    public int getSkinCounts() {
        return 1;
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
