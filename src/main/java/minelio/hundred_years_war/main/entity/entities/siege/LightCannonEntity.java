/*
 * Aims and fires a light cannon that shoots cannonballs along a ballistic arc. On the server, each
 * tick picks an aim point and solves a launch pitch for it with calculateLaunchPitch. It then
 * moves the synced BARREL_PITCH toward that pitch in steps of at most 2.5 degrees. Every firing
 * path ends in fireAtPositionBoth, which fires only when canFireAtTarget or canFireAtPosition
 * finds both body yaw and barrel pitch within 3 degrees of the solution. Barrel pitch is always
 * clamped to the range -60 to 35 degrees and is saved under "BarrelPitch".
 */
package minelio.hundred_years_war.main.entity.entities.siege;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.projectile.CulverinBallEntity;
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

public class LightCannonEntity extends CulverinEntity {

    public static final float MODEL_SCALE = 0.9375F;

    private static final float ATTACK_REACH = 96.0F;
    /**
     * Muzzle speed passed to both the angle solver and AirTrajectory.aimedVelocity, so the solved
     * angle and the launch velocity agree.
     */
    private static final float PROJECTILE_SPEED = 4.0F;
    private static final double PROJECTILE_GRAVITY = 0.05D;
    /**
     * Clamp range used by setBarrelPitch; calculateLaunchPitch rejects angles outside the same
     * range with literal -60 and 35, so both places must change together.
     */
    private static final float MIN_BARREL_PITCH = -60.0F;
    private static final float MAX_BARREL_PITCH = 35.0F;
    /**
     * Tolerance in degrees, applied separately to the yaw error and to the barrel pitch error.
     */
    private static final float AIM_TOLERANCE = 3.0F;

    // Offsets in blocks, derived from model units (1/16 block).
    private static final double BARREL_PIVOT_FORWARD_OFFSET = -0.46875D / 16.0D;
    /**
     * 12.65625 / 16 is about 0.791 blocks above the entity's feet.
     */
    private static final double BARREL_PIVOT_HEIGHT = 12.65625D / 16.0D;
    /**
     * 22.03125 / 16 is about 1.377 blocks from the pivot to the muzzle along the barrel.
     */
    private static final double MUZZLE_FORWARD_OFFSET = 22.03125D / 16.0D;
    private static final double MUZZLE_VERTICAL_OFFSET = 0.46875D / 16.0D;
    /**
     * Barrel pitch in degrees, positive raising the muzzle; it is synced so clients see the
     * server's aim.
     */
    private static final EntityDataAccessor<Float> BARREL_PITCH =
            SynchedEntityData.defineId(LightCannonEntity.class, EntityDataSerializers.FLOAT);

    public LightCannonEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // 0 means the barrel starts level.
        builder.define(BARREL_PITCH, 0.0F);
    }

    public static AttributeSupplier.Builder createLightCannonAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 96.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.21D)
                .add(Attributes.ATTACK_DAMAGE, 0.0D)
                .add(Attributes.ARMOR, 8.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0D)
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 14.0D);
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
        // nextInt(30) yields 0 to 29, so the cooldown is 60 to 89 ticks.
        return 60 + this.getRandom().nextInt(30);
    }

    @Override
    public float getRotationLimit() {
        return 1.75F;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-0.8D, 0.15D, -0.9D);
    }

    @Override
    public void tick() {
        // While frozen by army recall, the parent tick still runs, but aiming is skipped and the
        // barrel keeps its pitch.
        if (this.isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();
        // Only the server changes the pitch; clients get it through the synced data.
        if (!this.level().isClientSide) {
            this.updateBarrelAim();
        }
    }

    @Override
    protected boolean usesCulverinCannonPitch() {
        return false;
    }

    private void updateBarrelAim() {
        // Priority: the player's aim point, then a command position, then the combat target. The
        // target is used only when no player is operating.
        Vec3 targetPosition = this.getPlayerAimPosition();
        if (targetPosition == null && this.hasPositionTarget() && this.getPositionTarget() != null) {
            targetPosition = SableEntityRotationCompat.projectCommandPositionToWorld(
                    this.level(),
                    this.getPositionTarget()
            );
        } else if (targetPosition == null && !this.isPlayerOperating()) {
            LivingEntity target = this.getHywTarget();
            if (target != null && target.isAlive()) {
                // Aims at the target's mid-height, the same point every firing check uses.
                targetPosition = new Vec3(target.getX(), target.getY(0.5D), target.getZ());
            }
        }

        // With no reachable aim point, the barrel drifts back toward level.
        float desiredPitch = 0.0F;
        if (targetPosition != null) {
            double cannonPitch = this.calculateLaunchPitch(targetPosition);
            if (!Double.isNaN(cannonPitch)) {
                desiredPitch = (float) Math.toDegrees(cannonPitch);
            }
        }

        // Mth.approach moves at most 2.5 degrees per tick, so going from 0 to 20 degrees takes 8
        // ticks before the 3-degree fire check can pass.
        this.setBarrelPitch(Mth.approach(
                this.getBarrelPitch(),
                desiredPitch,
                2.5F
        ));
    }

    @Override
    public void PerformRangedAttackBoth(Vec3 targetPos, LivingEntity target) {
        this.fireAtPositionBoth(targetPos, target);
    }

    @Override
    protected boolean performPlayerPrimaryAction(Vec3 targetPosition) {
        // Ignore points that are too close or too far above/below the cannon.
        if (targetPosition == null || this.distanceToSqr(targetPosition) < 25.0D) {
            return false;
        }
        if (Math.abs(targetPosition.y - this.getY()) > 30.0D) {
            return false;
        }
        return this.fireAtPositionBoth(targetPosition, null);
    }

    private boolean fireAtPositionBoth(Vec3 targetPosition, LivingEntity target) {
        // With only an entity, falls back to its mid-height position.
        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(target.getX(), target.getY(0.5D), target.getZ());
        }
        // A target needs both an unobstructed line and an aligned aim; a bare position needs only
        // the aim check.
        if (targetPosition == null
                || (target != null && !this.canFireAtTarget(target))
                || (target == null && !this.canFireAtPosition(targetPosition))) {
            return false;
        }

        double launchAngle = this.calculateLaunchPitch(targetPosition);
        if (Double.isNaN(launchAngle)) {
            return false;
        }

        // The muzzle position comes from the solved angle, not the current barrel pitch, so the
        // shot starts where the barrel will point.
        Vec3 muzzlePos = this.getMuzzlePosition((float) Math.toDegrees(launchAngle));
        double distanceX = targetPosition.x - muzzlePos.x;
        double distanceZ = targetPosition.z - muzzlePos.z;
        double HorizontalDistance = Math.sqrt((distanceX * distanceX) + (distanceZ * distanceZ));
        // Refuses a point almost directly above or below the muzzle, where the horizontal heading
        // is undefined.
        if (HorizontalDistance < 0.0001D) {
            return false;
        }

        Vec3 delta = targetPosition.subtract(muzzlePos);
        // The target's horizontal velocity is passed with factor 1.0 so the velocity can lead a
        // moving target.
        Vec3 velocity = AirTrajectory.aimedVelocity(
                delta.x,
                delta.y,
                delta.z,
                PROJECTILE_SPEED,
                launchAngle,
                PROJECTILE_GRAVITY,
                TargetPredictionUtils.getHorizontalVelocity(target, 1.0D)
        );
        // A null velocity means AirTrajectory found no solution, and nothing is spawned.
        if (velocity == null) {
            return false;
        }

        // Snaps the barrel to the exact firing angle, which is at most 3 degrees from its eased
        // value.
        this.setBarrelPitch((float) Math.toDegrees(launchAngle));

        CulverinBallEntity cannonball = new CulverinBallEntity(HywEntityRegistry.CULVERINBALL.get(), this, this.level());
        // Damage comes from the ranged damage attribute, 14 by default; blocks break only in siege
        // mode.
        cannonball.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        cannonball.setCanBreakBlocks(this.isSiegeModeEnabled());
        cannonball.setPos(muzzlePos.x, muzzlePos.y, muzzlePos.z);
        // Uses the velocity's own length as power with an inaccuracy of 2.25, so shots scatter
        // around the solution.
        cannonball.shoot(
                velocity.x,
                velocity.y,
                velocity.z,
                (float) velocity.length(),
                2.25F
        );

        // Sound, recoil and the muzzle packet are produced only if the ball was actually added to
        // the level.
        boolean fired = this.level().addFreshEntity(cannonball);
        if (fired) {
            SiegeSoundProfile.LIGHT_CANNON.playShot(this, cannonball.position());
            this.triggerFiringRecoil(0);
            ServerPacketHandler.sendGunpowderMuzzle(
                    this.level(),
                    GunpowderMuzzleProfile.LIGHT_CANNON,
                    cannonball.position(),
                    cannonball.getDeltaMovement()
            );
        }
        // The item is released whether or not the shot spawned.
        this.stopUsingItem();
        return fired;
    }

    /**
     * Takes the second angle returned by the solver, in radians; callers treat NaN as unreachable.
     */
    private static double lowLaunchAngle(double horizontalDistance, double heightDifference) {
        if (horizontalDistance < 0.0001D) {
            return Double.NaN;
        }
        return ProjectileMathUtils.calculateLaunchAngles(
                PROJECTILE_SPEED,
                PROJECTILE_GRAVITY,
                horizontalDistance,
                heightDifference
        )[1];
    }

    /**
     * The muzzle sits ahead of and above the pivot, and that offset changes with the angle. So a
     * first solve from the pivot is repeated three times from the muzzle position at the latest
     * angle. Any NaN, or a final angle outside -60 to 35 degrees, returns NaN.
     */
    private double calculateLaunchPitch(Vec3 targetPosition) {
        Vec3 pivot = this.getBarrelPivotPosition();
        double angle = lowLaunchAngle(horizontalDistance(pivot, targetPosition), targetPosition.y - pivot.y);
        if (Double.isNaN(angle)) {
            return Double.NaN;
        }
        // Refine a few times because the muzzle is ahead of and above the rotation pivot.
        for (int i = 0; i < 3; i++) {
            Vec3 muzzle = this.getMuzzlePosition((float) Math.toDegrees(angle));
            angle = lowLaunchAngle(horizontalDistance(muzzle, targetPosition), targetPosition.y - muzzle.y);
            if (Double.isNaN(angle)) {
                return Double.NaN;
            }
        }
        double degrees = Math.toDegrees(angle);
        return degrees < -60.0D || degrees > 35.0D ? Double.NaN : angle;
    }

    private Vec3 getBarrelPivotPosition() {
        // Adding 90 degrees to the body yaw gives cos and sin equal to Minecraft's forward vector
        // (-sin yaw, cos yaw). The negative forward offset puts the pivot slightly behind the
        // entity's center.
        double bodyRadians = Math.toRadians(this.getTrueYBodyRot() + 90.0F);
        return new Vec3(
                this.getX() + Math.cos(bodyRadians) * BARREL_PIVOT_FORWARD_OFFSET,
                this.getY() + BARREL_PIVOT_HEIGHT,
                this.getZ() + Math.sin(bodyRadians) * BARREL_PIVOT_FORWARD_OFFSET
        );
    }

    public Vec3 getMuzzlePosition() {
        return this.getMuzzlePosition(this.getBarrelPitch());
    }

    /**
     * Any pitch can be given here, so the solver can test candidate angles without moving the
     * barrel.
     */
    private Vec3 getMuzzlePosition(float pitchDegrees) {
        double bodyRadians = Math.toRadians(this.getTrueYBodyRot() + 90.0F);
        double pitchRadians = Math.toRadians(pitchDegrees);
        // Rotate the muzzle offset around the barrel pivot by the barrel pitch.
        double forward = MUZZLE_FORWARD_OFFSET * Math.cos(pitchRadians)
                - MUZZLE_VERTICAL_OFFSET * Math.sin(pitchRadians);
        double height = MUZZLE_VERTICAL_OFFSET * Math.cos(pitchRadians)
                + MUZZLE_FORWARD_OFFSET * Math.sin(pitchRadians);
        return this.getBarrelPivotPosition().add(
                Math.cos(bodyRadians) * forward,
                height,
                Math.sin(bodyRadians) * forward
        );
    }

    private static double horizontalDistance(Vec3 origin, Vec3 target) {
        double dx = target.x - origin.x;
        double dz = target.z - origin.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        // Unlike canFireAtTarget, this only needs a pitch solution to exist, not current
        // alignment, so the AI can start preparing before the barrel is on target.
        if (target == null
                || !target.isAlive()
                || target.isRemoved()
                || !this.isKnownCombatTarget(target)
                || !this.isValidSiegeTargetGeometry(target, false)
                || this.isObstructed(target)) {
            return false;
        }

        Vec3 targetPosition = new Vec3(target.getX(), target.getY(0.5D), target.getZ());
        return !Double.isNaN(this.calculateLaunchPitch(targetPosition));
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        return target != null
                && !this.isObstructed(target)
                && this.canFireAtPosition(new Vec3(target.getX(), target.getY(0.5D), target.getZ()));
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        if (targetPosition == null) {
            return false;
        }

        double launchAngle = this.calculateLaunchPitch(targetPosition);
        if (Double.isNaN(launchAngle)) {
            return false;
        }

        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        // atan2(dz, dx) - 90 gives Minecraft's yaw convention. A target due +z gives 90 - 90 = 0.
        // Yaw is measured from the entity's center, not the muzzle.
        float desiredYaw = (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        // wrapDegrees folds the error into -180 to 180, so an error of 359 degrees counts as -1.
        return Math.abs(Mth.wrapDegrees(desiredYaw - this.currentRot)) <= AIM_TOLERANCE
                && Math.abs(Math.toDegrees(launchAngle) - this.getBarrelPitch()) <= AIM_TOLERANCE;
    }

    public float getBarrelPitch() {
        return this.entityData.get(BARREL_PITCH);
    }

    /**
     * Every write, including loads from save data, passes through this clamp.
     */
    private void setBarrelPitch(float pitch) {
        this.entityData.set(BARREL_PITCH, Mth.clamp(pitch, MIN_BARREL_PITCH, MAX_BARREL_PITCH));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putFloat("BarrelPitch", this.getBarrelPitch());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Tags without the key keep the defined default of 0.
        if (compound.contains("BarrelPitch")) {
            this.setBarrelPitch(compound.getFloat("BarrelPitch"));
        }
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.LIGHT_CANNON.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.75F;
    }
}
