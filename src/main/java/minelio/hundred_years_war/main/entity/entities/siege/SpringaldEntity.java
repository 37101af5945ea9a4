/*
 * A wheeled, engineer-crewed siege engine that fires heavy bolts either at an AI-chosen target or
 * at a point a player aims at. Each server tick it copies the current aim point into a synced
 * block position and counts down the timer that shows the loaded bolts again. Both firing paths
 * first require the turret to be within 15 degrees of its aim. Then fireAtPosition solves a launch
 * angle, builds a velocity that leads a moving target, spawns the bullet, plays the sound and
 * hides the bolts. Targets must be at least 5 blocks away and no more than 30 blocks apart
 * vertically.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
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

import minelio.hundred_years_war.main.entity.entities.projectile.SpringaldBulletEntity;
import minelio.hundred_years_war.main.entity.entities.tags.ShipAttacker;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.registry.HywSoundRegistry;
import minelio.hundred_years_war.main.utils.AirTrajectory;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class SpringaldEntity
        extends EngineerOperatedSiegeEntity
        implements RangedAttackMob, SiegeUnit, ShipAttacker {

    private static final float ATTACK_REACH = 100f;

    private static final float MOVEMENT_SPEED = 0.22f;

    private static final float BASE_RANGED_ATTACK_DAMAGE = 12.0f;

    private float leftWheelRotation;

    private float rightWheelRotation;

    /**
     * Synced flag for drawing the loaded bolts; the server sets it false on each shot and true
     * again when bulletHideTimer runs out, and it is saved as "ShowBullets".
     */
    private static final EntityDataAccessor<Boolean> SHOW_BULLETS =
            SynchedEntityData.defineId(SpringaldEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Synced aim point, rewritten every server tick; BlockPos.ZERO means there is no target.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS =
            SynchedEntityData.defineId(SpringaldEntity.class, EntityDataSerializers.BLOCK_POS);

    /**
     * Ticks until the bolts are shown again; set to 80 by each shot.
     */
    private int bulletHideTimer = 0;

    public SpringaldEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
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
        builder.define(SHOW_BULLETS, true);
    }

    public static AttributeSupplier.Builder createSpringaldAttributes() {
        // Melee damage is 0 because all harm comes from RANGED_ATTACK_DAMAGE, which is copied onto
        // each bullet.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100.0D)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0.0D)
                .add(Attributes.ARMOR, 10.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0D)
                .add(Attributes.MAX_HEALTH, 25.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 60;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 2;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // Extra cooldown of 0 to 19 ticks, drawn from a new Random on each call.
        Random random = new Random();
        return (int)(random.nextInt(20));
    }

    @Override
    public float getRotationLimit() {
        return 1.5f;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-0.8D, 0.15D, -2.00D);
    }

    @Override
    public void tick() {
        // While recall-frozen only the base tick runs, so the bolt timer and the aim sync pause.
        if (this.isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();

        // The timer runs on both sides, but only the server restores the flag; the synced data
        // then carries it to clients. A shot sets 80, so the bolts reappear after 80 unfrozen
        // ticks.
        if (bulletHideTimer > 0) {
            bulletHideTimer--;
            if (bulletHideTimer == 0 && !this.level().isClientSide) {
                this.setShowBullets(true);
            }
        }

        // A player's aim point wins over the combat target, and with neither the position resets
        // to ZERO.
        if (!this.level().isClientSide){
            // 获取自动锁定点（如果有）
            Vec3 playerAimPosition = this.getPlayerAimPosition();
            // 将目标位置同步到所有客户端
            if (playerAimPosition != null) {
                setTargetPosition(BlockPos.containing(playerAimPosition));
            } else if (this.getHywTarget() != null) {
                setTargetPosition(this.getHywTarget().blockPosition());
            } else {
                setTargetPosition(BlockPos.ZERO);
            }
        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {

    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Aims at the target's mid-height, getY(0.5).
        if (canFireAtTarget(target)) {
            fireAtPosition(new Vec3(target.getX(), target.getY(0.5D), target.getZ()), target);
        }
    }

    @Override
    protected boolean performPlayerPrimaryAction(Vec3 targetPosition) {
        if (targetPosition == null) {
            return false;
        }
        // 25 is 5 squared, so player shots need the same 5-block minimum range and 30-block
        // vertical limit as isValidSiegeTargetGeometry.
        if (this.distanceToSqr(targetPosition) < 25.0D || Math.abs(targetPosition.y - this.getY()) > 30.0D) {
            return false;
        }

        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        // Yaw is atan2(dz, dx) in degrees minus 90. For example, a point due +Z gives 90 - 90 = 0.
        // wrapDegrees makes 350 against 10 count as 20 degrees apart, not 340, and both the real
        // bearing and targetRot must be within 15 degrees of currentRot.
        float desiredYaw = (float) (Mth.atan2(dz, dx) * (180.0F / Math.PI)) - 90.0F;
        if (Math.abs(Mth.wrapDegrees(desiredYaw - currentRot)) > 15.0F ||
                Math.abs(Mth.wrapDegrees(targetRot - currentRot)) > 15.0F) {
            return false;
        }

        // No entity is passed, so the shot aims at the fixed point.
        return this.fireAtPosition(targetPosition, null);
    }

    /**
     * Returns true only if the bullet entity was actually added to the level; any false return
     * before the velocity is built leaves the bolts shown and the timer untouched.
     */
    private boolean fireAtPosition(Vec3 targetPosition, LivingEntity target) {
        SpringaldBulletEntity bullet = new SpringaldBulletEntity(
                HywEntityRegistry.SPRINGALD_BULLET_ENTITY.get(), this, this.level()
        );

        bullet.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        bullet.setSoundEvent(SoundEvents.TRIDENT_HIT);
        bullet.pickup = AbstractArrow.Pickup.DISALLOWED;
        bullet.setNoGravity(false);
        bullet.setCritArrow(false);

        // Adding 90 degrees turns cos/sin into Minecraft's forward vector (-sin yaw, cos yaw), so
        // the muzzle sits 2.5 blocks ahead of the body, then 1.5 up. For example, yaw 0 gives an
        // offset of (0, 2.5), which is +Z.
        float yBodyRot = getTrueYBodyRot() + 90;
        double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 2.5D;
        double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 2.5D;

        bullet.setPos(this.getX() + offsetX, this.getY(), this.getZ() + offsetZ);
        bullet.setPos(bullet.position().add(new Vec3(0.0f, 1.5f, 0.0f)));

        // The deltas are measured from the muzzle, not from the entity, so the solved angle
        // matches where the bullet starts.
        double dx = targetPosition.x - bullet.getX();
        double dz = targetPosition.z - bullet.getZ();
        double dy = targetPosition.y - bullet.getY();

        // 计算水平距离
        double distance = Math.sqrt(dx * dx + dz * dz);
        // A point straight above or below the muzzle has no horizontal bearing, so nothing is
        // fired.
        if (distance == 0) return false;

        // speed and gravity must match what calculateLaunchAngles and aimedVelocity are given;
        // miss is the inaccuracy passed to shoot.
        float speed = 4F;
        double gravity = 0.05D;
        double angle = Double.NaN;
        float miss = 1.5f;

        double[] angles = this.calculateLaunchAngles(speed, gravity, distance, dy);
        // Takes the second of the two solutions; NaN means the point cannot be reached at this
        // speed, and the shot is skipped.
        angle = angles[1];

        if (Double.isNaN(angle)) return false;

        // The target's horizontal velocity is passed so the shot can lead a moving target.
        Vec3 velocity = AirTrajectory.aimedVelocity(
                dx, dy, dz,
                speed,
                angle,
                gravity,
                TargetPredictionUtils.getHorizontalVelocity(target, 1.0)
        );
        if (velocity == null) {
            return false;
        }
        // shoot normalizes the direction, adds random spread scaled by miss, and scales by the
        // given power. Passing the vector's own length keeps the solved speed.
        bullet.shoot(
                velocity.x,
                velocity.y,
                velocity.z,
                (float)velocity.length(),
                miss
        );
        boolean fired = this.level().addFreshEntity(bullet);
        if (fired) {
            // Pitch varies randomly between 0.94 and 1.18.
            float soundPitch = 1.06F + (ThreadLocalRandom.current().nextFloat() * 2.0F - 1.0F) * 0.12F;
            this.playSound(
                    HywSoundRegistry.fixedBallistaAttack(),
                    4.0F,
                    soundPitch
            );
        }
        // Bolts are hidden for 80 ticks once a velocity was found, even if addFreshEntity failed.
        this.setShowBullets(false);
        this.bulletHideTimer = 80;
        this.stopUsingItem();
        return fired;
    }

    //检查弹道路径
    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // The cheap line-of-sight test runs before the angle math.
        if (this.isObstructed(target)) {
            return false;
        }
        float allowedRotationDifference = 15.0f;

        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // 计算目标角度 (水平面)
        float actualTargetRot = (float)(Mth.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - currentRot);
        float rotationDifference = Mth.wrapDegrees(targetRot - currentRot);

        // Both limits are needed: targetRot must point near the target, and currentRot must
        // already be close to both targetRot and the target's actual bearing.
        return Math.abs(rotationDifference) <= allowedRotationDifference
                && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    //检查射击路径
    private boolean isPathClear(AbstractArrow arrow, double angle, float speed, double dx, double dy, double dz, double distance, LivingEntity target) {
        // Casts a 5-block ray from the eyes along the unled launch direction and checks only the
        // first stretch of the flight.
        Vec3 startPos = this.getEyePosition();

        Vec3 velocity = AirTrajectory.aimedVelocity(
                dx, dy, dz,
                speed,
                angle,
                0.05,
                Vec3.ZERO
        );
        if (velocity == null) {
            return false;
        }

        Vec3 direction = velocity.normalize();
        Vec3 endPos = startPos.add(direction.scale(5.0));

        // Only block collision shapes stop the ray; fluids are ignored.
        BlockHitResult hitResult = this.level().clip(new ClipContext(
                startPos,
                endPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                arrow
        ));

        // Clear only when nothing was hit.
        return hitResult.getType() == HitResult.Type.MISS;
    }

    //计算发射角度
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers run first. The close follow goal outranks combat, while patrol and the
        // second follow goal share priority 3.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0D,  5.0D, 20.0f, 25.0f, 50.0f));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0D));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0D, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0D, 5.0D, 5.0f, Double.MAX_VALUE, 0.0f));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0D));

        // Target goals come from the parent class.
        super.addTargetSelector();
    }

    @Override
    protected boolean isValidSiegeTargetGeometry(LivingEntity potentialTarget, boolean allowApproach) {
        // An obstructed target is still allowed when approach is permitted and a naval approach is
        // possible; the range checks below still apply.
        if (this.isObstructed(potentialTarget)) {
            if (!allowApproach || !this.canApproachNavalCombatTarget(potentialTarget)) {
                return false;
            }
        }
        double minimumAttackDistance = 5.0D;
        double allowedVerticalDistance = 30.0D;
        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());
        // Squared distance is compared with 5 squared, which is 25, to avoid a square root.
        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false;
        }
        double verticalDistance = Math.abs(potentialTarget.getY() - this.getY());
        if(verticalDistance > allowedVerticalDistance){
            return false;
        }
        return true;
    }

    public void setTargetPosition(BlockPos pos) {
        entityData.set(TARGET_POS, pos);
    }

    @Override
    public float getCurrentRot() {
        return currentRot;
    }

    @Override
    public float getTargetRot() {
        return targetRot;
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("ShowBullets", this.shouldShowBullets());
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // If the key is missing, the defined default of true stays.
        if (compound.contains("ShowBullets")) {
            this.setShowBullets(compound.getBoolean("ShowBullets"));
            // Hidden bolts restart the countdown so they reappear after a full 80 ticks.
            if (!this.shouldShowBullets()) {
                this.bulletHideTimer = 80;
            }
        }
    }

    /**
     * The wheel angles are plain fields, neither synced nor saved, so each side keeps its own
     * values.
     */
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
        return HywItemRegistry.SPRINGALD.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.75F;
    }

    @Override
    public double getDefaultArrivalDistance(){
        // The float 2.0 is widened to the double return type.
        return 2.0f;
    }

    public boolean shouldShowBullets() {
        return this.entityData.get(SHOW_BULLETS);
    }

    public void setShowBullets(boolean showBullets) {
        this.entityData.set(SHOW_BULLETS, showBullets);
    }
}
