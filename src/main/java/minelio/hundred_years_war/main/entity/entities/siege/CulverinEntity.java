/*
 * A wheeled cannon that, on the server each tick, chooses an aim point, publishes it as a synced
 * block position and swings a synced barrel pitch toward the ballistic angle for that point. The
 * aim point comes, in order, from the player's aim, then a stored position order, then the current
 * combat target, and otherwise it is cleared to BlockPos.ZERO. All shots go through
 * fireAtPositionBoth. It solves the launch pitch from the pivot and refines it from the muzzle,
 * requires yaw and pitch alignment through canFireAtPosition, then spawns a CulverinBallEntity at
 * the muzzle. Siege mode, the position order and the pitch are saved to NBT and restored from it.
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
import minelio.hundred_years_war.main.entity.entities.projectile.CulverinBallEntity;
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

public class CulverinEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit, SiegeMode, PositionAttackable, ShipAttacker {
    public static final float MODEL_SCALE = 0.75f;
    private static final float ATTACK_REACH = 128f;

    private static final float MOVEMENT_SPEED = 0.2f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 20f;
    private static final float PROJECTILE_SPEED = 5f;
    private static final double PROJECTILE_GRAVITY = 0.05;
    /**
     * Pitch is in degrees, and positive values raise the muzzle. setCannonPitch clamps every write
     * into this range. calculateCannonLaunchPitch returns NaN for any solution outside it, so
     * targets that need a steeper angle are never fired at.
     */
    private static final float MIN_CANNON_PITCH = -60f;
    private static final float MAX_CANNON_PITCH = 35f;
    /**
     * Degrees the barrel may move per server tick through Mth.approach. For example, turning from
     * 0 to 30 degrees takes 20 ticks.
     */
    private static final float CANNON_PITCH_SPEED = 1.5f;
    /**
     * canFireAtPosition allows a shot only when the current barrel pitch is within this many
     * degrees of the solved launch pitch.
     */
    private static final float AIM_TOLERANCE = 3f;
    /**
     * The pivot offsets are in blocks from the entity origin, measured along the body's facing.
     * The muzzle offsets are measured from the pivot in the barrel's own frame and are rotated by
     * pitch in getCannonMuzzlePosition.
     */
    private static final double CANNON_PIVOT_FORWARD_OFFSET = 0.3750d;
    private static final double CANNON_PIVOT_HEIGHT = 0.890625d;
    private static final double MUZZLE_FORWARD_OFFSET = 2.53125d;
    private static final double MUZZLE_VERTICAL_OFFSET = 0.421875d;


    /**
     * Wheel angles are plain fields set only through the public setters. They are neither synced
     * nor saved.
     */
    private float leftWheelRotation;
    private float rightWheelRotation;

    /**
     * TARGET_POS is recomputed by tick on the server every tick, and BlockPos.ZERO marks "no
     * target". CANNON_PITCH is synced so clients see the barrel angle.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS = SynchedEntityData.defineId(CulverinEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Boolean> SIEGE_MODE = SynchedEntityData.defineId(CulverinEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET = SynchedEntityData.defineId(CulverinEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> CANNON_PITCH = SynchedEntityData.defineId(CulverinEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Only whether a position order exists is synced, through HAS_POSITION_TARGET. The exact
     * vector lives in this server-side field and in NBT.
     */
    private Vec3 positionTarget;

    private SiegeModeAction siegeModeAction = new SiegeModeAction(false);
    private PositionAttackAction positionAttackAction = new PositionAttackAction();

    public CulverinEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        this.positionTarget = null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These defaults mean a new entity has no target, siege mode off, no position order and a
        // level barrel.
        builder.define(TARGET_POS, BlockPos.ZERO);
        builder.define(SIEGE_MODE, false);
        builder.define(HAS_POSITION_TARGET, false);
        builder.define(CANNON_PITCH, 0f);
    }

    public static AttributeSupplier.Builder createCulverinAttributes() {
         return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 128)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0)
                .add(Attributes.ARMOR, 10f)
                .add(Attributes.ARMOR_TOUGHNESS, 10f)
                .add(Attributes.MAX_HEALTH, 30f)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1f)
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

    /**
     * A new Random is made on every call, and nextInt(30) yields 0 to 29, so the cooldown ranges
     * from 60 to 89 ticks.
     */
    @Override
    public int getEntityAttackCoolDownDuration() {
        Random random = new Random();
        return 60 + random.nextInt(30);
    }

    @Override
    public float getRotationLimit() {
        return 1.0f;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-0.95, 0.15, -1.20);
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2.0;
    }

    /**
     * The siege mode action's state is refreshed from the synced flag before the list is handed
     * out, so it never shows a stale toggle. Each call builds a fresh list on top of the parent's
     * actions.
     */
    @Override
    public List<Action> getActions() {
        List<Action> actions = new ArrayList<>(super.getActions());
        this.siegeModeAction.setCurrentState(isSiegeModeEnabled());
        actions.add(siegeModeAction);
        actions.add(positionAttackAction);
        return actions;
    }

    @Override
    public boolean isSiegeModeEnabled() {
        return this.entityData.get(SIEGE_MODE);
    }

    /**
     * The synced flag is set on both sides, but the action object is only updated on the server.
     */
    @Override
    public void setSiegeModeEnabled(boolean enabled) {
        this.entityData.set(SIEGE_MODE, enabled);
        if (!this.level().isClientSide) {
            this.siegeModeAction.setCurrentState(enabled);
        }
    }

    /**
     * While the army recall freeze is active, only the parent tick runs, so neither the aim point
     * nor the barrel is updated.
     */
    @Override
    public void tick() {
        if (this.isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();
        if (!this.level().isClientSide) {
            Vec3 playerAimPosition = this.getPlayerAimPosition();
            if (playerAimPosition != null) {
                setTargetPosition(BlockPos.containing(playerAimPosition));
            } else if (hasPositionTarget() && getPositionTarget() != null) {
                // The stored order is mapped through SableEntityRotationCompat before being
                // rounded to a block, so TARGET_POS holds the projected world point.
                BlockPos targetBlockPos = BlockPos.containing(SableEntityRotationCompat.projectCommandPositionToWorld(level(), getPositionTarget()));
                setTargetPosition(targetBlockPos);
            } else if (getHywTarget() != null) {
                setTargetPosition(getHywTarget().blockPosition());
            } else {
                setTargetPosition(BlockPos.ZERO);
            }
            // Subclasses can return false here to skip the culverin's barrel pitch logic entirely.
            if (this.usesCulverinCannonPitch()) {
                updateCannonAim();
            }
        }
    }

    protected boolean usesCulverinCannonPitch() {
        return true;
    }

    /**
     * The priority differs slightly from tick. A position order is used even while a player
     * operates the cannon, but the combat target is only aimed at when no player is operating. The
     * target is aimed at its mid-height, the same point fireAtPositionBoth shoots at.
     */
    private void updateCannonAim() {
        Vec3 aimPosition = this.getPlayerAimPosition();
        if (aimPosition == null && this.hasPositionTarget() && this.getPositionTarget() != null) {
            aimPosition = SableEntityRotationCompat.projectCommandPositionToWorld(this.level(), this.getPositionTarget());
        } else if (aimPosition == null && !this.isPlayerOperating()) {
            LivingEntity target = this.getHywTarget();
            if (target != null && target.isAlive()) {
                aimPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
            }
        }

        // With no aim point, or no reachable solution, the desired pitch stays 0 and the barrel
        // eases back to level.
        float desiredPitch = 0f;
        if (aimPosition != null) {
            double launchPitch = calculateCannonLaunchPitch(aimPosition);
            if (!Double.isNaN(launchPitch)) {
                desiredPitch = (float) Math.toDegrees(launchPitch);
            }
        }
        // approach never overshoots, so a barrel at 10 degrees with a desired 0 reads 8.5 on the
        // next tick.
        this.setCannonPitch(net.minecraft.util.Mth.approach(this.getCannonPitch(), desiredPitch, CANNON_PITCH_SPEED));
    }

    /**
     * Levelling up leaves this entity's stats unchanged.
     */
    @Override
    protected void increaseStatsOnLevelUp() {}

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        this.PerformRangedAttackBoth(null, target);
    }

    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        this.PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        fireAtPositionBoth(targetPosition, target);
    }

    @Override
    protected boolean performPlayerPrimaryAction(Vec3 targetPosition) {
        // This rejects points within 5 blocks (25 is 5 squared) or more than 30 blocks above or
        // below, matching the limits in isValidSiegeTargetGeometry. A false return tells the
        // caller no shot was taken.
        if (targetPosition == null || this.distanceToSqr(targetPosition) < 25.0 || Math.abs(targetPosition.y - this.getY()) > 30.0) {
            return false;
        }
        return fireAtPositionBoth(targetPosition, null);
    }

    /**
     * Shared firing path for entity targets, position orders and player clicks. It returns true
     * only when a ball was actually added to the level. An entity target is converted to its
     * mid-height point. Alignment is checked first, and because canFireAtPosition requires the
     * barrel to be within AIM_TOLERANCE, a shot only happens once updateCannonAim has nearly
     * finished turning.
     */
    private boolean fireAtPositionBoth(Vec3 targetPosition, LivingEntity target) {
        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }

        if (targetPosition == null || (target != null && !canFireAtTarget(target)) || (target == null && !canFireAtPosition(targetPosition))) {
            return false;
        }


        double launchPitch = calculateCannonLaunchPitch(targetPosition);
        if (Double.isNaN(launchPitch)) {
            return false;
        }

        // The muzzle is taken at the solved pitch, not the current one, so the ball starts where
        // the barrel will be after the pitch snap below.
        Vec3 muzzle = getCannonMuzzlePosition((float) Math.toDegrees(launchPitch));
        double dx = targetPosition.x - muzzle.x;
        double dz = targetPosition.z - muzzle.z;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // This guards against a target straight above or below the muzzle, where no horizontal
        // heading exists.
        if (horizontalDistance < 0.0001d) {
            return false;
        }

        Vec3 delta = targetPosition.subtract(muzzle);
        // The target's horizontal velocity is passed so AirTrajectory can compute the aimed
        // velocity. A null result means no usable trajectory, and nothing is fired.
        Vec3 velocity = AirTrajectory.aimedVelocity(
                delta.x,
                delta.y,
                delta.z,
                PROJECTILE_SPEED,
                launchPitch,
                PROJECTILE_GRAVITY,
                TargetPredictionUtils.getHorizontalVelocity(target, 1.0d));
        if (velocity == null) {
            return false;
        }

        // The barrel snaps the last few degrees to the exact solved pitch, so the client model
        // matches the shot.
        this.setCannonPitch((float) Math.toDegrees(launchPitch));
        CulverinBallEntity cannonball = new CulverinBallEntity(HywEntityRegistry.CULVERINBALL.get(), this, this.level());
        // Damage comes from the attribute, so attribute modifiers change cannonball damage. Block
        // breaking is allowed only while siege mode is on.
        cannonball.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        cannonball.setCanBreakBlocks(this.isSiegeModeEnabled());
        cannonball.setPos(muzzle.x, muzzle.y, muzzle.z);
        // The ball's speed is the length of the aimed velocity, and 2.0 is the inaccuracy spread
        // passed to shoot.
        cannonball.shoot(velocity.x, velocity.y, velocity.z, (float) velocity.length(), 2.0f);
        boolean fired = this.level().addFreshEntity(cannonball);
        // Sound, recoil and the muzzle effect packet happen only when the level accepted the
        // entity.
        if (fired) {
            SiegeSoundProfile.CULVERIN.playShot(this, cannonball.position());
            this.triggerFiringRecoil(0);
            ServerPacketHandler.sendGunpowderMuzzle(this.level(), GunpowderMuzzleProfile.CULVERIN, cannonball.position(), cannonball.getDeltaMovement());
        }
        // Item use is stopped whether or not the spawn succeeded, but early returns above skip
        // this step.
        this.stopUsingItem();
        return fired;
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        return target != null
                && !isObstructed(target)
                && canFireAtPosition(new Vec3(target.getX(), target.getY(0.5), target.getZ()));
    }

    /**
     * Unlike canFireAtTarget, this does not check yaw or barrel alignment. It only asks whether
     * the target is valid, unobstructed and reachable within the pitch range, so the attack can
     * begin while the cannon is still turning.
     */
    @Override
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        if (target == null || !target.isAlive() || target.isRemoved()
                || !this.isKnownCombatTarget(target)
                || !this.isValidSiegeTargetGeometry(target, false)
                || this.isObstructed(target)) {
            return false;
        }
        return !Double.isNaN(this.calculateCannonLaunchPitch(new Vec3(target.getX(), target.getY(0.5), target.getZ())));
    }

    /**
     * This requires both a reachable launch pitch and alignment. Both the commanded rotation and
     * the true bearing to the point must be within 15 degrees of currentRot, and the barrel must
     * be within AIM_TOLERANCE of the solution.
     */
    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        if (targetPosition == null) {
            return false;
        }
        double launchPitch = this.calculateCannonLaunchPitch(targetPosition);
        if (Double.isNaN(launchPitch)) {
            return false;
        }

        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();

        // The atan2 angle is converted to degrees (the constant is 180/π) and shifted by 90 into
        // the entity yaw convention. For example, a point 10 blocks toward +z gives atan2(10, 0) =
        // 90 degrees, minus 90 = 0. The bearing is measured from the entity origin, not from the
        // pivot.
        float actualTargetRot = (float)(net.minecraft.util.Mth.atan2(dz, dx) * 57.29577951308232) - 90.0F;
        float actualRotDifference = net.minecraft.util.Mth.wrapDegrees(actualTargetRot - this.currentRot);
        float rotationDifference = net.minecraft.util.Mth.wrapDegrees(this.targetRot - this.currentRot);

        return Math.abs(rotationDifference) <= 15.0f && Math.abs(actualRotDifference) <= 15.0f
                && Math.abs(Math.toDegrees(launchPitch) - this.getCannonPitch()) <= AIM_TOLERANCE;
    }

    /**
     * Returns radians, or NaN when no solution exists or the result falls outside the pitch
     * limits. The first solve uses the pivot. Each refinement then recomputes the muzzle for the
     * latest pitch and solves again from there. An unreachable intermediate step aborts with NaN.
     */
    private double calculateCannonLaunchPitch(Vec3 targetPosition) {
        Vec3 origin = this.getCannonPivotPosition();
        double launchPitch = lowLaunchAngle(horizontalDistance(origin, targetPosition), targetPosition.y - origin.y);
        if (Double.isNaN(launchPitch)) {
            return Double.NaN;
        }
        // The muzzle is offset from the pivot and moves with pitch, so the rough solve from the pivot
        // is refined a few times using the muzzle position for the current pitch.
        for (int i = 0; i < 3; i++) {
            origin = this.getCannonMuzzlePosition((float) Math.toDegrees(launchPitch));
            launchPitch = lowLaunchAngle(horizontalDistance(origin, targetPosition), targetPosition.y - origin.y);
            if (Double.isNaN(launchPitch)) {
                return Double.NaN;
            }
        }
        double pitchDegrees = Math.toDegrees(launchPitch);
        return pitchDegrees >= MIN_CANNON_PITCH && pitchDegrees <= MAX_CANNON_PITCH ? launchPitch : Double.NaN;
    }

    /**
     * A zero horizontal distance has no defined launch angle and yields NaN. Otherwise it uses the
     * second entry of the calculateLaunchAngles result for this cannon's speed and gravity.
     * Callers treat NaN as "no shot".
     */
    private static double lowLaunchAngle(double horizontalDistance, double heightDifference) {
        if (horizontalDistance < 0.0001d) {
            return Double.NaN;
        }
        return ProjectileMathUtils.calculateLaunchAngles(PROJECTILE_SPEED, PROJECTILE_GRAVITY, horizontalDistance, heightDifference)[1];
    }

    /**
     * Adding 90 to the body yaw makes cos and sin give the forward x and z. With yaw 0 this gives
     * cos = 0 and sin = 1, so the pivot sits at (x, y + 0.890625, z + 0.375).
     */
    private Vec3 getCannonPivotPosition() {
        double forwardRadians = Math.toRadians(this.getTrueYBodyRot() + 90f);
        return new Vec3(
                this.getX() + Math.cos(forwardRadians) * CANNON_PIVOT_FORWARD_OFFSET,
                this.getY() + CANNON_PIVOT_HEIGHT,
                this.getZ() + Math.sin(forwardRadians) * CANNON_PIVOT_FORWARD_OFFSET);
    }

    /**
     * This uses the synced pitch, so it gives the same muzzle point on client and server.
     */
    public Vec3 getCannonMuzzlePosition() {
        return getCannonMuzzlePosition(this.getCannonPitch());
    }

    /**
     * The barrel-frame offset (forward, up) is rotated by pitch and then laid along the body's
     * facing. At pitch 0 the muzzle is 2.53125 blocks ahead of the pivot and 0.421875 blocks above
     * it. At 90 degrees the forward part turns vertical.
     */
    private Vec3 getCannonMuzzlePosition(float pitchDegrees) {
        double forwardRadians = Math.toRadians(this.getTrueYBodyRot() + 90f);
        double pitchRadians = Math.toRadians(pitchDegrees);
        double horizontalOffset = MUZZLE_FORWARD_OFFSET * Math.cos(pitchRadians) - MUZZLE_VERTICAL_OFFSET * Math.sin(pitchRadians);
        double verticalOffset = MUZZLE_VERTICAL_OFFSET * Math.cos(pitchRadians) + MUZZLE_FORWARD_OFFSET * Math.sin(pitchRadians);

        return getCannonPivotPosition().add(Math.cos(forwardRadians) * horizontalOffset, verticalOffset, Math.sin(forwardRadians) * horizontalOffset);
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double dx = second.x - first.x;
        double dz = second.z - first.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Lower numbers take precedence. Patrol and the second follow goal share priority 3, and
     * returning home runs last. Target selectors come from the parent through addTargetSelector.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0D, 5, 20, 25.0, 50.0));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0D));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0D, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0D, 5, 5, Double.MAX_VALUE, 0.0));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0D));

        super.addTargetSelector();
    }

    @Override
    protected boolean isValidSiegeTargetGeometry(LivingEntity potentialTarget, boolean allowApproach) {
        // An obstructed target is accepted only when approach is allowed and the parent says a
        // naval approach is possible. canPrepareRangedAttackAtTarget passes false, so it never
        // accepts one.
        if (this.isObstructed(potentialTarget) && (!allowApproach || !this.canApproachNavalCombatTarget(potentialTarget))) {
            return false;
        }

        double minimumAttackDistance = 5.0;
        double allowedVerticalDistance = 30.0;
        // Squared distance is compared with 5 squared, so a target at 4.9 blocks is rejected. The
        // vertical gap is checked separately against 30 blocks.
        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());
        if (distanceToTarget < (minimumAttackDistance * minimumAttackDistance)) return false;

        double verticalDistance = Math.abs(potentialTarget.getY() - this.getY());
        if (verticalDistance > allowedVerticalDistance) return false;

        return true;
    }

    /**
     * On the server, tick overwrites this value every tick, so a value set from outside lasts only
     * until the next tick.
     */
    public void setTargetPosition(BlockPos pos) {
        this.entityData.set(TARGET_POS, pos);
    }

    @Override
    public float getCurrentRot() {
        return this.currentRot;
    }

    @Override
    public float getTargetRot() {
        return this.targetRot;
    }

    /**
     * The order's coordinates are written only when both the synced flag and the vector are
     * present.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("SiegeMode", this.isSiegeModeEnabled());
        compound.putBoolean("HasPositionTarget", this.hasPositionTarget());
        compound.putFloat("CannonPitch", this.getCannonPitch());
        if (this.hasPositionTarget() && positionTarget != null) {
            compound.putDouble("PositionTargetX", positionTarget.x);
            compound.putDouble("PositionTargetY", positionTarget.y);
            compound.putDouble("PositionTargetZ", positionTarget.z);
        }
    }

    /**
     * A missing HasPositionTarget key, or a false one, clears any order. The loaded pitch still
     * goes through the clamp in setCannonPitch.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.contains("SiegeMode")) {
            this.setSiegeModeEnabled(compound.getBoolean("SiegeMode"));
        }
        if (compound.contains("CannonPitch")) {
            this.setCannonPitch(compound.getFloat("CannonPitch"));
        }
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            this.setPositionTarget(new Vec3(x, y, z));
        } else {
            this.setPositionTarget(null);
        }
    }

    @Override
    public boolean hasPositionTarget() {
        return this.entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return positionTarget;
    }

    /**
     * This keeps the field, the synced flag and TARGET_POS consistent. Null clears all three, with
     * TARGET_POS reset to BlockPos.ZERO.
     */
    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        this.positionTarget = targetPosition;
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            this.setTargetPosition(BlockPos.containing(targetPosition));
        } else {
            this.setTargetPosition(BlockPos.ZERO);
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

    public float getCannonPitch() {
        return this.entityData.get(CANNON_PITCH);
    }

    /**
     * Every pitch write, including values loaded from NBT, is clamped to the -60 to 35 degree
     * range.
     */
    private void setCannonPitch(float pitch) {
        this.entityData.set(CANNON_PITCH, net.minecraft.util.Mth.clamp(pitch, MIN_CANNON_PITCH, MAX_CANNON_PITCH));
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.CULVERIN.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.75f;
    }
}
