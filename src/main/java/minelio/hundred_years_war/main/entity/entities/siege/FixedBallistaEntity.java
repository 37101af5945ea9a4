/*
 * Implements a stationary ballista turret whose base yaw is captured once on the server and then
 * held fixed, while a turret head turns up to 90 degrees either side of it and pitches between -80
 * and 45 degrees. Before it can fight, an operating engineer or player must run a setup countdown
 * of 1200 ticks, during which targets are cleared and the turret does not aim. Once set up, each
 * server tick slews the turret toward the AI target or the player's aim point, and shots leave
 * only when yaw and pitch are both within 3 degrees of the solved aim. Launch pitch is solved
 * iteratively from the moving muzzle position. Yaw, pitch, setup progress and bolt visibility live
 * in synched entity data for the client to read.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.projectile.FixedBallistaBoltEntity;
import minelio.hundred_years_war.main.entity.entities.tags.ShipAttacker;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.entities.tags.TurretUnit;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.registry.HywSoundRegistry;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class FixedBallistaEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit, TurretUnit, ShipAttacker {
    /**
     * Also used as the follow range and the reach attribute in createFixedBallistaAttributes.
     */
    private static final float ATTACK_REACH = 112.0F;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 14.0F;
    private static final float MAX_TURRET_YAW = 90.0F;
    private static final float MIN_TURRET_PITCH = -80.0F;
    private static final float MAX_TURRET_PITCH = 45.0F;
    /**
     * Turret slew rates in degrees per tick, so a full swing from 0 to 90 degrees of yaw takes 45
     * ticks.
     */
    private static final float TURRET_YAW_SPEED = 2.0F;
    private static final float TURRET_PITCH_SPEED = 1.5F;
    private static final float PROJECTILE_SPEED = 3.25F;
    private static final double PROJECTILE_GRAVITY = 0.05;
    /**
     * Pivot and muzzle offsets in blocks; the muzzle pair is rotated by turret pitch in
     * getMuzzlePosition.
     */
    private static final double TURRET_PIVOT_HEIGHT = 1.0080875;
    private static final double TURRET_PIVOT_FORWARD_OFFSET = 0.00638125;
    private static final double MUZZLE_FORWARD_OFFSET = 0.91236875;
    private static final double MUZZLE_VERTICAL_OFFSET = 0.1387875;
    private static final int SETUP_DURATION_TICKS = 20 * 60;
    private static final float SETUP_START_PITCH = -60.0F;
    /**
     * Synched so the client sees the server's aim, setup countdown and bolt visibility.
     */
    private static final EntityDataAccessor<Float> BASE_YAW = SynchedEntityData.defineId(FixedBallistaEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TURRET_YAW = SynchedEntityData.defineId(FixedBallistaEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TURRET_PITCH = SynchedEntityData.defineId(FixedBallistaEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> SHOW_BOLT = SynchedEntityData.defineId(FixedBallistaEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SETUP_TICKS_REMAINING = SynchedEntityData.defineId(FixedBallistaEntity.class, EntityDataSerializers.INT);

    /**
     * Not synched; persisted so a reloaded entity keeps its saved base yaw instead of re-reading
     * its body rotation.
     */
    private boolean baseYawInitialized;
    /**
     * Counts down after a shot; the bolt reappears when it reaches zero.
     */
    private int boltHideTimer;
    /**
     * Ticks until the operator's next setup swing animation.
     */
    private int setupSwingCooldown;

    public FixedBallistaEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BASE_YAW, 0.0F);
        builder.define(TURRET_YAW, 0.0F);
        builder.define(TURRET_PITCH, 0.0F);
        builder.define(SHOW_BOLT, true);
        builder.define(SETUP_TICKS_REMAINING, 0);
    }

    public static AttributeSupplier.Builder createFixedBallistaAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, (double) ATTACK_REACH)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.ARMOR, 12.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0D)
                .add(Attributes.MAX_HEALTH, 35.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public void tick() {
        // While frozen for recall, only the superclass tick runs: no movement lock, setup or
        // aiming.
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();
        if (isRemoved()) {
            return;
        }

        Vec3 movement = getDeltaMovement();
        // Horizontal motion is discarded every tick but vertical motion is kept, so the ballista
        // can still fall.
        setDeltaMovement(0.0, movement.y, 0.0);

        // Everything below changes server state; the client only receives the synched results.
        if (level().isClientSide) {
            return;
        }

        initializeBaseYaw();
        lockBaseRotation();
        // Aiming and the bolt reappear timer are both paused until setup finishes.
        if (!isTurretSetupComplete()) {
            tickTurretSetup();
            return;
        }

        updateTurretAim();
        // The timer is decremented only while positive, so the bolt is shown exactly on the tick
        // it hits zero and an idle timer stays at 0.
        if (boltHideTimer > 0 && --boltHideTimer == 0) {
            setShowBolt(true);
        }
    }

    private void tickTurretSetup() {
        // Targets and pathing are cleared every setup tick so combat logic cannot pick a target
        // partway through.
        setTarget(null);
        setHywTarget(null);
        getNavigation().stop();

        LivingEntity engineer = isPlayerOperating() ? getPlayerOperator() : getEngineerOperator();
        // With no operator, the countdown does not advance, so setup pauses rather than finishing
        // on its own.
        if (engineer == null) {
            return;
        }

        // The cooldown starts at 0 after startTurretSetup, so the first operated tick swings at
        // once; later swings come every 8 to 12 ticks.
        if (--setupSwingCooldown <= 0) {
            engineer.swing(InteractionHand.MAIN_HAND, true);
            setupSwingCooldown = 8 + getRandom().nextInt(5);
        }

        // The Math.max guard keeps the counter from going below zero if this runs with nothing
        // remaining.
        int remaining = Math.max(0, getTurretSetupTicksRemaining() - 1);
        entityData.set(SETUP_TICKS_REMAINING, remaining);
        // On completion the turret snaps to its neutral pose, which is where aiming starts from.
        if (remaining == 0) {
            entityData.set(TURRET_YAW, 0.0F);
            entityData.set(TURRET_PITCH, 0.0F);
            setShowBolt(true);
        }
    }

    @Override
    public boolean canExecuteCombatLogic() {
        return isTurretSetupComplete() && super.canExecuteCombatLogic();
    }

    @Override
    public int getTurretSetupDurationTicks() {
        return SETUP_DURATION_TICKS;
    }

    @Override
    public int getTurretSetupTicksRemaining() {
        return entityData.get(SETUP_TICKS_REMAINING);
    }

    @Override
    public void startTurretSetup() {
        entityData.set(SETUP_TICKS_REMAINING, SETUP_DURATION_TICKS);
        entityData.set(TURRET_YAW, 0.0F);
        entityData.set(TURRET_PITCH, 0.0F);
        boltHideTimer = 0;
        setupSwingCooldown = 0;
        setShowBolt(true);
        setTarget(null);
        setHywTarget(null);
        cancelAttackCycle();
        getNavigation().stop();
    }

    private void initializeBaseYaw() {
        if (baseYawInitialized) {
            return;
        }

        // The body rotation at first server tick becomes the fixed base, wrapped into -180 to 180.
        entityData.set(BASE_YAW, Mth.wrapDegrees(getTrueYBodyRot()));
        baseYawInitialized = true;
    }

    private void lockBaseRotation() {
        float baseYaw = getBaseYaw();
        // Rotation is rewritten only when body or head yaw has drifted more than 0.001 degrees
        // from the base; the currentRot and targetRot fields are pinned every tick regardless.
        if (Math.abs(Mth.wrapDegrees(getTrueYBodyRot() - baseYaw)) > 1.0E-3F
                || Math.abs(Mth.wrapDegrees(getYRot() - baseYaw)) > 1.0E-3F) {
            setImmediateVisualRotation(baseYaw, baseYaw, 0.0F);
        }
        currentRot = baseYaw;
        targetRot = baseYaw;
    }

    private void updateTurretAim() {
        // Both targets default to 0, so with no aim point, an aim point outside the arc or an
        // unsolvable pitch, the turret drifts back toward neutral.
        float targetYaw = 0.0F;
        float targetPitch = 0.0F;
        Vec3 aimPosition = getPlayerAimPosition();
        LivingEntity target = getHywTarget();
        // The AI target at mid-height replaces the player aim point only when no player is
        // operating.
        if (!isPlayerOperating() && target != null && target.isAlive()) {
            aimPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }

        if (aimPosition != null && isWithinFiringArc(aimPosition)) {
            targetYaw = getRelativeYawTo(aimPosition);
            double launchPitch = calculateLaunchPitch(aimPosition);
            // An unreachable pitch still lets yaw track the target while pitch heads back to 0.
            if (!Double.isNaN(launchPitch)) {
                targetPitch = (float) Math.toDegrees(launchPitch);
            }
        }

        // Yaw steps along the shortest way round and pitch linearly, each clamped to the turret's
        // limits before stepping.
        float yaw = approachDegrees(getTurretYaw(), Mth.clamp(targetYaw, -MAX_TURRET_YAW, MAX_TURRET_YAW), TURRET_YAW_SPEED);
        float pitch = Mth.approach(getTurretPitch(), Mth.clamp(targetPitch, MIN_TURRET_PITCH, MAX_TURRET_PITCH), TURRET_PITCH_SPEED);
        entityData.set(TURRET_YAW, yaw);
        entityData.set(TURRET_PITCH, pitch);
    }

    /**
     * Moves at most step degrees along the shortest arc; from 170 toward -170 the wrapped
     * difference is 20, clamped to 2, giving 172.
     */
    private static float approachDegrees(float current, float target, float step) {
        return current + Mth.clamp(Mth.wrapDegrees(target - current), -step, step);
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Fires only when the turret already points within 3 degrees of the solution; otherwise
        // the call does nothing.
        if (canFireAtTarget(target)) {
            fireAtPosition(new Vec3(target.getX(), target.getY(0.5), target.getZ()), target);
        }
    }

    @Override
    protected boolean performPlayerPrimaryAction(Vec3 targetPosition) {
        // Player shots are refused outside the yaw arc or more than 40 blocks above or below the
        // ballista.
        if (targetPosition == null || !isWithinFiringArc(targetPosition) || Math.abs(targetPosition.y - getY()) > 40.0) {
            return false;
        }

        double desiredPitch = calculateLaunchPitch(targetPosition);
        if (!Double.isFinite(desiredPitch)) {
            return false;
        }

        // Like AI shots, a player shot needs the turret to have slewed within 3 degrees on both
        // axes first, so clicking early returns false without firing.
        return Math.abs(Mth.wrapDegrees(getRelativeYawTo(targetPosition) - getTurretYaw())) <= 3.0F
                && Math.abs(Math.toDegrees(desiredPitch) - getTurretPitch()) <= 3.0
                && fireAtPosition(targetPosition, null);
    }

    /**
     * The target is null for player shots; for AI shots its horizontal velocity is handed to
     * AirTrajectory for the aimed velocity.
     */
    private boolean fireAtPosition(Vec3 provisionalTarget, LivingEntity target) {
        Vec3 muzzle = getMuzzlePosition();
        double horizontalDistance = horizontalDistance(muzzle, provisionalTarget);
        double launchPitch = calculateLaunchPitch(provisionalTarget);
        // Pitch is solved again from the current target rather than reused, and a near-zero
        // horizontal distance is refused to avoid a degenerate aim direction.
        if (Double.isNaN(launchPitch) || horizontalDistance < 1.0E-4) {
            return false;
        }

        Vec3 delta = provisionalTarget.subtract(muzzle);
        Vec3 velocity = AirTrajectory.aimedVelocity(delta.x, delta.y, delta.z, PROJECTILE_SPEED, launchPitch,
                PROJECTILE_GRAVITY, TargetPredictionUtils.getHorizontalVelocity(target, 1.0));
        if (velocity == null) {
            return false;
        }

        FixedBallistaBoltEntity bolt = new FixedBallistaBoltEntity(HywEntityRegistry.FIXED_BALLISTA_BOLT.get(), this, level());
        bolt.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        bolt.setSoundEvent(SoundEvents.TRIDENT_HIT);
        bolt.pickup = AbstractArrow.Pickup.DISALLOWED;
        bolt.setNoGravity(false);
        bolt.setCritArrow(false);
        bolt.setPos(muzzle.x, muzzle.y, muzzle.z);
        // Speed is the length of the computed velocity, with 1.25 inaccuracy.
        bolt.shoot(velocity.x, velocity.y, velocity.z, (float) velocity.length(), 1.25F);
        boolean fired = level().addFreshEntity(bolt);
        // A random sound pitch between 0.96 and 1.04 is shared by the attack and reload sounds.
        float soundPitch = 0.96F + getRandom().nextFloat() * 0.08F;
        playSound(HywSoundRegistry.fixedBallistaAttack(), 4.0F, soundPitch);
        playSound(HywSoundRegistry.fixedBallistaReload(), 4.0F, soundPitch);
        // Sounds, bolt hiding and the 100-tick hide timer happen even if the world rejects the
        // bolt; only the return value reflects that.
        setShowBolt(false);
        boltHideTimer = 100;
        stopUsingItem();
        return fired;
    }

    /**
     * A first guess aims from the pivot, then three passes re-aim from the muzzle position that
     * guess produces, since the muzzle moves with pitch. The result is NaN if any pass has no
     * solution or the final pitch is outside -80 to 45 degrees.
     */
    private double calculateLaunchPitch(Vec3 targetPosition) {
        Vec3 origin = getTurretPivotPosition();
        double launchPitch = lowLaunchAngle(horizontalDistance(origin, targetPosition), targetPosition.y - origin.y);
        if (Double.isNaN(launchPitch)){
            return Double.NaN;
        }

        // Yaw is clamped the same way updateTurretAim clamps it, so the muzzle estimate matches
        // where the turret can actually point.
        float turretYaw = Mth.clamp(getRelativeYawTo(targetPosition), -MAX_TURRET_YAW, MAX_TURRET_YAW);
        for (int i = 0; i < 3; i++) {
            origin = getMuzzlePosition(turretYaw, (float) Math.toDegrees(launchPitch));
            launchPitch = lowLaunchAngle(horizontalDistance(origin, targetPosition), targetPosition.y - origin.y);
            if (Double.isNaN(launchPitch)) {
                return Double.NaN;
            }
        }

        double pitchDegrees = Math.toDegrees(launchPitch);
        return pitchDegrees >= MIN_TURRET_PITCH && pitchDegrees <= MAX_TURRET_PITCH ? launchPitch : Double.NaN;
    }

    private static double lowLaunchAngle(double horizontalDistance, double heightDifference) {
        // Below 1e-4 blocks of horizontal distance no angle is attempted and NaN is returned.
        if (horizontalDistance < 1.0E-4){
            return Double.NaN;
        }
        // Uses element 1 of the pair from ProjectileMathUtils.calculateLaunchAngles; a NaN there
        // passes straight through to callers.
        return ProjectileMathUtils.calculateLaunchAngles(PROJECTILE_SPEED, PROJECTILE_GRAVITY, horizontalDistance, heightDifference)[1];
    }

    private Vec3 getTurretPivotPosition() {
        // Adding 90 degrees turns the entity yaw into a cos/sin heading; with base yaw 0 this
        // gives cos 0 and sin 1, offsetting the pivot along +Z.
        double baseForwardAngle = Math.toRadians(getBaseYaw() + 90.0F);
        return new Vec3(
                getX() + Math.cos(baseForwardAngle) * TURRET_PIVOT_FORWARD_OFFSET,
                getY() + TURRET_PIVOT_HEIGHT,
                getZ() + Math.sin(baseForwardAngle) * TURRET_PIVOT_FORWARD_OFFSET
        );
    }

    public Vec3 getMuzzlePosition() {
        return getMuzzlePosition(getTurretYaw(), getTurretPitch());
    }

    private Vec3 getMuzzlePosition(float turretYaw, float turretPitch) {
        double worldYaw = Math.toRadians(getBaseYaw() + turretYaw + 90.0F);
        double pitch = Math.toRadians(turretPitch);
        // Rotates the fixed muzzle offset by pitch; at pitch 0 the muzzle sits 0.912 forward and
        // 0.139 above the pivot, and positive pitch raises it.
        double horizontalOffset = MUZZLE_FORWARD_OFFSET * Math.cos(pitch) - MUZZLE_VERTICAL_OFFSET * Math.sin(pitch);
        double verticalOffset = MUZZLE_VERTICAL_OFFSET * Math.cos(pitch) + MUZZLE_FORWARD_OFFSET * Math.sin(pitch);
        return getTurretPivotPosition().add(Math.cos(worldYaw) * horizontalOffset, verticalOffset, Math.sin(worldYaw) * horizontalOffset);
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double dx = second.x - first.x;
        double dz = second.z - first.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean isWithinFiringArc(Vec3 targetPosition) {
        return Math.abs(getRelativeYawTo(targetPosition)) <= MAX_TURRET_YAW;
    }

    private float getRelativeYawTo(Vec3 targetPosition) {
        // Measured from the entity position, not the pivot or muzzle.
        double dx = targetPosition.x - getX();
        double dz = targetPosition.z - getZ();
        // Converts atan2 to entity yaw: a target due +Z gives 90 - 90 = 0, and one due +X gives
        // -90, the edge of the arc when base yaw is 0.
        float targetWorldYaw = (float) (Mth.atan2(dz, dx) * 57.29577951308232) - 90.0F;
        return Mth.wrapDegrees(targetWorldYaw - getBaseYaw());
    }

    @Override
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        // The arc test uses the target's feet position but the pitch solution uses its mid-height,
        // matching what fireAtPosition aims at.
        return super.canPrepareRangedAttackAtTarget(target)
                && !isObstructed(target)
                && isWithinFiringArc(target.position())
                && !Double.isNaN(calculateLaunchPitch(new Vec3(target.getX(), target.getY(0.5), target.getZ())));
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        if (!canPrepareRangedAttackAtTarget(target)) {
            return false;
        }

        float desiredYaw = getRelativeYawTo(target.position());
        double desiredPitch = calculateLaunchPitch(new Vec3(target.getX(), target.getY(0.5), target.getZ()));
        // Both axes must be within 3 degrees; a NaN pitch fails the comparison, though
        // canPrepareRangedAttackAtTarget has already ruled that out.
        return Math.abs(Mth.wrapDegrees(desiredYaw - getTurretYaw())) <= 3.0F
                && Math.abs(Math.toDegrees(desiredPitch) - getTurretPitch()) <= 3.0;
    }

    @Override
    protected boolean isValidSiegeTargetGeometry(LivingEntity target, boolean allowApproach) {
        // allowApproach plays no part here; only the yaw arc and a 40-block vertical gap decide.
        if (target == null || !isWithinFiringArc(target.position()) || Math.abs(target.getY() - getY()) > 40.0) {
            return false;
        }
        return true;
    }

    @Override
    protected void registerGoals() {
        // The attack goal is given speed 0.0, matching the zero movement speed attribute.
        this.goalSelector.addGoal(1, new BaseCombatEntityAttackGoal(this, 0.0));
        super.addTargetSelector();
    }

    @Override
    public boolean shouldSkipBaseRotation() {
        return true;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 60;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 0;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // A random cooldown of 20 to 60 ticks between shots.
        return 20 + getRandom().nextInt(41);
    }

    @Override
    protected void onAttackCycleStarted(LivingEntity target, Vec3 targetPosition) {
        super.onAttackCycleStarted(target, targetPosition);
        // The shot is taken at the start of the attack cycle, and equipment wear is applied only
        // when there is a living target.
        if (target != null) {
            performRangedAttack(target, 1.0F);
            applyAttackEquipmentWear();
        }
        setAttackDamageTick(-1);
    }

    @Override
    public float getRotationLimit() {
        return 0.0F;
    }

    @Override
    public double getDesiredDistance() {
        return 0.0;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(0.0, 0.15, -1.35);
    }

    @Override
    public void move(MoverType type, Vec3 displacement) {
        // Horizontal displacement is dropped, so the ballista can only move vertically whatever
        // the mover type.
        super.move(type, new Vec3(0.0, displacement.y, 0.0));
    }

    /**
     * Left empty, with knockback resistance 1.0 and isPushable false, so hits never shift it.
     */
    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void increaseStatsOnLevelUp() {
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.FIXED_BALLISTA.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.75F;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 0.5;
    }

    @Override
    public float getTeamIndicatorHeight() {
        return getBbHeight() + 0.8F;
    }

    public float getBaseYaw() {
        return entityData.get(BASE_YAW);
    }

    public float getTurretYaw() {
        return entityData.get(TURRET_YAW);
    }

    public float getTurretPitch() {
        return entityData.get(TURRET_PITCH);
    }

    public float getVisualTurretPitch() {
        if (isTurretSetupComplete()) {
            return getTurretPitch();
        }
        // During setup the drawn pitch eases from -60 toward 0 as the countdown runs; 600 of 1200
        // ticks left gives -30.
        float remainingRatio = Mth.clamp((float) getTurretSetupTicksRemaining() / SETUP_DURATION_TICKS, 0.0F, 1.0F);
        return SETUP_START_PITCH * remainingRatio;
    }

    public boolean shouldShowBolt() {
        // Bolt is always hidden during setup, whatever the synched flag says.
        return isTurretSetupComplete() && entityData.get(SHOW_BOLT);
    }

    private void setShowBolt(boolean show) {
        entityData.set(SHOW_BOLT, show);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("BaseYawInitialized", baseYawInitialized);
        compound.putFloat("BaseYaw", getBaseYaw());
        compound.putFloat("TurretYaw", getTurretYaw());
        compound.putFloat("TurretPitch", getTurretPitch());
        // Saves the visible state rather than the raw flag, so a save taken during setup stores
        // false.
        compound.putBoolean("ShowBolt", shouldShowBolt());
        compound.putInt("BoltHideTimer", boltHideTimer);
        compound.putInt("TurretSetupTicksRemaining", getTurretSetupTicksRemaining());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Missing keys keep the defaults from defineSynchedData, except the flag and timer, which
        // read as false and 0.
        baseYawInitialized = compound.getBoolean("BaseYawInitialized");
        if (compound.contains("BaseYaw")) {
            // Loaded angles and the countdown are wrapped or clamped back into the ranges the tick
            // logic assumes.
            entityData.set(BASE_YAW, Mth.wrapDegrees(compound.getFloat("BaseYaw")));
        }
        if (compound.contains("TurretYaw")) {
            entityData.set(TURRET_YAW, Mth.clamp(compound.getFloat("TurretYaw"), -MAX_TURRET_YAW, MAX_TURRET_YAW));
        }
        if (compound.contains("TurretPitch")) {
            entityData.set(TURRET_PITCH, Mth.clamp(compound.getFloat("TurretPitch"), MIN_TURRET_PITCH, MAX_TURRET_PITCH));
        }
        if (compound.contains("ShowBolt")) {
            setShowBolt(compound.getBoolean("ShowBolt"));
        }
        boltHideTimer = compound.getInt("BoltHideTimer");
        if (compound.contains("TurretSetupTicksRemaining")) {
            entityData.set(SETUP_TICKS_REMAINING, Mth.clamp(compound.getInt("TurretSetupTicksRemaining"), 0, SETUP_DURATION_TICKS));
        }
    }
}
