/*
 * Drives a bombard siege cannon that switches between PACKED, ASSEMBLING, ASSEMBLED and PACKING,
 * running that state machine every tick on the server only. Each server tick it first picks an aim
 * point and copies it into the synced TARGET_POS, then moves the state along by speed, commands
 * and countdowns. A cannonball is fired only when the bombard is ASSEMBLED and its current
 * rotation lies within 15 degrees of both its turret goal and the real bearing to the target; a
 * ballistic angle gives the launch velocity. State, countdowns, siege mode and the position target
 * are saved to and restored from NBT.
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
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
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

/**
 * A siege cannon that can move only while PACKED. It must stand still and assemble before
 * canFireAtPosition allows a shot.
 */
public class BombardEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit, SiegeMode, PositionAttackable, ShipAttacker {
    /**
     * Written into the ATTACK_REACH attribute by createBombardAttributes.
     */
    private static final float ATTACK_REACH = 128.0f;
    /**
     * Movement speed set again each time manageState sees PACKED or finishes packing. ASSEMBLED
     * sets it to 0.
     */
    private static final float MOVEMENT_SPEED = 0.2f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 30.0f;

    private float leftWheelRotation;
    private float rightWheelRotation;
    /**
     * Aim point synced to clients. tick rewrites it on every server tick, and BlockPos.ZERO means
     * there is no target.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS = SynchedEntityData.defineId(BombardEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Holds the BombardState ordinal, so getCurrentState indexes values() with it.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(BombardEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SIEGE_MODE = SynchedEntityData.defineId(BombardEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET = SynchedEntityData.defineId(BombardEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Kept only on the server side of the entity. Clients see only HAS_POSITION_TARGET and the
     * block position in TARGET_POS.
     */
    private Vec3 positionTarget;
    private SiegeModeAction siegeModeAction;
    private PositionAttackAction positionAttackAction;
    /**
     * Tick counts loaded into the progress counters by startAssembling and startPacking.
     * manageState then counts them down by one per tick.
     */
    private static final int ASSEMBLING_DURATION_TICKS = 100;
    private static final int PACKING_DURATION_TICKS = 10;


    private int packingProgress = 0;
    private int assemblingProgress = 0;
    /**
     * Stationary ticks left before a packed bombard starts assembling by itself. Moving does not
     * reset it, so still ticks add up across interruptions.
     */
    private int assemblingWait = 10;

    /**
     * Saves and synced data store the ordinal, so reordering these constants would change what
     * stored values mean.
     */
    public enum BombardState{ PACKED, ASSEMBLED, PACKING, ASSEMBLING}

    public BombardEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        this.siegeModeAction = new SiegeModeAction(false);
        this.positionAttackAction = new PositionAttackAction();
        this.positionTarget = null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_POS, BlockPos.ZERO);
        // A new bombard starts packed and mobile, with siege mode off and no position target.
        builder.define(STATE, BombardState.PACKED.ordinal());
        builder.define(SIEGE_MODE, false);
        builder.define(HAS_POSITION_TARGET, false);
    }

    /**
     * RANGED_ATTACK_DAMAGE is read again on each shot and becomes the cannonball's base damage, so
     * modifiers on it take effect on the next shot.
     */
    public static AttributeSupplier.Builder createBombardAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 128.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2f)
                .add(Attributes.ATTACK_DAMAGE, 0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0)
                .add(Attributes.MAX_HEALTH, 50.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE)
        ;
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
        // nextInt(50) returns 0 to 49, so the cooldown falls between 70 and 119 ticks inclusive.
        Random random = new Random();
        return 70+random.nextInt(50);
    }
    @Override
    public float getRotationLimit() {
        return 0.5f;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-1.0, 0.15, -0.75);
    }

    @Override
    protected Vec3 getPackedOperatorSeatPosition() {
        return new Vec3(-2.35, 0.15, -0.45);
    }

    @Override
    protected boolean usePackedOperatorSeatPosition() {
        // The packed seat is used during both PACKING and ASSEMBLING, not only while fully PACKED.
        return getCurrentState() != BombardState.ASSEMBLED;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2;
    }

    @Override
    public List<Action> getActions() {
        List<Action> actions = new ArrayList<>(super.getActions());
        // Refreshed on every call so the action reports the synced flag even on the client, where
        // setSiegeModeEnabled does not update it.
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
        entityData.set(SIEGE_MODE, enabled);
        if (!level().isClientSide) {
            siegeModeAction.setCurrentState(enabled);
        }
    }

    @Override
    public void tick() {
        // While frozen by an army recall, only the parent tick runs, so the target is not updated
        // and no state moves forward.
        if (isArmyRecallFrozen()) {
            super.tick();
            return;
        }
        super.tick();
        if (!level().isClientSide) {
            // Picks the aim point in priority order: player aim, then the stored position target
            // projected into the world, then the current combat target, and BlockPos.ZERO
            // otherwise.
            Vec3 playerAimPosition = getPlayerAimPosition();
            if (playerAimPosition != null) {
                setTargetPosition(BlockPos.containing(playerAimPosition));
            } else if (hasPositionTarget() && getPositionTarget() != null) {
                BlockPos targetBlockPos = BlockPos.containing(SableEntityRotationCompat.projectCommandPositionToWorld(level(), getPositionTarget()));
                setTargetPosition(targetBlockPos);
            } else if (getHywTarget() != null) {
                setTargetPosition(getHywTarget().blockPosition());
            } else {
                setTargetPosition(BlockPos.ZERO);
            }
        }

        final double x = this.getDeltaMovement().x;
        final double z = this.getDeltaMovement().z;
        final double speedSq = x * x + z * z;
        // Compared with the squared horizontal speed, so the bombard counts as still below 0.01
        // blocks per tick.
        final double speedThreshold = 0.0001;
        if (!this.level().isClientSide) {
            // Runs before the checks below, so countdowns and speed are applied against the state
            // left by the previous tick.
            manageState();

            // Standing still while packed starts assembling after a short wait,
            // unless a direct siege move command is active.
            if (speedSq < speedThreshold
                    && !isSiegeDirectMoveCommandActive()
                    && this.getCurrentState() == BombardState.PACKED) {
                // Starting from 10, the counter needs ten still ticks to reach zero, and the
                // eleventh starts assembling and resets the wait.
                if (this.assemblingWait > 0) {
                    assemblingWait--;
                } else {
                    startAssembling();
                    this.assemblingWait = 10;
                }
            }

            // Moving cancels assembling unless a move-attack command is active.
            if (speedSq > speedThreshold
                    && !isMoveAttackCommandActive()
                    && this.getCurrentState() == BombardState.ASSEMBLING) {
                // The guard in setCurrentState cannot block this, because a move-attack command is
                // known to be inactive here.
                setCurrentState(BombardState.PACKED);
            }

            // A siege movement request packs a deployed bombard. A bombard still assembling is
            // packed only when no move-attack command keeps it in place.
            if (hasSiegeMovementRequest()
                    && (this.getCurrentState() == BombardState.ASSEMBLED
                    || (!isMoveAttackCommandActive()
                    && this.getCurrentState() == BombardState.ASSEMBLING))) {
                startPacking();
            }
        }

    }

    private void manageState() {
        switch (getCurrentState()) {
            case PACKED -> this.setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
            case ASSEMBLED -> this.setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0.0);
            case PACKING -> {
                // Holding a move-attack position reverses packing: the bombard goes back to
                // ASSEMBLING if assembly time remains, and otherwise straight to ASSEMBLED.
                if (shouldHoldSiegeAttackMovePosition()) {
                    packingProgress = 0;
                    setCurrentState(assemblingProgress > 0 ? BombardState.ASSEMBLING : BombardState.ASSEMBLED);
                    break;
                }
                // With packingProgress at 10, packing lasts ten ticks and finishes on the
                // eleventh. Clearing assemblingProgress then keeps the hold branch above from
                // going back to a half-finished assembly.
                if (packingProgress > 0) {
                    packingProgress--;
                } else {
                    setCurrentState(BombardState.PACKED);
                    this.assemblingProgress = 0;
                    this.setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
                }
            }
            case ASSEMBLING -> {
                if (isMoveAttackCommandActive()) {
                    this.setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0.0);
                }
                // The switch to ASSEMBLED runs once progress is 0, which is the only change
                // setCurrentState allows while a move-attack command is active.
                if (assemblingProgress > 0) {
                    assemblingProgress--;
                } else {
                    setCurrentState(BombardState.ASSEMBLED);
                }
            }
        }
    }
    @Override
    protected void increaseStatsOnLevelUp() {}

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Both attack entry points send their work to fireAtPositionBoth and ignore pullProgress.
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

        // Refuses aim points closer than 5 blocks (25 is 5 squared) or more than 30 blocks above
        // or below. These are the same limits isValidSiegeTargetGeometry uses for targets.
        if (targetPosition == null ||
                this.distanceToSqr(targetPosition) < 25 || Math.abs(targetPosition.y - this.getY()) > 30)
        {
            return false;
        }

        return fireAtPositionBoth(targetPosition, null);
    }

    private boolean fireAtPositionBoth(Vec3 targetPosition, LivingEntity target) {

        // An entity target with no explicit point is aimed at half its height.
        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }
        if(targetPosition == null)
            return false;

        // Because && binds tighter than ||, an entity target is checked with canFireAtTarget and a
        // bare position with canFireAtPosition. canFireAtTarget measures the bearing from the
        // target's feet, not from the mid-height point.
        if(target != null && !canFireAtTarget(target) || target == null && !canFireAtPosition(targetPosition))
            return false;

        // --- Создание и корректировка позиции снаряда ---

        CannonballEntity cannonball = new CannonballEntity(HywEntityRegistry.CANNONBALL.get(), this, this.level());

        // Set the base damage based on the current attribute value of the bombard
        double baseDamage = this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE);
        // Read at the moment of firing, so damage changes from level or modifiers apply to the
        // very next shot.
        cannonball.setBaseDamage(baseDamage);

        // Установка возможности ломать блоки в зависимости от режима осады
        if (cannonball instanceof BlockBreakable) {
            ((BlockBreakable) cannonball).setCanBreakBlocks(isSiegeModeEnabled());
        }

        // Смещение спавна снаряда относительно текущей ротации и высоты ствола
        float yBodyRot = this.getTrueYBodyRot() + 90; // +90 т.к. 0 градусов по Minecraft это + X
        // The cannonball spawns 2.5 blocks out along the body yaw turned by 90 degrees. At yaw 0
        // the angle is 90, which gives cos 0 and sin 1, so the offset is (0, 2.5) toward +Z.
        double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 2.5;
        double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 2.5;

        cannonball.setPos(this.getX() + offsetX, this.getY(), this.getZ() + offsetZ);

        // Raised 1.2 blocks to the muzzle height. The offsets below are measured from this spawn
        // point, not from the entity's feet.
        cannonball.setPos(cannonball.position().add(new Vec3(0, 1.2, 0)));


        // --- Расчет вектора и углов полета для попадания в точку targetPosition ---

        double dx = targetPosition.x - cannonball.getX();
        double dz = targetPosition.z - cannonball.getZ();
        // Разность высот между целью и снарядом
        double dy = targetPosition.y - cannonball.getY();

        // Горизонтальное расстояние до цели
        double distance = Math.sqrt(dx * dx + dz * dz);

        // With no horizontal distance there is no direction to aim, so the shot is dropped.
        if (distance == 0) {
            // Цель находится прямо над или под снарядом
            return false;
        }

        // Параметры снаряда
        float speed = 4F; // Скорость снаряда бомбарды
        // Gravity per tick in blocks. isPathClear uses the same 0.05 so its direction matches the
        // real shot.
        double gravity = 0.05;
        double angle = Double.NaN;
        // Spread passed to shoot as inaccuracy, so shots scatter around the computed velocity.
        float miss = 2.5f;

        // Берём второй из рассчитанных углов возвышения
        final double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        // Always uses the second solution that calculateLaunchAngles returns. NaN there means the
        // speed cannot reach the target at that distance and height.
        angle = angles[1];

        if (Double.isNaN(angle)) {
            return false; // Нет решения для траектории
        }

        // The target's horizontal velocity goes into aimedVelocity so it can lead a moving target.
        // A null result aborts the shot.
        final Vec3 velocity = AirTrajectory.aimedVelocity(dx, dy, dz, speed, angle, gravity, TargetPredictionUtils.getHorizontalVelocity(target, 1.0));

        if (velocity == null) {
            return false;
        }

        // The velocity's own length is given as the speed, so shoot keeps the computed magnitude
        // and only adds the spread.
        cannonball.shoot(velocity.x, velocity.y, velocity.z, (float) velocity.length(), miss);


        // --- Добавление снаряда в мир ---
        boolean fired = level().addFreshEntity(cannonball);
        // Sound, recoil and the muzzle packet are sent only when the world accepts the cannonball.
        if (fired) {
            SiegeSoundProfile.BOMBARD.playShot(this, cannonball.position());
            triggerFiringRecoil(0);
            ServerPacketHandler.sendGunpowderMuzzle(level(), GunpowderMuzzleProfile.BOMBARD, cannonball.position(), cannonball.getDeltaMovement());
        }

        // Runs whether or not the cannonball spawned, so a failed shot also ends any item use in
        // progress.
        stopUsingItem();


        return fired;
    }

    @Override
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        // Weaker than canFireAtTarget: it does not check the assembled state or the rotation, so
        // the attack can be prepared while the bombard is still deploying or turning.
        return target != null && target.isAlive() && !isObstructed(target);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target)
    {
        if (isObstructed(target)) return false;

        final Vec3 targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());

        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition)
    {
        // Only a fully ASSEMBLED bombard may fire. PACKING and ASSEMBLING both refuse.
        if (targetPosition == null || this.getCurrentState() != BombardState.ASSEMBLED)
            return false;

        final float allowedRotationDifference = 15f;

        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();

        // Предполагаем, что верхняя часть бомбарды ориентирована в сторону стрельбы
        final float actualTargetRot = (float) (Mth.atan2(dz, dx) * 57.29577951308232) - 90.0F;
        final float actualRotDifference = Mth.wrapDegrees(actualTargetRot - this.currentRot);
        final float rotationDifference = Mth.wrapDegrees(targetRot - this.currentRot);

        // Both the turret's goal rotation and the true bearing must be within 15 degrees of
        // currentRot. A turret still turning toward an old goal cannot fire at a new target.
        return Math.abs(rotationDifference) <= allowedRotationDifference &&
                Math.abs(actualRotDifference) <= allowedRotationDifference;
    }




    /**
     * Checks line of sight for only the first 5 blocks of the aimed direction, starting from the
     * eye position. Fluids are ignored, and the result is true only when the block trace misses.
     */
    private boolean isPathClear(AbstractArrow arrow, double angle, float speed, double dx, double dy, double dz, double distance, LivingEntity target) {

        // Здесь проверяем линию видимости (LOS) у начала траектории

        final Vec3 startPos = this.getEyePosition();

        // Рассчитываем вектор прицеливания
        final Vec3 velocity = AirTrajectory.aimedVelocity(dx, dy, dz, speed, angle, 0.05, Vec3.ZERO);

        if(velocity == null)
            return false;

        final Vec3 direction = velocity.normalize();

        // Расчет конечной позиции для проверки препятствий (на расстоянии 5 блоков вдоль вектора)
        final Vec3 endPos = startPos.add(direction.scale(5.0));

        var hitResult = level().clip(new net.minecraft.world.level.ClipContext(
                startPos,
                endPos,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                arrow
        ));

        return hitResult.getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take priority in the goal selector. The combat goal outranks patrol and
        // return-home but ranks below the first follow goal.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0D, 5,20,25,50));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0D));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0D, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0D, 5, 5, Double.MAX_VALUE, 0));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0D));
        super.addTargetSelector();
    }

    @Override
    protected boolean isValidSiegeTargetGeometry(LivingEntity potentialTarget, boolean allowApproach) {
        // An obstructed target is refused unless approach is allowed and the naval approach check
        // passes.
        if (isObstructed(potentialTarget) && (!allowApproach || !canApproachNavalCombatTarget(potentialTarget))) {
            return false;
        }

        final double minimumAttackDistance = 5.0;
        final double allowedVerticalDistance = 30.0;

        final double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());
        // Compared in squared units, so 5 blocks becomes 25. This matches the limit in
        // performPlayerPrimaryAction.
        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false; // Цель слишком близко
        }

        final double verticalDistance = Math.abs(potentialTarget.getY() - this.getY());
        if (verticalDistance > allowedVerticalDistance) {
            return false; // Цель находится вне допустимого вертикального диапазона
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

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // The state is stored as its ordinal. Position target coordinates are written only when a
        // target exists.
        compound.putInt("BombardState", this.entityData.get(STATE));
        compound.putInt("AssemblingProgress", assemblingProgress);
        compound.putInt("PackingProgress", packingProgress);
        compound.putInt("AssemblingWait", assemblingWait);
        compound.putBoolean("SiegeMode", isSiegeModeEnabled());
        compound.putBoolean("HasPositionTarget", hasPositionTarget());
        if (hasPositionTarget() && positionTarget != null) {
            compound.putDouble("PositionTargetX", positionTarget.x);
            compound.putDouble("PositionTargetY", positionTarget.y);
            compound.putDouble("PositionTargetZ", positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Clamping keeps a damaged or edited save from holding an ordinal that would make
        // getCurrentState index past the enum.
        this.entityData.set(STATE, Mth.clamp(compound.getInt("BombardState"), 0, BombardState.values().length - 1));
        assemblingProgress = Mth.clamp(compound.getInt("AssemblingProgress"), 0, ASSEMBLING_DURATION_TICKS);
        packingProgress = Mth.clamp(compound.getInt("PackingProgress"), 0, PACKING_DURATION_TICKS);
        // Unlike the progress counters, the stored wait is not clamped, and a missing key reads as
        // 0 and triggers assembly at once.
        assemblingWait = compound.getInt("AssemblingWait");
        // Older saves without the key keep the current synced flag instead of forcing it off.
        if (compound.contains("SiegeMode")) {
            setSiegeModeEnabled(compound.getBoolean("SiegeMode"));
        }
        // With no stored target, setPositionTarget(null) also resets TARGET_POS and the synced
        // flag.
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            setPositionTarget(new Vec3(x, y, z));
        } else {
            setPositionTarget(null);
        }
    }

    public BombardState getCurrentState() {
        return BombardState.values()[this.entityData.get(STATE)];
    }

    private void setCurrentState(BombardState state) {
        // While a move-attack command is active and the bombard is assembling, every change is
        // silently dropped except going to ASSEMBLED with no progress left. This keeps a
        // move-attack from interrupting deployment.
        if (isMoveAttackCommandActive() && getCurrentState() == BombardState.ASSEMBLING && (state != BombardState.ASSEMBLED || assemblingProgress > 0)) {
            return;
        }
        this.entityData.set(STATE, state.ordinal());
    }
    public void startPacking() {
        // No packing while combat movement is paused after losing a target, even when a movement
        // request is pending.
        if (shouldPauseCombatMovementAfterTargetLoss()) {
            return;
        }
        // The state test matches setCurrentState's guard, so once it passes the move to PACKING
        // cannot be refused. packingProgress is therefore set only when packing really starts.
        if (getCurrentState() == BombardState.ASSEMBLED
                || (!isMoveAttackCommandActive() && getCurrentState() == BombardState.ASSEMBLING)) {
            setCurrentState(BombardState.PACKING);
            this.packingProgress = PACKING_DURATION_TICKS;
        }
    }

    public void startAssembling() {
        // Only a packed bombard can start assembling, and the guard in setCurrentState cannot
        // block a move from PACKED.
        if(getCurrentState() == BombardState.PACKED) {
            setCurrentState(BombardState.ASSEMBLING);
            this.assemblingProgress = ASSEMBLING_DURATION_TICKS;
            // Under a move-attack command the bombard stops at once. Otherwise its speed stays as
            // it is, and moving on the next tick cancels the assembly.
            if (isMoveAttackCommandActive()) {
                this.setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0.0);
            }
        }
    }

    /**
     * This class only stores wheel rotations and never changes them itself.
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

    public int getPackingProgress() {
        return packingProgress;
    }

    public int getAssemblingProgress() {
        return assemblingProgress;
    }

    /**
     * No clamping here, unlike readAdditionalSaveData. Values outside 0 to the duration only
     * change how many ticks manageState counts.
     */
    public void setPackingProgress(int packingProgress) {
        this.packingProgress = packingProgress;
    }

    public void setAssemblingProgress(int assemblingProgress) {
        this.assemblingProgress = assemblingProgress;
    }

    @Override
    public void move(MoverType type, Vec3 displacement) {
        // When not PACKED, horizontal movement and any upward movement are dropped, but downward
        // movement is kept so a deployed bombard still falls.
        if(getCurrentState()!=BombardState.PACKED) {
            if(displacement.y>0)
                displacement=displacement.scale(0);
            else
                displacement=new Vec3(0,displacement.y,0);
        }
        super.move(type, displacement);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.BOMBARD.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.65f;
    }

    @Override
    public boolean hasPositionTarget() {
        return this.entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        // Sets the local vector, the synced flag and TARGET_POS together, so clients see the aim
        // point at once. A null target resets TARGET_POS to BlockPos.ZERO.
        this.positionTarget = targetPosition;
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            setTargetPosition(BlockPos.containing(targetPosition));
        } else {
            setTargetPosition(BlockPos.ZERO);
        }
    }
}
