/*
 * A wheeled cannon siege mob that fires cannonballs at living targets, at commanded world
 * positions, or at the point a player is aiming. Each server tick picks one block position and
 * syncs it to clients: the player's aim point first, then the stored position target, then the
 * combat target, else BlockPos.ZERO. Every shot goes through fireAtPositionBoth, which checks
 * facing, solves a launch angle and aimed velocity from the muzzle, spawns the projectile, and
 * plays effects only if the spawn succeeded. Siege mode and the position-target flag live in
 * synced entity data and NBT, and siege mode decides whether cannonballs may break blocks.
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
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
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
import minelio.hundred_years_war.main.entity.entities.projectile.CannonballEntity;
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

public class CannonEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob,
        SiegeUnit, SiegeMode, PositionAttackable, ShipAttacker {
    /**
     * Registered as the HywAttributes.ATTACK_REACH default in createCannonAttributes, matching the
     * 128 follow range.
     */
    private static final float ATTACK_REACH = 128f;
    private static final float MOVEMENT_SPEED = 0.18f;
    /**
     * Default for the ranged damage attribute; fireAtPositionBoth reads the live attribute and
     * uses its own literal 30.0 only when the attribute instance is missing.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 30.0f;
    /**
     * Wheel angles are plain fields, neither synced nor saved, so they only hold what the setters
     * were last given on this side.
     */
    private float leftWheelRotation;
    private float rightWheelRotation;
    /**
     * Block position clients read as the current aim; BlockPos.ZERO serves as the "nothing aimed"
     * value written by tick and setPositionTarget.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS =
            SynchedEntityData.defineId(CannonEntity.class,
                    EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Boolean> SIEGE_MODE =
            SynchedEntityData.defineId(CannonEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Only this flag is synced; the Vec3 itself stays in positionTarget, so on a client
     * hasPositionTarget can be true while getPositionTarget returns null.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET =
            SynchedEntityData.defineId(CannonEntity.class, EntityDataSerializers.BOOLEAN);
    private SiegeModeAction siegeModeAction = new SiegeModeAction(false); // 普通模式
    private Vec3 positionTarget;
    private PositionAttackAction positionAttackAction = new PositionAttackAction();

    public CannonEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        this.positionTarget = null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_POS, BlockPos.ZERO);
        builder.define(SIEGE_MODE, false);
        builder.define(HAS_POSITION_TARGET, false);
    }

    /**
     * Melee damage is zero, so all of the cannon's damage comes from RANGED_ATTACK_DAMAGE;
     * knockback resistance 1.0 means knockback is fully resisted.
     */
    public static AttributeSupplier.Builder createCannonAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 128.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0)
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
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
        // A new Random on each call gives a cooldown of 70 to 119 ticks inclusive, since
        // nextInt(50) yields 0 to 49.
        Random random = new Random();
        return 70 + random.nextInt(50);
    }

    @Override
    public float getRotationLimit() {
        return 0.75f;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-1, 0.15, -0.75);
    }

    @Override
    public List<Action> getActions() {
        // Copies the superclass list so the appends do not change it, and refreshes
        // siegeModeAction from synced data first, so a client also sees the current mode.
        List<Action> actions = new ArrayList<>(super.getActions());
        siegeModeAction.setCurrentState(isSiegeModeEnabled());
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
        // The action state is set here only on the server; clients pick up the mode through
        // getActions, which reads SIEGE_MODE each time.
        if (!this.level().isClientSide) {
            this.siegeModeAction.setCurrentState(enabled);
        }
    }

    @Override
    public void tick() {
        // While recall-frozen, only the base tick runs, so TARGET_POS keeps whatever value it last
        // had.
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();
        if (!this.level().isClientSide()) {
            // The order gives priority: player aim overrides a commanded position, which overrides
            // the combat target.
            Vec3 playerAimPosition = this.getPlayerAimPosition();
            if (playerAimPosition != null) {
                this.setTargetPosition(BlockPos.containing(playerAimPosition));
            } else if (this.hasPositionTarget() && this.getPositionTarget() != null) {
                // The stored command position is passed through SableEntityRotationCompat before
                // rounding; containing floors each axis, so (10.7, 64.2, -3.4) becomes (10, 64,
                // -4) when the projection leaves it unchanged.
                BlockPos targetBlockPos = BlockPos.containing(
                        SableEntityRotationCompat.projectCommandPositionToWorld(
                                this.level(), this.getPositionTarget()
                        )
                );
                this.setTargetPosition(targetBlockPos);
            } else if (this.getHywTarget() != null) {
                this.setTargetPosition(this.getHywTarget().blockPosition());
            } else {
                this.setTargetPosition(BlockPos.ZERO);
            }
        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Both attack entry points go to the same routine; an entity attack passes a null position
        // and a position attack passes a null entity.
        this.PerformRangedAttackBoth(null, target);
    }

    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        this.PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // Obstruction is tested before facing, so a blocked target is refused even when the barrel
        // already points at it.
        if (isObstructed(target)) return false;

        Vec3 targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());
        return canFireAtPosition(targetPosition);
    }

    /**
     * Traces only the first 5 blocks along the initial direction of the aimed velocity, using
     * gravity 0.05 and no target motion, and counts the path as clear only when the block clip
     * reports MISS.
     */
    private boolean isPathClear(AbstractArrow arrow, double angle, float speed, double dx,
                                double dy, double dz, double distance, LivingEntity target) {
        Vec3 startPos = this.getEyePosition();
        Vec3 velocity = AirTrajectory.aimedVelocity(dx, dy, dz, speed, angle, 0.05, Vec3.ZERO);
        if (velocity == null) return false;

        Vec3 direction = velocity.normalize();
        Vec3 endPos = startPos.add(direction.scale(5.0));

        BlockHitResult hitResult = this.level().clip(
                new ClipContext(startPos, endPos, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, arrow)
        );
        return hitResult.getType() == HitResult.Type.MISS;
    }

    /**
     * Returns a pair of angles; fireAtPositionBoth uses index 1 and treats NaN as meaning the
     * target is out of reach.
     */
    private double[] calculateLaunchAngles(double speed, double gravity, double distance,
                                           double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance,
                heightDifference);
    }

    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence; the two FollowEntityGoal instances differ in their
        // distance arguments, with the priority-3 one using Double.MAX_VALUE and 0.0.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0D, 5.0D, 20D,
                25D, 50D));
        this.goalSelector.addGoal(2,new BaseCombatEntityAttackGoal(this, 1.0));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0D,40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0D, 5.0D,
                5.0D, Double.MAX_VALUE, 0.0D));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0D));
        // Target selection goals come from the superclass and must be added after the movement
        // goals.
        super.addTargetSelector();
    }

    @Override
    protected boolean isValidSiegeTargetGeometry(LivingEntity potentialTarget,
                                                 boolean allowApproach) {
        // An obstructed target is kept only when approach is allowed and a naval approach to it is
        // possible.
        if (this.isObstructed(potentialTarget)
                && (!allowApproach || !this.canApproachNavalCombatTarget(potentialTarget))) {
            return false;
        }
        double minimumAttackDistance = 5.0D;
        double allowedVerticalDistance = 30.0D;
        // The squared 3D distance is compared with 5 squared, so a target 4 blocks away (16 < 25)
        // is rejected as too close.
        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(),
                potentialTarget.getY(), potentialTarget.getZ());
        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false;
        }
        // The same 30-block vertical limit applies to player shots in performPlayerPrimaryAction.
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
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("SiegeMode", this.isSiegeModeEnabled());
        compound.putBoolean("HasPositionTarget", this.hasPositionTarget());
        // Coordinates are written only when the flag is set and a vector is present, and
        // readAdditionalSaveData reads them back only under the same flag.
        if (this.hasPositionTarget() && this.positionTarget != null) {
            compound.putDouble("PositionTargetX", this.positionTarget.x);
            compound.putDouble("PositionTargetY", this.positionTarget.y);
            compound.putDouble("PositionTargetZ", this.positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.contains("SiegeMode")) {
            // Goes through the setter so that, on the server, the siege-mode action state is
            // updated too.
            this.setSiegeModeEnabled(compound.getBoolean("SiegeMode"));
        }
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            this.setPositionTarget(new Vec3(x, y, z));
        } else {
            // A missing or false flag clears the target, and setPositionTarget also resets
            // TARGET_POS to ZERO.
            this.setPositionTarget(null);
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

    @Override
    public Item getScrollType() {
        return HywItemRegistry.CANNON.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.75f;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2.0;
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        if (targetPosition == null) return false;

        // Both the rotation the cannon is turning toward and the true bearing to the target must
        // lie within 15 degrees of currentRot. Example: dx=0, dz=10 gives atan2 of 90 degrees,
        // minus 90, which is 0; with currentRot 10 the difference is -10 and passes, but a
        // targetRot of 30 differs by 20 and fails.
        float allowedRotationDifference = 15f;
        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        float actualTargetRot = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90;
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - this.currentRot);
        float rotationDifference = Mth.wrapDegrees(this.targetRot - this.currentRot);

        return Math.abs(rotationDifference) <= allowedRotationDifference &&
                Math.abs(actualRotDifference) <= allowedRotationDifference;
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
        this.positionTarget = targetPosition;
        // The flag follows the vector, so clearing the target with null also clears the synced
        // flag.
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            this.setTargetPosition(BlockPos.containing(targetPosition));
        } else {
            this.setTargetPosition(BlockPos.ZERO);
        }
    }

    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        fireAtPositionBoth(targetPosition, target);
    }

    @Override
    protected boolean performPlayerPrimaryAction(Vec3 targetPosition) {
        // Player shots apply the same geometry limits as automatic targeting: at least 5 blocks
        // away (25 squared) and within 30 blocks vertically.
        if (targetPosition == null || this.distanceToSqr(targetPosition) < 25.0D
                || Math.abs(targetPosition.y - this.getY()) > 30.0D) {
            return false;
        }
        return this.fireAtPositionBoth(targetPosition, null);
    }

    private boolean fireAtPositionBoth(Vec3 targetPosition, LivingEntity target) {
        // For an entity, the aim point is at half its height instead of at its feet.
        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(target.getX(), target.getY(0.5D), target.getZ());
        }
        if (targetPosition == null) return false;
        // Entity shots go through canFireAtTarget, which adds the obstruction test, while position
        // shots only need the facing check.
        if (target != null && !this.canFireAtTarget(target)) return false;
        if (target == null && !this.canFireAtPosition(targetPosition)) return false;

        CannonballEntity cannonball = new CannonballEntity(
                HywEntityRegistry.CANNONBALL.get(),
                this,
                this.level()
        );
        double baseDamage = 30.0;
        AttributeInstance rangedDamageAttr =
                this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedDamageAttr != null) {
            baseDamage = rangedDamageAttr.getValue();
        }
        cannonball.setBaseDamage(baseDamage);
        // Siege mode is copied onto the projectile at launch, so toggling the mode later does not
        // change cannonballs already in flight.
        if (cannonball instanceof BlockBreakable breakable) {
            breakable.setCanBreakBlocks(this.isSiegeModeEnabled());
        }
        // The muzzle sits 2.8 blocks out along body yaw plus 90 degrees and 1.4 blocks up; with
        // yaw 0 the angle is 90, giving an offset of (0, 2.8) along +Z, the same bearing
        // convention canFireAtPosition uses.
        float yBodyRot = this.getTrueYBodyRot() + 90;
        double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 2.8;
        double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 2.8;
        cannonball.setPos(this.getX() + offsetX, this.getY(), this.getZ() + offsetZ);
        cannonball.setPos(cannonball.position().add(new Vec3(0, 1.4, 0)));

        // Deltas are measured from the muzzle, not from the entity, so the solved angle matches
        // where the ball actually starts.
        double dx = targetPosition.x - cannonball.getX();
        double dz = targetPosition.z - cannonball.getZ();
        double dy = targetPosition.y - cannonball.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);

        // A target straight above or below the muzzle has no horizontal distance to solve for, so
        // the shot is refused.
        if (distance == 0) return false;

        float speed = 4.0f;
        double gravity = 0.05;
        double angle = Double.NaN;
        float miss = 2.5f;

        // With speed 4 and gravity 0.05 a target beyond reach yields NaN, and the attempt ends
        // before any entity is added.
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        angle = angles[1];

        if (Double.isNaN(angle)) return false;

        // The target's horizontal velocity from TargetPredictionUtils is passed to the aim, so a
        // moving entity can be led.
        Vec3 velocity = AirTrajectory.aimedVelocity(dx, dy, dz, speed, angle, gravity,
                TargetPredictionUtils.getHorizontalVelocity(target, 1.0));
        if (velocity == null) return false;
        // Uses the aimed vector's own length as the speed, with 2.5 inaccuracy for scatter.
        cannonball.shoot(velocity.x, velocity.y, velocity.z, (float) velocity.length(), miss);

        // Sound, recoil and the muzzle packet follow only when the level actually accepted the new
        // entity.
        boolean fired = this.level().addFreshEntity(cannonball);

        if (fired) {
            SiegeSoundProfile.CANNON.playShot(this, cannonball.position());
            this.triggerFiringRecoil(0);
            ServerPacketHandler.sendGunpowderMuzzle(
                    this.level(),
                    GunpowderMuzzleProfile.CANNON,
                    cannonball.position(),
                    cannonball.getDeltaMovement()
            );
        }

        // Runs whether or not the shot was fired, so item use always ends here.
        this.stopUsingItem();
        return fired;
    }

}
