/*
 * A wheeled siege cannon that can only fire once it has been deployed. On the server, each tick
 * picks an aim point and publishes it to clients, then moves the bombard through PACKED,
 * ASSEMBLING, ASSEMBLED and PACKING based on its horizontal speed and on movement and attack-move
 * commands. manageState applies the movement speed for each state and counts the timers down.
 * Firing always goes through fireAtPositionBoth, which requires the ASSEMBLED state and a lined-up
 * barrel, then spawns a cannonball at the muzzle on a high arc. The state, siege-mode flag and
 * position-target flag live in synced entity data so clients see them.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.PositionAttackAction;
import minelio.hundred_years_war.main.entity.action.SiegeModeAction;
import minelio.hundred_years_war.main.entity.entities.projectile.BlockBreakable;
import minelio.hundred_years_war.main.entity.entities.projectile.GreatCannonBallEntity;
import minelio.hundred_years_war.main.entity.entities.tags.ShipAttacker;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.GunpowderMuzzleProfile;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.SiegeSoundProfile;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

/**
 * currentRot and targetRot, which are read, saved and compared here, are inherited fields; the
 * angle checks in canFireAtPosition depend on the superclass keeping them current.
 */
public class GreatBombardEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit, SiegeMode, PositionAttackable, ShipAttacker {
    private static final float ATTACK_REACH = 128.0f;
    private static final float MOVEMENT_SPEED = 0.2f;
    /**
     * Written as the RANGED_ATTACK_DAMAGE base value; fireAtPositionBoth copies the live attribute
     * value onto each cannonball, so modifiers on the attribute change shot damage.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 100.0f;


    /**
     * Plain stored values with getters and setters; nothing in this class reads or changes them.
     */
    private float leftWheelRotation;
    private float rightWheelRotation;

    /**
     * BlockPos.ZERO stands for "no target": tick writes it when nothing is aimed at, and
     * setPositionTarget writes it on null.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS = SynchedEntityData.defineId(GreatBombardEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Holds a BombardState ordinal; getCurrentState indexes values() with it, which is why
     * readAdditionalSaveData clamps loaded values.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(GreatBombardEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SIEGE_MODE = SynchedEntityData.defineId(GreatBombardEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Only this flag is synced; the positionTarget vector itself is a plain field, so clients see
     * whether a position target exists but not where it is.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET = SynchedEntityData.defineId(GreatBombardEntity.class, EntityDataSerializers.BOOLEAN);

    // Position target for position-based attacks
    private net.minecraft.world.phys.Vec3 positionTarget;

    /**
     * Its on/off state is refreshed from SIEGE_MODE in getActions, because setSiegeModeEnabled
     * updates it only on the server.
     */
    private SiegeModeAction siegeModeAction;
    private PositionAttackAction positionAttackAction;

    // Durations of the deploy and pack transitions, in ticks
    private static final int ASSEMBLING_DURATION_TICKS = 200;
    /**
     * Deploying takes 200 ticks and packing 10; both values are also the upper clamp for progress
     * counters loaded from a save.
     */
    private static final int PACKING_DURATION_TICKS = 10;

    private int packingProgress = 0;
    private int assemblingProgress = 0;
    /**
     * Number of stationary ticks counted down before startAssembling is called; it is set back to
     * 10 only after assembling starts, not when the bombard moves again.
     */
    private int assemblingWait = 10;

    /**
     * Constant order matters: the ordinal is what is synced and saved, so reordering would remap
     * existing saves.
     */
    public enum BombardState {
        PACKED,
        ASSEMBLED,
        PACKING,
        ASSEMBLING
    }

    public GreatBombardEntity(EntityType<? extends PathfinderMob> entity, Level world) {
        super(entity, world);
        this.siegeModeAction = new SiegeModeAction(false);
        this.positionAttackAction = new PositionAttackAction();
        this.positionTarget = null;
    }

    @Override
    public float getTeamIndicatorHeight() {
        return this.getBbHeight() + 5.4f;
    }

    @Override
    public float getTeamIndicatorSize() {
        return super.getTeamIndicatorSize() * 1.5f;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_POS, BlockPos.ZERO);
        // Every new bombard starts packed, so it can move until it has stood still long enough to
        // deploy.
        builder.define(STATE, BombardState.PACKED.ordinal());
        builder.define(SIEGE_MODE, false);
        builder.define(HAS_POSITION_TARGET, false);
    }

    public static AttributeSupplier.Builder createGreatBombardAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 128)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0)
                .add(Attributes.ARMOR, 15)
                .add(Attributes.ARMOR_TOUGHNESS, 15)
                .add(Attributes.MAX_HEALTH, 120)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 15;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // Yields 105 to 179 ticks inclusive, so consecutive shots are not evenly spaced.
        Random random = new Random();
        return 105 + random.nextInt(75);
    }

    @Override
    public float getRotationLimit() {
        return 0.25f;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-3.35, 0.2, -1.0);
    }

    @Override
    protected Vec3 getPackedOperatorSeatPosition() {
        return new Vec3(-3.75, 0.2, -0.55);
    }

    @Override
    protected boolean usePackedOperatorSeatPosition() {
        // The deployed seat applies only in ASSEMBLED; the packed seat is used during both
        // transitions too.
        return this.getCurrentState() != BombardState.ASSEMBLED;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 3.0;
    }

    @Override
    public List<Action> getActions() {
        // Builds a new list so the superclass list is extended without being modified; the
        // siege-mode action is resynced first because on the client only the synced flag is up to
        // date.
        List<Action> actions = new ArrayList<>(super.getActions());

        siegeModeAction.setCurrentState(this.isSiegeModeEnabled());
        actions.add(siegeModeAction);

        actions.add(positionAttackAction);

        return actions;
    }

    @Override
    public boolean isSiegeModeEnabled() {
        return this.entityData.get(SIEGE_MODE);
    }

    @Override
    public void setSiegeModeEnabled(boolean enabled) {
        this.entityData.set(SIEGE_MODE, enabled);
        // Only the server instance keeps the action object current here; getActions covers the
        // client.
        if (!this.level().isClientSide) {
            siegeModeAction.setCurrentState(enabled);
        }
    }

    @Override
    public void tick() {
        // While frozen by an army recall, only the base tick runs: no retargeting and no state
        // changes.
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }

        super.tick();

        // Keep target position updated
        if (!this.level().isClientSide) {
            // Prioritize player input over everything else
            net.minecraft.world.phys.Vec3 playerAimPosition = getPlayerAimPosition();
            // Priority order: live player aim, then a stored position target, then the entity
            // target, else ZERO.
            if (playerAimPosition != null) {
                // Player input takes priority
                this.setTargetPosition(BlockPos.containing(playerAimPosition));
            } else if (this.hasPositionTarget() && this.getPositionTarget() != null) {
                // Set target position from position target, projected into the world
                net.minecraft.world.phys.Vec3 target = this.getPositionTarget();
                // The stored command position is converted into world coordinates before being
                // rounded to a block.
                net.minecraft.world.phys.Vec3 worldTarget = SableEntityRotationCompat.projectCommandPositionToWorld(this.level(), target);
                net.minecraft.core.BlockPos targetBlockPos = BlockPos.containing(worldTarget);
                this.setTargetPosition(targetBlockPos);
            } else if (this.getHywTarget() != null) {
                // Fall back to entity target
                this.setTargetPosition(this.getHywTarget().blockPosition());
            } else {
                this.setTargetPosition(BlockPos.ZERO);
            }
        }

        double velocityX = this.getDeltaMovement().x;
        double velocityZ = this.getDeltaMovement().z;
        // Squared horizontal speed; the 0.0001 threshold equals a speed of 0.01 blocks per tick,
        // and vertical motion is ignored so falling does not count as moving.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        double speedThreshold = 0.0001;

        if (!this.level().isClientSide) {
            // manageState runs before the transitions below, so a state chosen later in this tick
            // gets its speed and countdown handling on the next tick.
            manageState();

            // With assemblingWait at 10, ten still ticks bring it to 0 and the eleventh calls
            // startAssembling; a direct siege move command keeps the counter from running.
            if (speedSq < speedThreshold && !isSiegeDirectMoveCommandActive() && this.getCurrentState() == BombardState.PACKED) {
                if (assemblingWait > 0) {
                    assemblingWait--;
                } else {
                    this.startAssembling();
                    assemblingWait = 10;
                }
            }

            // Rolling while deploying drops straight back to PACKED with no packing delay, unless
            // an attack-move is holding the bombard in place.
            if (speedSq > speedThreshold && !isMoveAttackCommandActive() && this.getCurrentState() == BombardState.ASSEMBLING) {
                this.setCurrentState(BombardState.PACKED);
            }

            // A movement request packs a deployed bombard, or cancels a deployment in progress,
            // but never interrupts a deployment during an attack-move.
            if (hasSiegeMovementRequest() && (this.getCurrentState() == BombardState.ASSEMBLED || !isMoveAttackCommandActive() && this.getCurrentState() == BombardState.ASSEMBLING)) {
                this.startPacking();
            }
        }
    }

    /**
     * Runs on the server once per tick; each timer state counts down by one and switches state
     * when its counter is already 0.
     */
    private void manageState() {
        switch (this.getCurrentState()) {
            case PACKED:
                setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
                break;
            case ASSEMBLED:
                setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0);
                break;
            case PACKING:
                // When the attack-move position must be held, packing is cancelled and the bombard
                // returns to ASSEMBLING if deployment was unfinished, otherwise to ASSEMBLED.
                if (shouldHoldSiegeAttackMovePosition()) {
                    packingProgress = 0;
                    setCurrentState(assemblingProgress > 0 ? BombardState.ASSEMBLING : BombardState.ASSEMBLED);
                    break;
                }
                // From PACKING_DURATION_TICKS of 10, ten ticks count down to 0 and the eleventh
                // switches to PACKED, restoring speed at once instead of waiting for the PACKED
                // case next tick.
                if (packingProgress > 0) {
                    packingProgress--;
                } else {
                    setCurrentState(BombardState.PACKED);
                    assemblingProgress = 0;
                    setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
                }
                break;
            case ASSEMBLING:
                // Hold position during an attack-move while deploying
                if (isMoveAttackCommandActive()) {
                    // Other ASSEMBLING ticks leave the speed unchanged; move() still blocks
                    // horizontal motion in every state except PACKED.
                    setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0.0D);
                }
                // Counts from 200, so ASSEMBLED is reached on the 201st tick; setCurrentState only
                // lets an attack-move leave ASSEMBLING once this counter is 0.
                if (assemblingProgress > 0) {
                    assemblingProgress--;
                } else {
                    setCurrentState(BombardState.ASSEMBLED);
                }
                break;
        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Entity and position attacks share one path; exactly one of the two arguments is
        // non-null.
        this.PerformRangedAttackBoth(null, target);
    }

    @Override
    public void performPositionAttack(net.minecraft.world.phys.Vec3 targetPosition, float pullProgress) {
        this.PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public void PerformRangedAttackBoth(net.minecraft.world.phys.Vec3 targetPosition, LivingEntity target) {
        fireAtPositionBoth(targetPosition, target);
    }

    @Override
    protected boolean performPlayerPrimaryAction(Vec3 targetPosition) {
        // Rejects aim points closer than 5 blocks (25 is 5 squared) or more than 30 blocks above
        // or below, the same limits isValidSiegeTargetGeometry applies to entity targets.
        if (targetPosition == null || distanceToSqr(targetPosition) < 25D || Math.abs(targetPosition.y - this.getY()) > 30D) {
            return false;
        }
        return this.fireAtPositionBoth(targetPosition, null);
    }

    /**
     * Returns true only when a cannonball was actually added to the level; every failed check
     * returns false before anything spawns.
     */
    private boolean fireAtPositionBoth(Vec3 targetPosition, LivingEntity target) {
        if (targetPosition == null && target != null) {
            // Entity targets are aimed at half their height rather than their feet.
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }
        if (targetPosition == null) return false;

        // Entity targets also pass the obstruction check in canFireAtTarget; bare positions get
        // only the state and rotation checks.
        if (target != null && !canFireAtTarget(target)) return false;
        if (target == null && !this.canFireAtPosition(targetPosition)) return false;

        GreatCannonBallEntity cannonball = new GreatCannonBallEntity(HywEntityRegistry.GREAT_CANNONBALL.get(), this, level());
        cannonball.setBaseDamage(getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        // Cannonballs can break blocks only while siege mode is on.
        if (cannonball instanceof BlockBreakable bb) bb.setCanBreakBlocks(this.isSiegeModeEnabled());

        // Spawn the projectile at the muzzle, in front of the body
        float yBodyRot = getTrueYBodyRot() + 90.0F;
        double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 8.5D;
        double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 8.5D;
        cannonball.setPos(this.getX() + offsetX, this.getY(), this.getZ() + offsetZ);
        cannonball.setPos(cannonball.position().add(new net.minecraft.world.phys.Vec3(0.0, 1.8, 0.0)));

        double targetX = targetPosition.x;
        double targetY = targetPosition.y;
        double targetZ = targetPosition.z;

        // Calculate trajectory components
        double dx = targetX - cannonball.getX();
        double dz = targetZ - cannonball.getZ();
        double dy = targetY - cannonball.getY();
        // Horizontal distance only; height is handled separately through dy.
        double distance = Math.sqrt(dx * dx + dz * dz);

        // A target straight above or below the muzzle has zero horizontal distance and no launch
        // angle to solve for.
        if (distance == 0) return false; // Prevent division by zero

        // Constants for the projectile
        float speed = 3.0f; // Initial speed of the projectile
        // Speed is in blocks per tick and gravity in blocks per tick squared; these must match the
        // cannonball's own flight for the aim to hold.
        double gravity = 0.05; // Gravity per tick

        // Calculate the required angle of elevation
        double angle = Double.NaN; // Initialize with NaN to indicate not yet calculated

        // Attempt to calculate both possible launch angles
        float miss = 4.0f;

        // Index 1 is taken as the steeper of the two solutions; NaN means the target is out of
        // reach at this speed and the shot is dropped.
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        angle = angles[1]; // Choose the higher angle for a high-arc trajectory

        if (Double.isNaN(angle)) {
            return false;
        }

        // The target's horizontal velocity is passed in so the aim can lead a moving entity; for a
        // position attack target is null.
        Vec3 velocity = AirTrajectory.aimedVelocity(
                dx, dy, dz, speed, angle, gravity,
                TargetPredictionUtils.getHorizontalVelocity(target, 1.0D));
        if (velocity == null) {
            return false;
        }

        // Set the velocity of the cannonball
        cannonball.shoot(velocity.x, velocity.y, velocity.z, (float) velocity.length(), miss);

        // Sound, recoil and the muzzle effect packet happen only if the entity was really spawned.
        boolean fired = level().addFreshEntity(cannonball);
        if (fired) {
            SiegeSoundProfile.GREAT_BOMBARD.playShot(this, cannonball.position());
            triggerFiringRecoil(0);
            ServerPacketHandler.sendGunpowderMuzzle(level(), GunpowderMuzzleProfile.GREAT_BOMBARD, cannonball.position(), cannonball.getDeltaMovement());
        }
        // Runs whether or not the spawn succeeded.
        stopUsingItem();
        return fired;
    }

    @Override
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        // Weaker than canFireAtTarget: no state or rotation check, so aiming can begin before the
        // bombard is deployed or lined up.
        return target != null && target.isAlive() && !isObstructed(target);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        if (isObstructed(target)) return false;
        // Uses feet height, unlike the mid-height aim in fireAtPositionBoth; the rotation test
        // below ignores Y, so the firing decision is the same.
        Vec3 targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());
        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        if (targetPosition == null) return false;
        // Only able to fire if assembled
        if (this.getCurrentState() != BombardState.ASSEMBLED) return false;

        // Degrees of allowed yaw error, applied to both checks below.
        float allowedRotationDifference = 15f;

        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        // atan2 gives the bearing from the X axis; subtracting 90 turns it into yaw, so a target
        // due +Z gives atan2(1, 0) = 90 and a yaw of 0.
        float actualTargetRot = (float) (Mth.atan2(dz, dx) * (180D / Math.PI)) - 90f;

        // Both the true bearing and targetRot must lie within 15 degrees of currentRot, so the
        // barrel must be turned toward where the target is now; wrapDegrees makes a raw difference
        // of -355 count as 5.
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - currentRot);
        float rotationDifference = Mth.wrapDegrees(targetRot - currentRot);

        return Math.abs(rotationDifference) <= allowedRotationDifference &&
                Math.abs(actualRotDifference) <= allowedRotationDifference;
    }


    /**
     * Thin delegate kept so the solver call sits next to the aiming code.
     */
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(
                speed, gravity, distance, heightDifference);
    }

    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win when goals conflict; the attack goal outranks patrol, the second
        // follow goal and returning home.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0, 5.0, 20.0, 25.0, 50.0));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0, 5.0, 5.0, Double.MAX_VALUE, 0.0));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0));

        // Target selection comes from the shared superclass setup.
        super.addTargetSelector();
    }

    @Override
    protected boolean isValidSiegeTargetGeometry(LivingEntity potentialTarget, boolean allowApproach) {
        // An obstructed target stays valid only when approach is allowed and the naval approach
        // check accepts it.
        if (isObstructed(potentialTarget)) {
            if (!allowApproach || !canApproachNavalCombatTarget(potentialTarget)) {
                return false;
            }
        }

        // Same limits as performPlayerPrimaryAction: at least 5 blocks away, compared squared, and
        // no more than 30 blocks apart vertically.
        double minimumAttackDistance = 5.0;
        double allowedVerticalDistance = 30.0;

        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());
        if (distanceToTarget < (minimumAttackDistance * minimumAttackDistance)) {
            return false;
        }

        double verticalDistance = Math.abs(potentialTarget.getY() - this.getY());
        if (verticalDistance > allowedVerticalDistance) {
            return false;
        }
        return true;
    }

    public void setTargetPosition(BlockPos pos) {
        this.entityData.set(TARGET_POS, pos);
    }

    @Override
    public float getCurrentRot() {
        return currentRot;
    }

    @Override
    public float getTargetRot() {
        return targetRot;
    }

    /**
     * Stores the raw ordinal, both counters and both rotations; the position target coordinates
     * are written only when one is set.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("BombardState", this.entityData.get(STATE));
        compound.putInt("PackingProgress", packingProgress);
        compound.putInt("AssemblingProgress", assemblingProgress);
        compound.putFloat("CurrentRot", this.currentRot);
        compound.putFloat("TargetRot", this.targetRot);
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
        // Clamping keeps a bad or out-of-range saved value from making getCurrentState index past
        // the enum.
        this.entityData.set(STATE, Mth.clamp(compound.getInt("BombardState"), 0, BombardState.values().length - 1));
        this.packingProgress = Mth.clamp(compound.getInt("PackingProgress"), 0, PACKING_DURATION_TICKS);
        this.assemblingProgress = Mth.clamp(compound.getInt("AssemblingProgress"), 0, ASSEMBLING_DURATION_TICKS);
        // Rotations are restored unclamped, so a saved heading survives as-is.
        this.currentRot = compound.getFloat("CurrentRot");
        this.targetRot = compound.getFloat("TargetRot");
        // Saves without the key keep the siege mode the entity already has.
        if (compound.contains("SiegeMode")) {
            this.setSiegeModeEnabled(compound.getBoolean("SiegeMode"));
        }
        // Loading goes through setPositionTarget so the synced flag and TARGET_POS are rebuilt
        // along with the vector.
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            this.setPositionTarget(new net.minecraft.world.phys.Vec3(x, y, z));
        } else {
            this.setPositionTarget(null);
        }
    }

    public BombardState getCurrentState() {
        return BombardState.values()[this.entityData.get(STATE)];
    }

    /**
     * During an attack-move while ASSEMBLING, the only change allowed is to ASSEMBLED once
     * assemblingProgress is 0; any other request, including PACKED or PACKING, is silently
     * ignored.
     */
    private void setCurrentState(BombardState state) {
        if (isMoveAttackCommandActive()
                && getCurrentState() == BombardState.ASSEMBLING
                && (state != BombardState.ASSEMBLED || assemblingProgress > 0)) {
            return;
        }
        this.entityData.set(STATE, state.ordinal());
    }

    public void startPacking() {
        // While combat movement is paused after losing a target, a packing request does nothing.
        if (shouldPauseCombatMovementAfterTargetLoss()) {
            return;
        }
        // Pack from an assembled position, or abort assembling unless an attack-move is active.
        if (getCurrentState() == BombardState.ASSEMBLED
                || !isMoveAttackCommandActive() && getCurrentState() == BombardState.ASSEMBLING) {
            setCurrentState(BombardState.PACKING);
            // packingProgress is set even when setCurrentState ignored the change, but manageState
            // reads it only in the PACKING case.
            packingProgress = PACKING_DURATION_TICKS;
        }
    }

    public void startAssembling() {
        // Only start assembling from PACKED state
        if (getCurrentState() == BombardState.PACKED) {
            setCurrentState(BombardState.ASSEMBLING);
            // Reset to the full 200 every time, so an interrupted deployment restarts from the
            // beginning.
            assemblingProgress = ASSEMBLING_DURATION_TICKS;
            // Speed is zeroed at once instead of waiting for manageState on the next tick.
            if (isMoveAttackCommandActive()) {
                // Hold position during an attack-move while assembling.
                setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0.0);
            }
        }
    }

    public float getLeftWheelRotation() {
        return leftWheelRotation;
    }

    public void setLeftWheelRotation(float leftWheelRotation) {
        this.leftWheelRotation = leftWheelRotation;
    }

    public float getRightWheelRotation() {
        return rightWheelRotation;
    }

    public void setRightWheelRotation(float rightWheelRotation) {
        this.rightWheelRotation = rightWheelRotation;
    }

    public int getPackingProgress() {
        return packingProgress;
    }

    public int getAssemblingProgress() {
        return assemblingProgress;
    }

    /**
     * These setters do not clamp; only values loaded from a save are clamped.
     */
    public void setPackingProgress(int packingProgress) {
        this.packingProgress = packingProgress;
    }

    public void setAssemblingProgress(int assemblingProgress) {
        this.assemblingProgress = assemblingProgress;
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
        // Outside PACKED all horizontal motion is removed; upward motion is dropped entirely and
        // downward kept, so (0.1, 0.2, 0.1) becomes zero while (0.1, -0.08, 0) becomes (0, -0.08,
        // 0) and the bombard can still fall.
        if (this.getCurrentState() != BombardState.PACKED) {
            if (movement.y > 0) {
                movement = movement.scale(0f);
            } else {
                movement = new Vec3(0, movement.y, 0);
            }
        }
        super.move(type, movement);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.GREAT_BOMBARD.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.25f;
    }

    @Override
    public boolean hasPositionTarget() {
        return this.entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public net.minecraft.world.phys.Vec3 getPositionTarget() {
        return this.positionTarget;
    }

    @Override
    public void setPositionTarget(net.minecraft.world.phys.Vec3 targetPosition) {
        // Updates the vector, the synced flag and TARGET_POS together so all three stay in step;
        // null clears the block target to ZERO.
        this.positionTarget = targetPosition;
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
        // Keep the synced block target in step with the position target.
        if (targetPosition != null) {
            this.setTargetPosition(BlockPos.containing(targetPosition));
        } else {
            this.setTargetPosition(BlockPos.ZERO);
        }
    }
}
