/*
 * Runs a wheeled siege engine that must be deployed before it can throw projectiles and packed
 * again before it can move. A four-value state (PACKED, ASSEMBLING, ASSEMBLED, PACKING) is stored
 * as an ordinal in synced entity data and advanced once per server tick by tick and manageState,
 * with countdown fields for each transition. Each server tick also publishes an aim block
 * position, chosen in priority order from the player's aim, a commanded position target and the
 * combat target. Firing goes through fireAtPositionBoth, which requires the ASSEMBLED state and a
 * turret facing within 15 degrees of the target. It then launches one lobbed bullet from high
 * above the machine and hides the loaded-bullet flag for a fixed time. Siege mode and the position
 * target are synced flags that are also written to and read back from save data.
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
import minelio.hundred_years_war.main.entity.entities.projectile.TrebuchetsBulletEntity;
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
 * Commands, AI goals and the player's primary action all reach the same firing path. Movement is
 * refused in every state but PACKED.
 */
public class TrebuchetsEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit, SiegeMode, PositionAttackable, ShipAttacker {

    /**
     * Registered below as the ATTACK_REACH attribute base value. FOLLOW_RANGE is set separately to
     * 144.
     */
    private static final float ATTACK_REACH = 170;
    private static final float MOVEMENT_SPEED = 0.18f;
    private static final  float BASE_RANGED_ATTACK_DAMAGE = 50;

    private float leftWheelRotation;
    private float rightWheelRotation;
    /**
     * Synced to clients. It is cleared on each shot and set back to true by tick once
     * bulletHideTimer runs out.
     */
    private static final EntityDataAccessor<Boolean> SHOW_BULLETS = SynchedEntityData.defineId(TrebuchetsEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Block the engine is aiming at, rewritten every server tick. BlockPos.ZERO means there is no
     * aim.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS = SynchedEntityData.defineId(TrebuchetsEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Holds TrebuchetsState.ordinal(); getCurrentState indexes values() with it, so it must stay
     * within 0..3.
     */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(TrebuchetsEntity.class, EntityDataSerializers.INT);
    private static final int ASSEMBLING_DURATION_TICKS = 100;
    private static final int PACKING_DURATION_TICKS = 10;
    private int packingProgress = 0;
    private int assemblingProgress = 0;
    /**
     * Counts down only in server ticks where the engine is PACKED, standing still and has no
     * direct move command. It is reset to 10 only after assembly has started.
     */
    private int assemblingWait = 10;

    /**
     * Ticks left before SHOW_BULLETS is turned back on; fireAtPositionBoth sets it to 400.
     */
    private int bulletHideTimer = 0;
    private static final EntityDataAccessor<Boolean> SIEGE_MODE = SynchedEntityData.defineId(TrebuchetsEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET = SynchedEntityData.defineId(TrebuchetsEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Kept only in this field and in save data; clients receive just HAS_POSITION_TARGET and
     * TARGET_POS.
     */
    private Vec3 positionTarget;
    private SiegeModeAction siegeModeAction;
    private PositionAttackAction positionAttackAction;

    public enum TrebuchetsState {
        PACKED,
        ASSEMBLED,
        PACKING,
        ASSEMBLING
    }

    public TrebuchetsEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public float getTeamIndicatorHeight() {
        return getBbHeight() + 5.4f;
    }

    @Override
    public float getTeamIndicatorSize() {
        return super.getTeamIndicatorSize() * 1.5f;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Initial data: PACKED, bullets shown, siege mode off, no position target.
        builder.define(TARGET_POS, BlockPos.ZERO);
        builder.define(STATE, TrebuchetsState.PACKED.ordinal());
        builder.define(SHOW_BULLETS, true);
        builder.define(SIEGE_MODE, false);
        builder.define(HAS_POSITION_TARGET, false);
        // The base Entity constructor calls defineSynchedData, so these objects exist before the
        // subclass constructor body runs. The fields have no initializers, so nothing overwrites
        // them afterwards.
        this.siegeModeAction = new SiegeModeAction(false);
        this.positionAttackAction = new PositionAttackAction();
        this.positionTarget = null;
    }

    public static AttributeSupplier.Builder createTrebuchetsAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 12 * 12)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0)
                .add(Attributes.MAX_HEALTH, 50.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);

    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 200;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 6;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        Random random = new Random();
        // Cooldown between shots lies anywhere from 10 to 59 ticks.
        return 10 + random.nextInt(50);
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
        return new Vec3(-1.45, 0.2, -3.0);
    }

    @Override
    protected Vec3 getPackedOperatorSeatPosition() {
        return new Vec3(-2.75, 0.2, -0.65);
    }

    @Override
    protected boolean usePackedOperatorSeatPosition() {
        // The packed seat offset is used during PACKED, PACKING and ASSEMBLING; the deployed seat
        // is used only when fully ASSEMBLED.
        return getCurrentState() != TrebuchetsState.ASSEMBLED;
    }

    @Override
    public void tick() {
        // While the army recall freeze is on, only the base tick runs: no bullet timer, aim update
        // or state change.
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();
        // The countdown runs on both sides, but only the server flips the synced flag back.
        if (bulletHideTimer > 0) {
            bulletHideTimer--;
            if (bulletHideTimer == 0 && !this.level().isClientSide) {
                setShowBullets(true);
            }
        }

        if (!this.level().isClientSide) {
            // Aim priority: an explicit player aim, then a commanded position target projected
            // into world coordinates, then the current combat target, else ZERO.
            Vec3 playerAimPosition = this.getPlayerAimPosition();
            if (playerAimPosition != null) {
                setTargetPosition(BlockPos.containing(playerAimPosition));
            } else if (this.hasPositionTarget() && this.getPositionTarget() != null) {
                BlockPos targetBlockPos = BlockPos.containing(SableEntityRotationCompat.projectCommandPositionToWorld(this.level(), this.getPositionTarget()));
                setTargetPosition(targetBlockPos);
            } else if (this.getHywTarget() != null) {
                setTargetPosition(this.getHywTarget().blockPosition());
            } else {
                setTargetPosition(BlockPos.ZERO);
            }
        }

        double velocityX = this.getDeltaMovement().x;
        double velocityZ = this.getDeltaMovement().z;
        // Squared horizontal speed. The threshold of 0.0001 equals a speed of 0.01 blocks per
        // tick, so the engine counts as still below that.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        double speedThreshold = 0.0001;

        if (!this.level().isClientSide) {
            manageState();
            // With assemblingWait at 10, ten still ticks count it down to 0 and the eleventh
            // starts assembly.
            if (speedSq < speedThreshold && !isSiegeDirectMoveCommandActive() && this.getCurrentState() == TrebuchetsState.PACKED) {
                if (assemblingWait > 0) {
                    assemblingWait--;
                } else {
                    startAssembling();
                    assemblingWait = 10;
                }
            }
            // Moving while assembling drops straight back to PACKED, unless a move-attack command
            // keeps it deploying.
            if (speedSq > speedThreshold && !isMoveAttackCommandActive() && this.getCurrentState() == TrebuchetsState.ASSEMBLING) {
                setCurrentState(TrebuchetsState.PACKED);
            }
            // A pending movement request packs the trebuchet once it is deployed or deploying.
            if (hasSiegeMovementRequest() &&
                    (this.getCurrentState() == TrebuchetsState.ASSEMBLED || (!isMoveAttackCommandActive() && this.getCurrentState() == TrebuchetsState.ASSEMBLING))) {
                startPacking();
            }
        }
    }

    private void manageState() {
        // Runs every server tick, so the PACKED and ASSEMBLED branches reassert the movement speed
        // each time rather than only on entry.
        switch (this.getCurrentState()) {
            case PACKED -> setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
            case ASSEMBLED -> setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0.0);
            case PACKING -> {
                // When the engine has to hold its attack-move position, packing is aborted. It
                // returns to ASSEMBLING if the earlier assembly had not finished, otherwise to
                // ASSEMBLED.
                if (shouldHoldSiegeAttackMovePosition()) {
                    packingProgress = 0;
                    setCurrentState(assemblingProgress > 0 ? TrebuchetsState.ASSEMBLING : TrebuchetsState.ASSEMBLED);
                } else if (packingProgress > 0) {
                    packingProgress--;
                } else {
                    setCurrentState(TrebuchetsState.PACKED);
                    // Clearing the assembly countdown makes a later abort during packing return to
                    // ASSEMBLED, not ASSEMBLING.
                    assemblingProgress = 0;
                    setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
                }
            }
            case ASSEMBLING -> {
                // Under a move-attack command the engine is pinned while it deploys. move()
                // already blocks horizontal motion in this state, and this also stops the pathing
                // speed.
                if (isMoveAttackCommandActive()) {
                    setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0.0);
                }
                // About 100 ticks from startAssembling to ASSEMBLED. setCurrentState accepts the
                // switch because assemblingProgress is 0 by then.
                if (assemblingProgress > 0) {
                    assemblingProgress--;
                } else {
                    setCurrentState(TrebuchetsState.ASSEMBLED);
                }
            }
        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {

    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // pullProgress is ignored; an entity target is always turned into a position inside
        // fireAtPositionBoth.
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
        // Refuses aim points closer than 5 blocks (25 is 5 squared).
        if (targetPosition == null || this.distanceToSqr(targetPosition) < 25) {
            return false;
        }
        return fireAtPositionBoth(targetPosition, null);
    }

    private boolean fireAtPositionBoth(Vec3 targetPosition, LivingEntity target) {
        // Entity targets are aimed at mid-body height, getY(0.5).
        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }
        if (targetPosition == null) {
            return false;
        }
        // Entity shots check the target's own validity and facing; position shots check only the
        // facing. Both require ASSEMBLED.
        if ((target != null && !canFireAtTarget(target)) || (target == null && !canFireAtPosition(targetPosition))) {
            return false;
        }
        boolean fired = false;
        // The loop body runs once, so each call throws at most one bullet; continue leaves the
        // loop without firing.
        for (int i = 0; i < 1; i++) {
            // Crée le projectile approprié
            TrebuchetsBulletEntity bullet = new TrebuchetsBulletEntity(HywEntityRegistry.TREBUCHETS_BULLET_ENTITY.get(), this, this.level());
            bullet.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
            if (bullet instanceof BlockBreakable breakable) {
                // Bullets break blocks only while siege mode is on.
                breakable.setCanBreakBlocks(isSiegeModeEnabled());
            }

            // Adding 90 degrees turns the body yaw into a math angle for cos and sin. Body yaw 0
            // gives angle 90, offsetX 0 and offsetZ 1.8, a point 1.8 blocks along +Z.
            float yBodyRot = this.getTrueYBodyRot() + 90.0F;

            double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 1.8;
            double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 1.8;

            bullet.setPos(this.getX() + offsetX, this.getY(), this.getZ() + offsetZ);
            // The bullet starts 30 blocks above that point, so dy is usually negative and the
            // throw lobs down onto the target.
            bullet.setPos(bullet.position().add(new Vec3(0, 30, 0)));


            // Vecteur vers la cible
            double dx = targetPosition.x - bullet.getX();
            double dz = targetPosition.z - bullet.getZ();
            double dy = targetPosition.y - bullet.getY();

            double distance = Math.sqrt(dx * dx + dz * dz);

            // A target straight below the launch point has no horizontal distance for the angle
            // solver, so nothing is fired.
            if (distance == 0) {
                continue;
            }

            // Paramètres de la parabole
            float speed = 3.0f; // vitesse initiale
            double gravity = 0.05;
            double angle = Double.NaN;


            float maxArrowSpeed = 10.0f; // vitesse maximale essayée
            // Spread passed to shoot: 4 plus a random offset drawn from getRandomInRange(-2, 2).
            float miss = ((float) (4.0f + this.getRandomInRange(-2, 2)));
            // Tries speeds 3.0, 3.25 and so on up to 10.0 (29 values) and keeps the slowest one
            // for which the solver returns an angle. If none works, angle stays NaN and no bullet
            // is added.
            for (; speed <= maxArrowSpeed; speed += 0.25f) {
                double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);

                if (!Double.isNaN(angles[0])) {
                    angle = angles[0]; // Prend le premier angle calculé
                    break; // S'arrête à la plus petite vitesse valide
                }
            }

            if (!Double.isNaN(angle)) {
                if (target != null) {
                    // Entity shots get up to 5 blocks of random horizontal scatter. It is added
                    // after the angle was solved for the unscattered distance.
                    dx += this.getRandomInRange(-5, 5);
                    dz += this.getRandomInRange(-5, 5);
                }
                // Target horizontal velocity is passed so the aimed velocity can lead a moving
                // target.
                Vec3 velocity = AirTrajectory.aimedVelocity(dx, dy, dz, speed, angle, gravity, TargetPredictionUtils.getHorizontalVelocity(target, 1.0));
                if (velocity == null) {
                    continue;
                }
                bullet.shoot(velocity.x, velocity.y, velocity.z, (float) velocity.length(), miss);

                // Ajout du projectile au monde
                fired |= this.level().addFreshEntity(bullet);
            }
        }

        // The bullets are hidden for 400 ticks once the firing checks pass, even if no bullet was
        // actually added.
        setShowBullets(false);
        bulletHideTimer = 8 * 50;

        this.stopUsingItem();
        return fired;
    }
 
    @Override
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        // Unlike canFireAtTarget, this does not require ASSEMBLED, so the AI can choose a target
        // while the engine is still packed or deploying.
        return target != null
                && target.isAlive()
                && isKnownCombatTarget(target)
                && isValidSiegeTargetGeometry(target, false);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        if (this.getCurrentState() != TrebuchetsState.ASSEMBLED) {
            return false;
        }
        if (target == null || !target.isAlive() || !isValidTarget(target)) {
            return false;
        }
        Vec3 targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());
        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        if (targetPosition == null || this.getCurrentState() != TrebuchetsState.ASSEMBLED) {
            return false;
        }
        // Two checks must both pass: the turret (currentRot) is within 15 degrees of its own
        // targetRot, and within 15 degrees of the real bearing to this position.
        float allowedRotationDifference = 15f;
        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        // Converts atan2 to entity yaw. A target straight along +Z gives atan2 = 90 degrees, so
        // yaw 0.
        float actualTargetRot = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - this.currentRot);
        float rotationDifference = Mth.wrapDegrees(this.targetRot - this.currentRot);
        return Math.abs(rotationDifference) <= allowedRotationDifference
                && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    /**
     * Casts a block-collider ray 5 blocks from the eyes along the direction of the aimed launch
     * velocity. It reports clear only when nothing is hit.
     */
    private boolean isPathClear(AbstractArrow arrow, double angle, float speed, double dx, double dy, double dz, double distance, LivingEntity target) {
        Vec3 startPos = this.getEyePosition();
        Vec3 velocity = AirTrajectory.aimedVelocity(dx, dy, dz, speed, angle, 0.05D, Vec3.ZERO);
        if (velocity == null) {
            return false;
        }
        Vec3 direction = velocity.normalize();
        Vec3 endPos = startPos.add(direction.scale(5.0D)); // 5 blocs en avant

        BlockHitResult hitResult = this.level().clip(new ClipContext(
                startPos,
                endPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                arrow
        ));

        return hitResult.getType() == HitResult.Type.MISS;
    }

    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    private double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(this.getRandom(), min, max);
    }

    @Override
    protected void registerGoals() {
        // Two FollowEntityGoal instances with different arguments run at priorities 1 and 3;
        // attacking outranks patrol and return-home.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0, 5, 20, 25, 50));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0, 5, 5, Double.MAX_VALUE, 0));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0));
        this.addTargetSelector();
    }

    @Override
    protected boolean isValidSiegeTargetGeometry(LivingEntity potentialTarget, boolean allowApproach) {
        // allowApproach is not used; the rule is the same whether or not the engine could move
        // closer.
        if (potentialTarget == null) {
            return false;
        }
        double minimumAttackDistance = 5.0;
        double distanceToTarget = this.distanceToSqr(
                potentialTarget.getX(),
                potentialTarget.getY(),
                potentialTarget.getZ()
        );
        // Squared distance against 5 squared: anything within 5 blocks is rejected, and beyond
        // that the target must allow a lobbed trajectory.
        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false;
        }
        return isSkyExposedCombatTarget(potentialTarget);
    }

    @Override
    protected boolean canTrackTargetWithoutLineOfSight(LivingEntity target) {
        // A target the engine cannot see stays tracked as long as a lob can reach it.
        return isSkyExposedCombatTarget(target);
    }

    private boolean isSkyExposedCombatTarget(LivingEntity target) {
        return target != null && ProjectileVisibilityUtils.canUseLobTrajectory(this, target);
    }


    public void setTargetPosition(BlockPos pos) {
        this.entityData.set(TARGET_POS, pos);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Saves the state as its ordinal; the turret rotations are saved too so it does not need
        // to re-aim after loading.
        compound.putInt("TrebuchetsState", this.entityData.get(STATE));
        compound.putInt("PackingProgress", this.packingProgress);
        compound.putInt("AssemblingProgress", this.assemblingProgress);
        compound.putFloat("CurrentRot", this.currentRot);
        compound.putFloat("TargetRot", this.targetRot);
        compound.putBoolean("SiegeMode", isSiegeModeEnabled());
        compound.putBoolean("HasPositionTarget", hasPositionTarget());
        // Coordinates are written only when the flag is set and the vector exists; otherwise only
        // the flag is saved.
        if (hasPositionTarget() && this.positionTarget != null) {
            compound.putDouble("PositionTargetX", this.positionTarget.x);
            compound.putDouble("PositionTargetY", this.positionTarget.y);
            compound.putDouble("PositionTargetZ", this.positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Clamping keeps the stored ordinal inside the enum, so getCurrentState cannot index past
        // values(). Progress values are clamped to their full durations in the same way.
        this.entityData.set(STATE, Mth.clamp(compound.getInt("TrebuchetsState"), 0, TrebuchetsState.values().length - 1));
        this.packingProgress = Mth.clamp(compound.getInt("PackingProgress"), 0, PACKING_DURATION_TICKS);
        this.assemblingProgress = Mth.clamp(compound.getInt("AssemblingProgress"), 0, ASSEMBLING_DURATION_TICKS);
        this.currentRot = compound.getFloat("CurrentRot");
        this.targetRot = compound.getFloat("TargetRot");
        // A missing key leaves siege mode at its current value instead of forcing it off.
        if (compound.contains("SiegeMode")) {
            setSiegeModeEnabled(compound.getBoolean("SiegeMode"));
        }
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            // setPositionTarget also updates the synced flag and TARGET_POS, so all three stay
            // consistent after loading.
            setPositionTarget(new Vec3(x, y, z));
        } else {
            setPositionTarget(null);
        }
    }

    private void spawnParticles(Level world, double x, double y, double z) {
    }
    public <T extends ParticleOptions> int sendParticlesToAllNearby(
            ServerLevel serverLevel, T particleOptions, double x, double y, double z,
            int count, double xOffset, double yOffset, double zOffset, double speed) {

        // One packet is built and reused for every recipient; the result is the number of players
        // it was sent to.
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
                particleOptions, true, x, y, z,
                (float)xOffset, (float)yOffset, (float)zOffset,
                (float)speed, count
        );

        int sentCount = 0;
        for (ServerPlayer serverPlayer : serverLevel.players()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }
        return sentCount;
    }

    private boolean sendParticlesToPlayer(ServerLevel serverLevel, ServerPlayer serverPlayer,
                                          double x, double y, double z, Packet<?> packet) {

        // Players in other levels are skipped, whatever their coordinates.
        if (serverPlayer.level() != serverLevel) {
            return false;
        }

        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        // Squared comparison: only players within 512 blocks of the emission point receive the
        // packet.
        if (distanceSquared < 512 * 512) {
            serverPlayer.connection.send(packet);
            return true;
        }

        return false;
    }


    public TrebuchetsState getCurrentState() {
        // Decodes the synced ordinal; any value outside 0..3 would throw here.
        return TrebuchetsState.values()[this.entityData.get(STATE)];
    }

    private void setCurrentState(TrebuchetsState state) {
        // While a move-attack command is active and the engine is ASSEMBLING, every change is
        // silently dropped except ASSEMBLED with the countdown finished. This keeps the unit
        // deploying.
        if (isMoveAttackCommandActive()
                && getCurrentState() == TrebuchetsState.ASSEMBLING
                && (state != TrebuchetsState.ASSEMBLED || assemblingProgress > 0)) {
            return;
        }
        this.entityData.set(STATE, state.ordinal());
    }

    public void startPacking() {
        // Packing is skipped entirely while combat movement is paused after losing a target.
        if (shouldPauseCombatMovementAfterTargetLoss()) {
            return;
        }
        // Packing may start from ASSEMBLED, or from ASSEMBLING when no move-attack command is
        // active. PACKED and PACKING are left unchanged.
        if (getCurrentState() == TrebuchetsState.ASSEMBLED
                || (!isMoveAttackCommandActive() && getCurrentState() == TrebuchetsState.ASSEMBLING)) {
            setCurrentState(TrebuchetsState.PACKING);
            // Starts the 10-tick pack countdown. assemblingProgress is left as is, which
            // manageState uses if packing is aborted.
            packingProgress = PACKING_DURATION_TICKS;
        }
    }

    public void startAssembling() {
        // Only a fully packed engine starts deploying; calls in any other state do nothing.
        if (getCurrentState() == TrebuchetsState.PACKED) {
            setCurrentState(TrebuchetsState.ASSEMBLING);
            assemblingProgress = ASSEMBLING_DURATION_TICKS;
            if (isMoveAttackCommandActive()) {
                setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0.0);
            }
        }
    }

    /**
     * Wheel angles are plain fields: they are neither synced nor saved.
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

    // Getters for progress
    public int getPackingProgress() {
        return packingProgress;
    }

    public int getAssemblingProgress() {
        return assemblingProgress;
    }

    // Setters for progress
    public void setPackingProgress(int progress) {
        // Unlike loading, these setters do not clamp, so callers must keep the values within the
        // durations.
        this.packingProgress = progress;
    }

    public void setAssemblingProgress(int progress) {
        this.assemblingProgress = progress;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2.0;
    }

    @Override
    public void move(MoverType type, Vec3 displacement) {
        // In every state except PACKED, horizontal motion and upward motion are dropped and only
        // falling remains. For example, (0.1, 0.2, 0.1) becomes zero and (0.1, -0.08, 0) becomes
        // (0, -0.08, 0).
        if (this.getCurrentState() != TrebuchetsState.PACKED) {
            if (displacement.y > 0) {
                displacement = displacement.scale(0.0);
            } else {
                displacement = new Vec3(0.0, displacement.y, 0.0);
            }
        }
        super.move(type, displacement);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.TREBUCHETS.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.25f;
    }

    @Override
    public void addTargetSelector() {
        Predicate<LivingEntity> unifiedPredicate = this::isValidTarget;

        // The single target goal keeps only entities that pass isValidTarget, at top target
        // priority.
        this.targetSelector.addGoal(1, new SkyExposedTargetGoal(this, LivingEntity.class, 10,
                true, false, unifiedPredicate));
    }

    public boolean shouldShowBullets() {
        return this.entityData.get(SHOW_BULLETS);
    }

    public void setShowBullets(boolean showBullets) {
        this.entityData.set(SHOW_BULLETS, showBullets);
    }

    @Override
    public List<Action> getActions() {
        // Returns a new list each call; the two extra actions are the same instances every time,
        // with the siege action refreshed to the current flag.
        List<Action> actions = new ArrayList<>(super.getActions());
        this.siegeModeAction.setCurrentState(isSiegeModeEnabled());
        actions.add(this.siegeModeAction);
        actions.add(this.positionAttackAction);
        return actions;
    }

    @Override
    public boolean isSiegeModeEnabled() {
        return this.entityData.get(SIEGE_MODE);
    }

    @Override
    public void setSiegeModeEnabled(boolean enabled) {
        this.entityData.set(SIEGE_MODE, enabled);
        // The synced flag changes on both sides, but the action's displayed state is updated only
        // on the server.
        if (!this.level().isClientSide) {
            this.siegeModeAction.setCurrentState(enabled);
        }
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
        // A null target clears the flag and resets the aim to ZERO. Otherwise the aim block is the
        // block containing the point.
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            setTargetPosition(BlockPos.containing(targetPosition));
        } else {
            setTargetPosition(BlockPos.ZERO);
        }
    }
}
