/*
 * Desert raider sand dancer: a quick dual-blade fighter. When a target comes close and its
 * cooldown has run out, it spins for a second and a half, cutting every enemy around it three
 * times, then rests for eight seconds; the synced spin flag drives the spinning pose. Standing idle
 * it spreads its arms, a pose the client blends in and out smoothly.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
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
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Standalone melee unit built on BaseCombatEntity, tagged LightUnit and CounterRanged. Its own
 * code is the server spin attack and the client idle-pose blend in tick.
 */
public class DesertRaiderSandDancerEntity extends BaseCombatEntity implements LightUnit, CounterRanged {
    /**
     * Synced so the client can show the spin pose. Only the server tick writes it.
     */
    private static final EntityDataAccessor<Boolean> SPINNING =
            SynchedEntityData.defineId(DesertRaiderSandDancerEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Checked with distanceTo against the current target before a spin starts.
     */
    private static final double SPIN_TRIGGER_RANGE = 3.0D;
    /**
     * The bounding box grows 2.2 blocks sideways and 0.5 vertically for each hit search.
     */
    private static final double SPIN_RADIUS = 2.2D;
    /**
     * Hits fall when spinTicks reaches 20, 10 and 0. From 30, that gives exactly three sweeps, 10
     * ticks apart.
     */
    private static final int SPIN_DURATION_TICKS = 30;
    private static final int SPIN_HIT_INTERVAL = 10;
    /**
     * Starts only when a spin ends, so spins are at least 160 ticks apart.
     */
    private static final int SPIN_COOLDOWN_TICKS = 160;
    /**
     * Share of the idle spread pose gained or lost per client tick.
     */
    private static final float SPREAD_BLEND_STEP = 0.15F;

    private int spinTicks;
    /**
     * Starts at 80, so a new or reloaded dancer waits 80 ticks before its first spin; the field is
     * not saved.
     */
    private int spinCooldown = SPIN_COOLDOWN_TICKS / 2;
    private float spreadBlend;
    /**
     * The blend of the previous client tick, kept so rendering can interpolate between ticks.
     */
    private float previousSpreadBlend;
    /**
     * Last permission the model passed in; the client tick moves the blend toward it.
     */
    private boolean spreadAllowed;

    public DesertRaiderSandDancerEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createDesertRaiderSandDancerAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 22.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 2.5);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SPINNING, false);
    }

    public boolean isSpinning() {
        return this.entityData.get(SPINNING);
    }

    /**
     * Interpolated share (0 to 1) of the idle spread pose for rendering; the model passes whether
     * the pose is allowed right now.
     */
    public float getClientIdleSpreadPoseBlend(boolean allowed, float partialTick) {
        // Only stored here; the blend moves on the next client tick, so a change takes effect one
        // tick later.
        this.spreadAllowed = allowed;
        // Example: previous 0.3, current 0.45 and partialTick 0.5 give 0.375.
        return Mth.lerp(partialTick, previousSpreadBlend, spreadBlend);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            previousSpreadBlend = spreadBlend;
            // Moves 0.15 per tick, clamped to 0..1. Going from 0 to 1 takes seven ticks (0.15 × 7
            // = 1.05, clamped to 1). The return keeps clients out of the combat code below.
            spreadBlend = Mth.clamp(spreadBlend + (spreadAllowed ? SPREAD_BLEND_STEP : -SPREAD_BLEND_STEP), 0.0F, 1.0F);
            return;
        }
        // While frozen, neither the cooldown nor a running spin advances.
        if (isArmyRecallFrozen()) {
            return;
        }
        // This also counts during a spin, but the spin's end resets the cooldown to the full 160.
        if (spinCooldown > 0) {
            spinCooldown--;
        }
        if (spinTicks > 0) {
            spinTicks--;
            // 40 degrees per tick over 30 ticks is 1200 degrees, about three and a third turns.
            this.setYBodyRot(this.yBodyRot + 40.0F);
            if (spinTicks % SPIN_HIT_INTERVAL == 0) {
                this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 1.2F);
                // Every living entity in the box except itself that passes
                // isValidOrForcedAttackTarget is struck through the normal doHurtTarget, once per
                // sweep.
                for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class,
                        this.getBoundingBox().inflate(SPIN_RADIUS, 0.5, SPIN_RADIUS),
                        entity -> entity != this && entity.isAlive() && isValidOrForcedAttackTarget(entity))) {
                    doHurtTarget(victim);
                }
            }
            // After the last sweep at 0, the pose flag is cleared and the full cooldown begins.
            if (spinTicks == 0) {
                this.entityData.set(SPINNING, false);
                spinCooldown = SPIN_COOLDOWN_TICKS;
            }
            // While spinning, no new spin can begin.
            return;
        }
        LivingEntity target = getHywTarget();
        // All conditions must hold: cooldown at 0, a live target within 3.0 blocks, and
        // canExecuteCombatLogic.
        if (spinCooldown == 0 && target != null && target.isAlive() && canExecuteCombatLogic()
                && this.distanceTo(target) <= SPIN_TRIGGER_RANGE) {
            spinTicks = SPIN_DURATION_TICKS;
            this.entityData.set(SPINNING, true);
            // Stops any ordinary attack in progress so it does not overlap the spin.
            cancelAttackCycle();
        }
    }

    @Override
    public int getBaseAttackAnimationTime() {
        // An 8-tick swing, with damage dealt 4 ticks in.
        return 8;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 4;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // nextInt(6) adds 0 to 5, so the cooldown falls between 10 and 15 ticks.
        return 10 + getRandom().nextInt(6);
    }

    @Override
    protected void setDefaultEquipment() {
        // One scimitar in each hand.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.IRON_SCIMITAR.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(HywItemRegistry.IRON_SCIMITAR.get()));
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Added after the superclass goals, at priorities 5 to 7. It strolls at 0.75 speed while
        // avoiding water and looks at players within 4 blocks.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_DESERT_RAIDER_SAND_DANCER.get();
    }

    @Override
    public int getSkinCounts() {
        // Only two skin variants, unlike the six of the other desert raiders.
        return 2;
    }

    /**
     * Weapon replacement off, intrinsic armour hidden by default, armour replacement on.
     */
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
