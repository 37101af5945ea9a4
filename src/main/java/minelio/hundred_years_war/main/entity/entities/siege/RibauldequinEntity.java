/*
 * A five-barrel siege gun that fires bullets one barrel at a time, either at an AI target through
 * performRangedAttack or at a point a player chose through performPlayerPrimaryAction. Both entry
 * points fire barrel 0 at once and set shotDelay; tick then counts the delay down and fires the
 * remaining barrels, ending with resetFiringSequence and a new attackCooldown. fireSingleBarrel
 * reads the shared currentTarget, lastTargetPos and playerFiringSequence to pick its aim point and
 * height. Saving and loading keep the sequence state, and loading drops a half-finished sequence
 * that cannot be resumed.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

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
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.projectile.BulletEntity;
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
import minelio.hundred_years_war.main.utils.SiegeSoundProfile;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class RibauldequinEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit {
    /**
     * Used both as the vanilla follow range and as the HYW attack reach attribute.
     */
    private static final float ATTACK_REACH = 64f;
    private static final float MOVEMENT_SPEED = 0.22f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 3f;

    private float leftWheelRotation;
    private float rightWheelRotation;

    /**
     * Synced to clients; the server rewrites it every tick, with BlockPos.ZERO when there is
     * nothing to aim at.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS =
            SynchedEntityData.defineId(RibauldequinEntity.class, EntityDataSerializers.BLOCK_POS);

    /**
     * Index of the next barrel to fire, from 0 to BARREL_COUNT; it reaches 5 only as the sequence
     * ends.
     */
    private int currentBarrelIndex = 0;
    private int shotDelay = 0;
    /**
     * Null during player-fired sequences, so those shots get no target lead.
     */
    private LivingEntity currentTarget = null;
    /**
     * Fallback aim point, refreshed on every shot while the target is alive, so later barrels
     * still have a point if the target dies mid-sequence.
     */
    private Vec3 lastTargetPos = null;

    private static final int BARREL_COUNT = 5;
    private static final int SHOT_DELAY_TICKS = 3;
    /**
     * Degrees each barrel's velocity is turned about the vertical axis, a fan symmetric around the
     * centre barrel; indexed by barrel, so it must hold BARREL_COUNT entries.
     */
    private static final float[] BARREL_ANGLE_OFFSETS = {-12.5f, -7.5f, 0.0f, 7.5f, 12.5f};

    private boolean inFiringSequence = false;
    private int attackCooldown = 0;
    /**
     * True when the running sequence came from a player; it changes the aim height and keeps an
     * operator takeover from cancelling the sequence.
     */
    private boolean playerFiringSequence;

    public RibauldequinEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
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
    }

    public static AttributeSupplier.Builder createRibauldequinAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0.0D)
                .add(Attributes.ARMOR, 10.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0D)
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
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
        Random random = new Random();
        // Gives 120 to 149 ticks, drawn again on every call.
        return 120 + random.nextInt(30);
    }

    @Override
    public float getRotationLimit() {
        return 2.5f;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-1.0, 0.15, -1.0);
    }

    @Override
    public void tick() {
        // While frozen only the base tick runs: the cooldown does not count down and no pending
        // barrel fires.
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }

        super.tick();

        if (!level().isClientSide) {
            if (attackCooldown > 0)
                attackCooldown--;

            // Aim priority: the player's aim point, then the HYW target, else ZERO.
            Vec3 playerAimPosition = getPlayerAimPosition();
            if (playerAimPosition != null) {
                setTargetPosition(BlockPos.containing(playerAimPosition));
            } else if (this.getHywTarget() != null) {
                setTargetPosition(this.getHywTarget().blockPosition());
            } else {
                setTargetPosition(BlockPos.ZERO);
            }

            // Example: barrel 0 fires on the trigger tick with shotDelay 3, then barrels 1 to 4
            // fire 3, 6, 9 and 12 ticks later; after barrel 4 the index is 5, so the sequence
            // closes and the cooldown starts.
            if (inFiringSequence && shotDelay > 0) {
                shotDelay--;

                if (shotDelay == 0 && currentBarrelIndex < BARREL_COUNT) {
                    fireSingleBarrel(currentBarrelIndex);
                    currentBarrelIndex++;

                    if (currentBarrelIndex < BARREL_COUNT) {
                        shotDelay = SHOT_DELAY_TICKS;
                    } else {
                        inFiringSequence = false;
                        resetFiringSequence();
                        attackCooldown = getAttackCoolDownDuration();
                    }
                }
            }

        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // A new volley cannot start during cooldown or while barrels are still pending.
        if (attackCooldown > 0 || inFiringSequence) return;
        if (!canFireAtTarget(target)) return;

        playerFiringSequence = false;
        currentTarget = target;

        // Snapshot so the remaining barrels have a point to aim at if the target is gone later.
        lastTargetPos = target.position();

        currentBarrelIndex = 0;
        inFiringSequence = true;

        fireSingleBarrel(currentBarrelIndex);
        currentBarrelIndex++;
        shotDelay = SHOT_DELAY_TICKS;
    }

    @Override
    protected void onPlayerOperationStarted() {
        super.onPlayerOperationStarted();
        // A player taking over cuts short an AI volley and enforces at least a full cooldown; a
        // volley the player started carries on.
        if (!inFiringSequence || playerFiringSequence) return;

        inFiringSequence = false;
        resetFiringSequence();
        attackCooldown = Math.max(attackCooldown, getAttackCoolDownDuration());
    }

    @Override
    protected boolean performPlayerPrimaryAction(Vec3 targetPosition) {
        if (attackCooldown > 0 || inFiringSequence || targetPosition == null) return false;
        // Same limits as isValidSiegeTargetGeometry: nothing within 5 blocks (25 squared) and
        // nothing more than 30 blocks up or down.
        if (distanceToSqr(targetPosition) < 25.0D) return false;
        if (Math.abs(targetPosition.y - getY()) > 30.0D) return false;

        double dx = targetPosition.x - getX();
        double dz = targetPosition.z - getZ();
        // atan2 in radians times degrees-per-radian, minus 90, gives a yaw in the same convention
        // as currentRot; both this bearing and the turret's target rotation must lie within 15
        // degrees of where the gun points.
        float desiredYaw = (float) (Mth.atan2(dz, dx) * 57.29577951308232D) - 90f;
        if (Math.abs(Mth.wrapDegrees(desiredYaw - currentRot)) > 15f) return false;
        if (Math.abs(Mth.wrapDegrees(targetRot - currentRot)) > 15f) return false;

        // Pre-checks reach from barrel 0 with the same speed and gravity fireSingleBarrel uses, so
        // an unreachable point (NaN angle) is refused before any state changes and the method
        // returns false.
        Vec3 muzzle = calculateBarrelPosition(0).position;
        Vec3 delta = targetPosition.subtract(muzzle);
        double horizontalDistance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        if (horizontalDistance < 0.0001D) return false;
        double[] angles = calculateLaunchAngles(12.0D, 0.05D, horizontalDistance, delta.y);
        if (!Double.isFinite(angles[1])) return false;

        // With no live target every barrel aims at this fixed point.
        currentTarget = null;
        lastTargetPos = targetPosition;
        playerFiringSequence = true;
        currentBarrelIndex = 0;
        inFiringSequence = true;
        fireSingleBarrel(currentBarrelIndex++);
        shotDelay = SHOT_DELAY_TICKS;
        return true;
    }

    private void fireSingleBarrel(int barrelIndex) {
        BarrelPosition barrelPosition = calculateBarrelPosition(barrelIndex);
        BulletEntity bullet = new BulletEntity(HywEntityRegistry.BULLET.get(), this, level());
        bullet.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        bullet.setPos(barrelPosition.position.x, barrelPosition.position.y, barrelPosition.position.z);

        Vec3 targetPosition;
        // A live target refreshes lastTargetPos; otherwise the stored point is used; with neither,
        // the aim falls back to a point 30 blocks ahead along the body yaw and 1 block up.
        if (currentTarget != null && currentTarget.isAlive()) {
            targetPosition = currentTarget.position();

            lastTargetPos = targetPosition;
        } else if (lastTargetPos != null) {
            targetPosition = lastTargetPos;
        } else {
            float yaw = this.getTrueYBodyRot() + 90f;
            float yawRad = (float) Math.toRadians(yaw);
            targetPosition = new Vec3(
                    this.getX() + Math.cos(yawRad) * 30,
                    this.getY() + 1.0,
                    this.getZ() + Math.sin(yawRad) * 30
            );
        }

        double dx = targetPosition.x - bullet.getX();
        double dz = targetPosition.z - bullet.getZ();
        // AI shots aim 0.5 above the target's feet; player shots aim at the chosen point exactly.
        double dy = targetPosition.y + (playerFiringSequence ? 0.0D : 0.5D) - bullet.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);

        // A point straight above or below gives no horizontal distance; this barrel is skipped but
        // the caller still advances the index, so the volley goes on.
        if (distance == 0) return;

        float speed = 12.0f;
        double gravity = 0.05D;
        double angle = Double.NaN;
        float miss = 1f;

        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        // Only the second angle from the solver is used; NaN means the point is out of reach, and
        // the barrel is skipped silently.
        angle = angles[1];
        if (Double.isNaN(angle)) return;

        // Lead from the target's horizontal velocity is only applied to a live target; otherwise
        // zero velocity is passed and the shot goes at the fixed point.
        Vec3 velocity = AirTrajectory.aimedVelocity(dx, dy, dz, speed, angle, gravity,
                currentTarget != null && currentTarget.isAlive() ? TargetPredictionUtils.getHorizontalVelocity(currentTarget, 1.0D) : Vec3.ZERO);
        if (velocity == null) return;
        // The fan offset is applied after aiming, so only the centre barrel (offset 0) flies
        // straight at the aim point and the others spread 7.5 or 12.5 degrees to either side.
        velocity = velocity.yRot((float) -Math.toRadians(BARREL_ANGLE_OFFSETS[barrelIndex]));

        bullet.shoot(velocity.x, velocity.y, velocity.z, (float) velocity.length(), miss);

        // Sound, recoil and the muzzle effect packet follow only if the bullet was actually added
        // to the level.
        if (level().addFreshEntity(bullet)) {
            SiegeSoundProfile.ORGAN_GUN.playShot(this, bullet.position());
            triggerFiringRecoil(barrelIndex);
            ServerPacketHandler.sendGunpowderMuzzle(level(), GunpowderMuzzleProfile.ORGAN_GUN,
                    bullet.position(), bullet.getDeltaMovement());
        }
    }

    /**
     * Рассчитывает позицию и поворот каждого ствола 5-стволки
     */
    private BarrelPosition calculateBarrelPosition(int barrelIndex) {
        // Body yaw plus 90 gives the forward unit vector; adding a quarter turn gives the sideways
        // one.
        float yBodyRot = this.getTrueYBodyRot() + 90f;
        float yBodyRotRad = (float) Math.toRadians(yBodyRot);

        double forwardX = Math.cos(yBodyRotRad);
        double forwardZ = Math.sin(yBodyRotRad);

        double rightX = Math.cos(yBodyRotRad + Math.PI / 2);
        double rightZ = Math.sin(yBodyRotRad + Math.PI / 2);

        double lateralOffset = 0;
        double longitudinalOffset = 0;

        // Outer barrels sit 1 block to each side and 0.2 back, inner ones 0.5 aside and 0.1 back;
        // the index must be 0 to 4, as BARREL_ANGLE_OFFSETS is indexed with it.
        switch (barrelIndex) {
            case 0:
                lateralOffset = -1.0;
                longitudinalOffset = -0.2;
                break;
            case 1:
                lateralOffset = -0.5;
                longitudinalOffset = -0.1;
                break;
            case 2:
                lateralOffset = 0.0;
                longitudinalOffset = 0.0;
                break;
            case 3:
                lateralOffset = 0.5;
                longitudinalOffset = -0.1;
                break;
            case 4:
                lateralOffset = 1.0;
                longitudinalOffset = -0.2;
                break;
        }

        // Example for barrel 0: 1.8 blocks forward and 1.0 block toward the negative side vector;
        // every muzzle is 1.1 blocks above the entity's feet.
        double offsetX = forwardX * (2.0 + longitudinalOffset) + rightX * lateralOffset;
        double offsetZ = forwardZ * (2.0 + longitudinalOffset) + rightZ * lateralOffset;

        Vec3 position = new Vec3(
                this.getX() + offsetX,
                this.getY() + 1.1,
                this.getZ() + offsetZ
        );

        return new BarrelPosition(position, BARREL_ANGLE_OFFSETS[barrelIndex]);
    }

    /**
     * Сбрасывает последовательность стрельбы
     */
    private void resetFiringSequence() {
        // Leaves inFiringSequence and lastTargetPos as they are; callers clear inFiringSequence
        // themselves before or after calling this.
        currentBarrelIndex = 0;
        shotDelay = 0;
        playerFiringSequence = false;
        currentTarget = null;
        this.stopUsingItem();
    }

    /**
     * Вспомогательный класс для хранения позиции ствола
     */
    private static class BarrelPosition {
        public final Vec3 position;
        public final float angleOffset;

        public BarrelPosition(Vec3 position, float angleOffset) {
            this.position = position;
            this.angleOffset = angleOffset;
        }
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // A null target passes this check.
        if (target == null) { return true; }
        if (isObstructed(target)) { return false; }
        // Both the turret's target rotation and the true bearing to the target must be within 15
        // degrees of the current rotation, so the gun only fires once it has nearly finished
        // turning.
        float allowedRotationDifference = 15f;
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        float actualTargetRot = (float) (Mth.atan2(dz, dx) * 57.29577951308232D) - 90f;
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - this.currentRot);
        float rotationDifference = Mth.wrapDegrees(this.targetRot - this.currentRot);
        return Math.abs(rotationDifference) <= allowedRotationDifference &&
                Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    private boolean isPathClear(AbstractArrow arrow,
                                double angle,
                                float speed,
                                double dx,
                                double dy,
                                double dz,
                                double distance,
                                LivingEntity target) {
        // Casts 5 blocks from the eye position along the launch direction, against block colliders
        // only and ignoring fluids, with the arrow as the context entity; true only when no block
        // is hit.
        Vec3 startPos = this.getEyePosition();

        Vec3 velocity = AirTrajectory.aimedVelocity(dx, dy, dz, speed, angle, 0.05D, Vec3.ZERO);
        if (velocity == null) { return false; }

        Vec3 direction = velocity.normalize();
        Vec3 endPos = startPos.add(direction.scale(5));

        BlockHitResult hitResult = this.level().clip(new ClipContext(
                startPos,
                endPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                arrow
        ));

        return hitResult.getType() == HitResult.Type.MISS;
    }

    /**
     * Callers read index 1 as the launch angle and treat NaN or a non-finite value as no solution.
     */
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence: following, then attacking, then patrol or the second
        // follow goal, then returning home.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0, 5.0, 20.0, 25.0, 50.0));

        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0));

        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0, 40));

        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0, 5.0, 5.0, Double.MAX_VALUE, 0.0));

        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0));

        super.addTargetSelector();
    }

    @Override
    protected boolean isValidSiegeTargetGeometry(LivingEntity potentialTarget, boolean allowApproach) {
        // An obstructed target is only kept when approach is allowed and a naval approach is
        // possible.
        if (isObstructed(potentialTarget) && (!allowApproach || !canApproachNavalCombatTarget(potentialTarget))) return false;

        double minimumAttackDistance = 5.0;
        double allowedVerticalDistance = 30.0;

        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());
        // Compares squared distances, so 5 blocks becomes 25.
        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) { return false; }

        double verticalDistance = Math.abs(potentialTarget.getY() - this.getY());
        if (verticalDistance > allowedVerticalDistance) { return false; }

        return true;
    }

    public void setTargetPosition(BlockPos pos) {
        this.entityData.set(TARGET_POS, pos);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // The sequence state is saved so a volley can resume after loading.
        compound.putInt("AttackCooldown", this.attackCooldown);
        compound.putBoolean("InFiringSequence", this.inFiringSequence);
        compound.putBoolean("PlayerFiringSequence", this.playerFiringSequence);
        compound.putInt("CurrentBarrelIndex", this.currentBarrelIndex);
        compound.putInt("ShotDelay", this.shotDelay);
        // Without a last target point no keys are written, and loading leaves lastTargetPos as it
        // was.
        if (lastTargetPos != null) {
            compound.putDouble("LastTargetPosX", this.lastTargetPos.x);
            compound.putDouble("LastTargetPosY", this.lastTargetPos.y);
            compound.putDouble("LastTargetPosZ", this.lastTargetPos.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.attackCooldown = compound.getInt("AttackCooldown");
        this.inFiringSequence = compound.getBoolean("InFiringSequence");
        // The player flag is only restored while a sequence is running.
        this.playerFiringSequence = this.inFiringSequence && compound.getBoolean("PlayerFiringSequence");
        this.currentBarrelIndex = compound.getInt("CurrentBarrelIndex");
        this.shotDelay = compound.getInt("ShotDelay");
        if (compound.contains("LastTargetPosX")) {
            double x = compound.getDouble("LastTargetPosX");
            double y = compound.getDouble("LastTargetPosY");
            double z = compound.getDouble("LastTargetPosZ");
            this.lastTargetPos = new Vec3(x, y, z);
        }
        // Barrel 0 always fires as a sequence starts, so a resumable save has an index of 1 to 4,
        // a pending delay and an aim point; anything else drops the volley and enforces a full
        // cooldown; currentTarget is not saved, so a resumed volley aims at lastTargetPos.
        if (this.inFiringSequence && (this.currentBarrelIndex <= 0 || this.currentBarrelIndex >= BARREL_COUNT
                || this.shotDelay <= 0 || this.lastTargetPos == null)) {
            this.inFiringSequence = false;
            resetFiringSequence();
            this.attackCooldown = Math.max(this.attackCooldown, getAttackCoolDownDuration());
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
        return HywItemRegistry.RIBAULDEQUIN.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.75f;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2.0;
    }
}
