/*
 * Runs a mobile siege engine that must stop and assemble before it can fire and must pack up
 * before it can move again. Each server tick advances a four-state cycle (packed, assembling,
 * assembled, packing) using countdown timers, and the current state decides movement speed,
 * whether move() lets the body travel and whether any attack is allowed. Entity attacks, position
 * attacks and player primary actions all end in fireAtPositionBoth, which lobs three bullets on
 * trajectories found by a speed search. State, siege mode, bullet visibility and the aim block are
 * shared with clients through synched entity data, and the state, progress counters and position
 * target are saved to and restored from NBT.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.PositionAttackAction;
import minelio.hundred_years_war.main.entity.action.SiegeModeAction;
import minelio.hundred_years_war.main.entity.entities.projectile.BlockBreakable;
import minelio.hundred_years_war.main.entity.entities.projectile.MangonelsBulletEntity;
import minelio.hundred_years_war.main.entity.entities.tags.ShipAttacker;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.entity.goals.SkyExposedTargetGoal;
import minelio.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

/**
 * Combines the engineer-operated base with ranged, siege-mode and position-attack behaviour;
 * almost all logic runs on the server side of tick().
 */
public class MangonelsEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit, SiegeMode, PositionAttackable, ShipAttacker {
    /**
     * Registered as the ATTACK_REACH attribute in createMangonelsAttributes.
     */
    private static final float ATTACK_REACH = 100F;
    /**
     * Also restored by manageState whenever the engine is PACKED or finishes packing, so it is the
     * only nonzero speed this class sets.
     */
    private static final float MOVEMENT_SPEED = 0.2f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 20f;

    private float leftWheelRotation;  // Rotation the left wheel has had
    private float rightWheelRotation;  // Rotation the right wheel has had

    /**
     * Cleared after every volley and set back to true by tick() once bulletHideTimer runs out.
     */
    private static final EntityDataAccessor<Boolean> SHOW_BULLETS =
            SynchedEntityData.defineId(MangonelsEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Rewritten by the server on every tick it isn't frozen, so a value set elsewhere lasts at
     * most until the next tick; BlockPos.ZERO means no aim.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS =
            SynchedEntityData.defineId(MangonelsEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Stores the enum ordinal; getCurrentState indexes MangonelsState.values() with it, so the
     * stored value must stay in range.
     */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(MangonelsEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SIEGE_MODE =
            SynchedEntityData.defineId(MangonelsEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Only this flag is synched; the exact positionTarget vector lives in a plain field on
     * whichever side set it, and the rounded block goes out through TARGET_POS.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET =
            SynchedEntityData.defineId(MangonelsEntity.class, EntityDataSerializers.BOOLEAN);

    private Vec3 positionTarget;

    /**
     * Both actions are created in defineSynchedData; getActions and setSiegeModeEnabled use them
     * without null checks.
     */
    private SiegeModeAction siegeModeAction;
    private PositionAttackAction positionAttackAction;

    /**
     * The ordinal order is what STATE and the save data hold, so reordering these constants
     * changes the meaning of stored values.
     */
    public enum MangonelsState {
        PACKED,
        ASSEMBLED,
        PACKING,
        ASSEMBLING
    }

    /**
     * The progress counters count down from these values to zero; loading clamps them to these
     * limits.
     */
    private static final int ASSEMBLING_DURATION_TICKS = 100;  // Ticks needed for assembling
    private static final int PACKING_DURATION_TICKS = 10;  // Ticks needed for packing

    private int packingProgress = 0;
    private int assemblingProgress = 0;
    /**
     * Stationary ticks still to wait before assembly starts; only reset after an assembly begins,
     * so short stops add up.
     */
    private int assemblingWait = 10;
    /**
     * Ticks left until the bullets are shown again; fireAtPositionBoth sets it to 100.
     */
    private int bulletHideTimer = 0;

    public MangonelsEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public float getTeamIndicatorHeight() {
        return getBbHeight() + 1.35f;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_POS, BlockPos.ZERO);
        builder.define(STATE, MangonelsState.PACKED.ordinal());
        builder.define(SHOW_BULLETS, true);
        builder.define(SIEGE_MODE, false);
        builder.define(HAS_POSITION_TARGET, false);
        // The action objects are built here together with the synched data so they exist before
        // any tick or action query touches them.
        siegeModeAction = new SiegeModeAction(false);
        positionAttackAction = new PositionAttackAction();
        positionTarget = null;
    }

    /**
     * Melee damage is zero because harm comes from RANGED_ATTACK_DAMAGE, which fireAtPositionBoth
     * copies onto each bullet.
     */
    public static AttributeSupplier.Builder createMangonelsAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0)
                .add(Attributes.ARMOR, 10)
                .add(Attributes.ARMOR_TOUGHNESS, 10)
                .add(Attributes.MAX_HEALTH, 30)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    // Throwing related constants
    @Override
    public int getBaseAttackAnimationTime() {
        return 100;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // Gives a cooldown from 5 to 24 ticks inclusive, drawn from a fresh Random on each call
        // rather than the entity's own.
        Random random = new Random();
        return 5 + random.nextInt(20);
    }

    @Override
    public float getRotationLimit() {
        return 0.75f;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5D;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-1.75, 0.15, -0.85);
    }

    @Override
    protected Vec3 getPackedOperatorSeatPosition() {
        return new Vec3(-2.25, 0.15, -0.55);
    }

    @Override
    protected boolean usePackedOperatorSeatPosition() {
        // The packed seat is used in PACKED, PACKING and ASSEMBLING; only a fully ASSEMBLED engine
        // moves the operator to the firing seat.
        return getCurrentState() != MangonelsState.ASSEMBLED;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2;
    }

    @Override
    public List<Action> getActions() {
        // Copies the parent's list so adding the two actions here never changes the list super
        // returns; the siege toggle is refreshed from synched data on each call.
        List<Action> actions = new ArrayList<>(super.getActions());
        siegeModeAction.setCurrentState(isSiegeModeEnabled());
        actions.add(siegeModeAction);
        actions.add(positionAttackAction);
        return actions;
    }

    @Override
    public boolean isSiegeModeEnabled() {
        return entityData.get(SIEGE_MODE);
    }

    @Override
    public void setSiegeModeEnabled(boolean enabled) {
        // The flag reaches clients through entity data, while the action's displayed state is only
        // kept on the server.
        entityData.set(SIEGE_MODE, enabled);
        if (!level().isClientSide) {
            siegeModeAction.setCurrentState(enabled);
        }
    }

    @Override
    public void tick() {
        // A frozen engine still runs the base tick but skips timers, aim syncing and every state
        // change.
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();

        // The countdown runs on both sides, but only the server flips SHOW_BULLETS back, and only
        // on the tick the timer reaches zero.
        if (bulletHideTimer > 0) {
            bulletHideTimer--;
            if (bulletHideTimer == 0 && !level().isClientSide) {
                setShowBullets(true);
            }
        }

        // Sync the target position from the player's aim, the position target or the current combat target
        if (!level().isClientSide) {
            // Aim priority is the player's aim, then the commanded position (projected into world
            // space), then the combat target's block, else BlockPos.ZERO.
            Vec3 playerAimPosition = getPlayerAimPosition();
            if (playerAimPosition != null) {
                setTargetPosition(BlockPos.containing(playerAimPosition));
            } else if (hasPositionTarget() && getPositionTarget() != null) {
                BlockPos targetBlockPos = BlockPos.containing(
                        SableEntityRotationCompat.projectCommandPositionToWorld(level(), getPositionTarget())
                );
                setTargetPosition(targetBlockPos);
            } else if (getHywTarget() != null) {
                setTargetPosition(getHywTarget().blockPosition());
            } else {
                setTargetPosition(BlockPos.ZERO);
            }
        }

        // Compute the current squared movement speed
        double velocityX = this.getDeltaMovement().x;
        double velocityZ = this.getDeltaMovement().z;
        // Only horizontal speed is measured, so falling does not count as moving; 0.0001 squared
        // equals 0.01 blocks per tick.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        final double speedThreshold = 0.0001;  // Threshold to consider the entity as stationary

        if (!level().isClientSide) {
            // manageState runs before the transitions below, so a state chosen on this tick is
            // first processed on the next one.
            manageState();
            // If the entity is stationary, wait for the assembling wait timer to expire before starting assembly.
            if (speedSq < speedThreshold && !isSiegeDirectMoveCommandActive() && getCurrentState() == MangonelsState.PACKED) {
                // With the wait at 10, it counts down over ten still ticks and assembly starts on
                // the eleventh.
                if (assemblingWait > 0) {
                    assemblingWait--;
                } else {
                    startAssembling();
                    assemblingWait = 10;  // Reset wait timer for next assembly
                }
            }
            // Moving while assembling cancels the assembly unless an attack-move command is active.
            if (speedSq > speedThreshold && !isMoveAttackCommandActive() && getCurrentState() == MangonelsState.ASSEMBLING) {
                setCurrentState(MangonelsState.PACKED);
            }
            // A movement request packs an assembled engine, or one still assembling unless an
            // attack-move keeps it in place.
            if (hasSiegeMovementRequest()
                    && (getCurrentState() == MangonelsState.ASSEMBLED
                    || (!isMoveAttackCommandActive() && getCurrentState() == MangonelsState.ASSEMBLING))) {
                startPacking();
            }
        }
    }

    /**
     * Manage state transitions based on current state and timers.
     */
    private void manageState() {
        // Sets speed on every tick for the resting states, so an engine that returns to PACKED
        // regains its speed even if other code zeroed it.
        switch (getCurrentState()) {
            case PACKED -> setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
            case ASSEMBLED -> setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0);
            case PACKING -> {
                // Holding an attack-move position aborts packing: an engine packed mid-assembly
                // resumes ASSEMBLING with its remaining ticks, otherwise it returns to ASSEMBLED.
                if (shouldHoldSiegeAttackMovePosition()) {
                    packingProgress = 0;
                    setCurrentState(assemblingProgress > 0 ? MangonelsState.ASSEMBLING : MangonelsState.ASSEMBLED);
                } else if (packingProgress > 0) {
                    // Packing counts 10 down to 0 and switches on the following tick, so a full
                    // pack takes 11 server ticks.
                    packingProgress--;
                } else {
                    setCurrentState(MangonelsState.PACKED);
                    // Clearing assemblingProgress makes any later hold during packing return to
                    // ASSEMBLED instead of resuming assembly.
                    assemblingProgress = 0;
                    setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
                }
            }
            case ASSEMBLING -> {
                // Under attack-move the engine stops in place to assemble rather than driving on.
                if (isMoveAttackCommandActive()) {
                    setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0);
                }
                // Assembly counts 100 down to 0 and switches on the following tick, about 101
                // ticks in all.
                if (assemblingProgress > 0) {
                    assemblingProgress--;
                } else {
                    setCurrentState(MangonelsState.ASSEMBLED);
                }
            }
        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Both attack entry points pass exactly one non-null argument: the target entity here, the
        // position below.
        PerformRangedAttackBoth(null, target);
    }

    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        fireAtPositionBoth(targetPosition, target);
    }

    @Override
    protected boolean performPlayerPrimaryAction(Vec3 targetPosition) {
        // Refuses aims closer than 5 blocks (25 is 5 squared), the same minimum
        // isValidSiegeTargetGeometry applies to entities.
        if (targetPosition == null || distanceToSqr(targetPosition) < 25.0) {
            return false;
        }
        return fireAtPositionBoth(targetPosition, null);
    }

    private boolean fireAtPositionBoth(Vec3 targetPosition, LivingEntity target) {  // Note: The given target may be null
        // An entity target is aimed at its mid-height, getY(0.5), when no explicit position is
        // given.
        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }
        if (targetPosition == null) {
            return false;
        }
        // Because && binds tighter than ||, entity shots go through canFireAtTarget and position
        // shots through canFireAtPosition; both require ASSEMBLED and facing the aim.
        if (target != null && !canFireAtTarget(target) || target == null && !canFireAtPosition(targetPosition)) {
            return false;
        }
        boolean fired = false;
        // Fires three bullets, each with its own spawn jitter and trajectory; the result is true
        // if at least one was added to the level.
        for (int i = 0; i < 3; i++) {
            // Create a new projectile entity
            MangonelsBulletEntity bullet = new MangonelsBulletEntity(
                    HywEntityRegistry.MANGONELS_BULLET_ENTITY.get(),
                    this,
                    level()
            );
            bullet.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
            // Bullets can break blocks only while siege mode is on.
            if (bullet instanceof BlockBreakable) {
                ((BlockBreakable) bullet).setCanBreakBlocks(isSiegeModeEnabled());
            }

            // Spawns 0.5 blocks sideways of the body yaw; for a yaw of 0, yBodyRot is 90, so cos
            // gives 0 and sin gives 1, which is a +0.5 offset on Z.
            float yBodyRot = getTrueYBodyRot() + 90.0F;  // Projectile firing angle in degrees
            double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 0.5;
            double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 0.5;

            double randomOffsetX = getRandomInRange(-0.5, 0.5);  // Random offset to create the effect of slightly different trajectories
            double randomOffsetY = getRandomInRange(-0.5, 0.5);

            // Calculate starting position
            bullet.setPos(getX() + offsetX + randomOffsetX, getY() + randomOffsetY, getZ() + offsetZ);
            // After the random X and Y jitter of up to ±0.5, the launch point is raised 4 blocks,
            // and all deltas below are measured from there.
            bullet.setPos(bullet.position().add(new Vec3(0, 4, 0)));

            // Calculate the differences in position
            double dx = targetPosition.x - bullet.getX();
            double dz = targetPosition.z - bullet.getZ();
            double dy = targetPosition.y - bullet.getY();
            double distance = Math.sqrt(dx * dx + dz * dz);

            // A zero horizontal distance skips only this bullet; the other two still try.
            if (distance == 0) {
                // Prevent division by zero
                continue;
            }

            float speed = 1.5f;
            double gravity = 0.05;
            double angle = Double.NaN;
            float maxArrowSpeed = 5f;  // Maximum speed of the arrow
            // The spread passed to shoot ranges from 2 to 6.
            float miss = 4f + (float) getRandomInRange(-2, 2);

            // Incrementally increase the arrow's speed until a valid trajectory is found
            while (speed <= maxArrowSpeed) {
                double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
                if (!Double.isNaN(angles[0])) {
                    angle = angles[0];
                    break;  // Valid trajectory found
                }
                speed += 0.25f;  // Increment the arrow's speed
                if (speed > maxArrowSpeed) {
                    break;
                }
            }
            if (!Double.isNaN(angle)) {
                // Entity shots get up to ±5 blocks of scatter on X and Z, added after the launch
                // angle was found for the unscattered distance.
                if (target != null) {
                    dx += getRandomInRange(-5, 5);
                    dz += getRandomInRange(-5, 5);
                }
                Vec3 velocity = AirTrajectory.aimedVelocity(
                        dx,
                        dy,
                        dz,
                        speed,
                        angle,
                        gravity,
                        TargetPredictionUtils.getHorizontalVelocity(target, 1.0)
                );
                // A null velocity from AirTrajectory skips this bullet without adding it.
                if (velocity == null) {
                    continue;
                }
                bullet.shoot(velocity.x, velocity.y, velocity.z, (float) velocity.length(), miss);
                fired |= level().addFreshEntity(bullet);
            }
        }
        // The bullets are hidden and the 100-tick timer restarts even when no bullet was fired.
        setShowBullets(false);
        bulletHideTimer = 100;
        this.stopUsingItem();
        return fired;
    }

    @Override
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        // Preparing does not need the ASSEMBLED state, only a live, known target that passes the
        // geometry check without approaching.
        return target != null
                && target.isAlive()
                && isKnownCombatTarget(target)
                && isValidSiegeTargetGeometry(target, false);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // Must be assembled to fire
        if (getCurrentState() != MangonelsState.ASSEMBLED) {
            return false;
        }
        // Target must be alive and valid
        if (target == null || !target.isAlive() || !isValidTarget(target)) {
            return false;
        }
        // Passes feet height, but only X and Z reach the facing test, so the height does not
        // change the result.
        Vec3 targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());
        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        // Must be assembled to fire
        if (targetPosition == null || getCurrentState() != MangonelsState.ASSEMBLED) {
            return false;
        }
        // Must be facing the target
        float allowedRotationDifference = 15.0F;
        // Both the commanded rotation and the real bearing to the point must lie within 15 degrees
        // of currentRot.
        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        // Turns atan2 into yaw by subtracting 90; a target straight along +Z gives atan2 = 90, so
        // a yaw of 0.
        float actualTargetRot = (float)(Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        // wrapDegrees keeps the difference within -180 to 180, so 350 versus 5 counts as 15
        // degrees rather than 345.
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - this.currentRot);
        float rotationDifference = Mth.wrapDegrees(this.targetRot - this.currentRot);
        return Math.abs(rotationDifference) <= allowedRotationDifference && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    private boolean isPathClear(AbstractArrow arrow, double angle, float speed, double dx, double dy, double dz, double distance, LivingEntity target) {
        // Starting position of the arrow
        Vec3 startPos = this.getEyePosition();

        // Calculate expected trajectory end position
        Vec3 velocity = AirTrajectory.aimedVelocity(
                dx,
                dy,
                dz,
                speed,
                angle,
                0.05,
                Vec3.ZERO
        );
        if (velocity == null) {
            return false;
        }
        Vec3 direction = velocity.normalize();
        Vec3 endPos = startPos.add(direction.scale(5));

        // Context for the raycast (considers block collisions)
        BlockHitResult hitResult = level().clip(new ClipContext(
                startPos,
                endPos,
                ClipContext.Block.COLLIDER,  // Consider block collisions
                ClipContext.Fluid.NONE,
                arrow
        ));

        return hitResult.getType() == HitResult.Type.MISS;
    }

    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        // Only angles[0] is read by the caller, and NaN there means the distance cannot be reached
        // at that speed.
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    private double getRandomInRange(double min, double max) {
        // Draws from the entity's own random source, unlike getEntityAttackCoolDownDuration.
        return ProjectileMathUtils.getRandomInRange(getRandom(), min, max);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take priority; the patrol goal and the second follow goal share priority
        // 3.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1D, 5, 20, 25, 50));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1D));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1D, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1D, 5, 5, Double.MAX_VALUE, 0.0f));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1D));
        addTargetSelector();
    }

    @Override
    protected boolean isValidSiegeTargetGeometry(LivingEntity potentialTarget, boolean allowApproach) {
        if (potentialTarget == null) {
            return false;
        }
        // Anything closer than 5 blocks is rejected (squared distances are compared against 25);
        // farther targets must also allow a lobbed shot.
        double minimumAttackDistance = 5.0D;
        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());
        if (distanceToTarget < (minimumAttackDistance * minimumAttackDistance)) {
            return false;
        }
        return isSkyExposedCombatTarget(potentialTarget);
    }

    @Override
    protected boolean canTrackTargetWithoutLineOfSight(LivingEntity target) {
        // Losing line of sight does not drop a target as long as a lobbed trajectory can still
        // reach it.
        return isSkyExposedCombatTarget(target);
    }

    private boolean isSkyExposedCombatTarget(LivingEntity target) {
        return target != null
                && ProjectileVisibilityUtils.canUseLobTrajectory(this, target);
    }

    public void setTargetPosition(BlockPos pos) {
        this.entityData.set(TARGET_POS, pos);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Saves the raw state ordinal; the position target coordinates are written only while the
        // flag is set and the vector exists.
        compound.putInt("MangonelsState", this.entityData.get(STATE));
        compound.putInt("PackingProgress", this.packingProgress);
        compound.putInt("AssemblingProgress", this.assemblingProgress);
        compound.putBoolean("SiegeMode", this.isSiegeModeEnabled());
        compound.putBoolean("HasPositionTarget", this.hasPositionTarget());
        if (this.hasPositionTarget() && this.positionTarget != null) {
            compound.putDouble("PositionTargetX", this.positionTarget.x);
            compound.putDouble("PositionTargetY", this.positionTarget.y);
            compound.putDouble("PositionTargetZ", this.positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Missing keys read as 0 (PACKED, no progress); clamping keeps a bad ordinal from making
        // getCurrentState index outside values().
        this.entityData.set(STATE, Mth.clamp(compound.getInt("MangonelsState"), 0, MangonelsState.values().length - 1));
        this.packingProgress = Mth.clamp(compound.getInt("PackingProgress"), 0, PACKING_DURATION_TICKS);
        this.assemblingProgress = Mth.clamp(compound.getInt("AssemblingProgress"), 0, ASSEMBLING_DURATION_TICKS);
        // With no saved key, siege mode keeps its defined default of false.
        if (compound.contains("SiegeMode")) {
            this.setSiegeModeEnabled(compound.getBoolean("SiegeMode"));
        }
        // Going through setPositionTarget also refreshes HAS_POSITION_TARGET and TARGET_POS from
        // the loaded value.
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            this.setPositionTarget(new Vec3(x, y, z));
        } else {
            this.setPositionTarget(null);
        }
    }

    private void spawnParticles(Level world, double x, double y, double z) {
    }

    /**
     * Builds one packet and sends it to each qualifying player, returning how many players
     * received it.
     */
    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel, T particleOptions, double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(particleOptions, true, x, y, z, (float)xOffset, (float)yOffset, (float)zOffset, (float)speed, count);
        int sentCount = 0;
        for (ServerPlayer serverPlayer : serverLevel.players()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }
        return sentCount;
    }

    private boolean sendParticlesToPlayer(ServerLevel serverLevel, ServerPlayer serverPlayer, double x, double y, double z, Packet<?> packet) {
        // Players in another level are skipped; otherwise 262144 is 512 squared, so players within
        // 512 blocks of the point receive the packet.
        if (serverPlayer.level() != serverLevel) {
            return false;
        } else {
            double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
            if (distanceSquared < 262144.0) {
                serverPlayer.connection.send(packet);
                return true;
            }
        }
        return false;
    }

    public MangonelsState getCurrentState() {
        // Throws if STATE holds an ordinal outside the enum; loading clamps it, and
        // setCurrentState only ever stores valid ordinals.
        return MangonelsState.values()[this.entityData.get(STATE)];
    }

    private void setCurrentState(MangonelsState state) {
        // While an attack-move holds an ASSEMBLING engine, the only change allowed is to ASSEMBLED
        // once assemblingProgress is 0; for example, at progress 40 a request for PACKED or
        // PACKING is silently ignored.
        if (isMoveAttackCommandActive()
                && getCurrentState() == MangonelsState.ASSEMBLING
                && (state != MangonelsState.ASSEMBLED || assemblingProgress > 0)) {
            return;
        }
        this.entityData.set(STATE, state.ordinal());
    }

    /**
     * Initiates the packing process, transitioning the state from ASSEMBLED or ASSEMBLING to PACKING.
     */
    public void startPacking() {
        // Packing is skipped while combat movement is paused after losing a target, so the engine
        // stays put during that pause.
        if (shouldPauseCombatMovementAfterTargetLoss()) {
            return;
        }
        if (this.getCurrentState() == MangonelsState.ASSEMBLED
                || (!isMoveAttackCommandActive() && this.getCurrentState() == MangonelsState.ASSEMBLING)) {
            // The counter is set only after the state change; the guard above already excludes the
            // case where setCurrentState would refuse.
            this.setCurrentState(MangonelsState.PACKING);
            this.packingProgress = PACKING_DURATION_TICKS;
        }
    }

    /**
     * Initiates the assembling process, transitioning the state from PACKED to ASSEMBLING.
     */
    public void startAssembling() {
        if (this.getCurrentState() == MangonelsState.PACKED) {
            // The state is set first and the full 100-tick counter right after; the counter is
            // only set when the engine was PACKED.
            this.setCurrentState(MangonelsState.ASSEMBLING);
            this.assemblingProgress = ASSEMBLING_DURATION_TICKS;
            if (isMoveAttackCommandActive()) {
                setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0);
            }
        }
    }

    /**
     * Returns the current rotation of the left wheel.
     *
     * @return Rotation value of the left wheel.
     */
    public float getLeftWheelRotation() {
        return this.leftWheelRotation;
    }

    /**
     * Sets the rotation of the left wheel.
     *
     * @param leftWheelRotation Rotation value to set for the left wheel.
     */
    public void setLeftWheelRotation(float leftWheelRotation) {
        this.leftWheelRotation = leftWheelRotation;
    }

    /**
     * Returns the current rotation of the right wheel.
     *
     * @return Rotation value of the right wheel.
     */
    public float getRightWheelRotation() {
        return this.rightWheelRotation;
    }

    /**
     * Sets the rotation of the right wheel.
     *
     * @param rightWheelRotation Rotation value to set for the right wheel.
     */
    public void setRightWheelRotation(float rightWheelRotation) {
        this.rightWheelRotation = rightWheelRotation;
    }

    /**
     * Retrieves the remaining packing progress in ticks.
     *
     * @return Number of ticks left for packing.
     */
    public int getPackingProgress() {
        return this.packingProgress;
    }

    /**
     * Retrieves the remaining assembling progress in ticks.
     *
     * @return Number of ticks left for assembling.
     */
    public int getAssemblingProgress() {
        return this.assemblingProgress;
    }

    /**
     * Sets the packing progress.
     *
     * @param packingProgress Number of ticks to set for packing progress.
     */
    public void setPackingProgress(int packingProgress) {
        // Unlike loading, this does not clamp; manageState only counts down while the value is
        // above 0, so zero or a negative value finishes packing on the next PACKING tick.
        this.packingProgress = packingProgress;
    }

    /**
     * Sets the assembling progress.
     *
     * @param assemblingProgress Number of ticks to set for assembling progress.
     */
    public void setAssemblingProgress(int assemblingProgress) {
        // Also unclamped; a value of 0 or below makes the next ASSEMBLING tick switch to
        // ASSEMBLED.
        this.assemblingProgress = assemblingProgress;
    }

    @Override
    public void move(MoverType type, Vec3 displacement) {
        // In any state but PACKED, horizontal motion is dropped and upward motion is cancelled,
        // but falling is kept: (0.2, -0.08, 0.1) becomes (0, -0.08, 0), while (0.2, 0.4, 0)
        // becomes zero.
        if (this.getCurrentState() != MangonelsState.PACKED) {
            if (displacement.y > 0.0D) {
                displacement = displacement.scale(0);
            } else {
                displacement = new Vec3(0, displacement.y, 0);
            }
        }
        super.move(type, displacement);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.MANGONELS.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.6F;
    }

    @Override
    public void addTargetSelector() {
        // Uses the same isValidTarget check that canFireAtTarget applies, so targets picked here
        // also pass that part of the firing test.
        Predicate<LivingEntity> unifiedPredicate = this::isValidTarget;
        this.targetSelector.addGoal(1, new SkyExposedTargetGoal(
                this,
                LivingEntity.class,
                10,
                true,
                false,
                unifiedPredicate
        ));
    }

    public boolean shouldShowBullets() {
        // Reads the synched flag, so both sides see the value the server last set.
        return this.entityData.get(SHOW_BULLETS);
    }

    public void setShowBullets(boolean showBullets) {
        this.entityData.set(SHOW_BULLETS, showBullets);
    }

    @Override
    public boolean hasPositionTarget() {
        return this.entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return this.positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        // TARGET_POS is updated at once, but the server's tick replaces it with the projected
        // block of this position on the next tick.
        this.positionTarget = targetPosition;
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            setTargetPosition(BlockPos.containing(targetPosition));
        } else {
            setTargetPosition(BlockPos.ZERO);
        }
    }

}
