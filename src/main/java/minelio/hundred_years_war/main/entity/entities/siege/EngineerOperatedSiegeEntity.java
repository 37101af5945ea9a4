/*
 * Runs a siege engine with a single operator seat, worked by a seated siege engineer or a riding
 * player. Each server tick follows the same path: hold position during an attack-move when a valid
 * target exists, drop the engineer off at a pending unload point once it is close enough, sync
 * ownership and crew presence, then drive the engineer's sneak, spyglass and ignite-swing poses
 * from the ticks left until the shot. Firing recoil goes from server to clients as entity events,
 * one per barrel, and each client stores the tick it arrived so renderers can ask for a recoil
 * age. The unload target is saved with the entity and restored on load.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.goals.MoveGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public abstract class EngineerOperatedSiegeEntity extends PlayerOperatedSiegeEntity
    implements MultiSeatVehicle, CrewOperatedSiegeWeapon, UnloadPassengerable {

    /**
     * Largest horizontal distance, in blocks, between the engine and an unload point before the
     * engineer is dropped there.
     */
    private static final double DEFAULT_MAX_UNLOAD_DISTANCE = 4.0D;
    /**
     * Vertical allowance for unloading: a point may be up to this far above the engine, or half of
     * it below.
     */
    private static final double DEFAULT_UNLOAD_HEIGHT_RANGE = 6.0D;
    /**
     * Recoil entity events use byte codes from this base upward, one per barrel, so barrel 2 is
     * sent as event 102.
     */
    private static final int RECOIL_EVENT_BASE = 100;
    /**
     * Barrels 0 to 4 are accepted; any other index is ignored by both the sender and the receiver.
     */
    private static final int RECOIL_BARREL_COUNT = 5;

    /**
     * Client-side only: the tickCount at which each barrel last recoiled. It stays null until the
     * first recoil event arrives, and Integer.MIN_VALUE marks a barrel that has not fired yet.
     */
    private int[] clientRecoilTicks;

    /**
     * Synced flag that turns off combat logic, body alignment, spyglass posing and aim positions
     * for the engineer; every branch of syncOperationalState writes it back to false.
     */
    private static final EntityDataAccessor<Boolean> ENGINEER_IN_MELEE_MODE =
        SynchedEntityData.defineId(EngineerOperatedSiegeEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * The one seat. Its position is recomputed on every read through OperatorSeat.
     */
    private final MultiSeatVehicle.Seat operatorSeat = new OperatorSeat();
    /**
     * Links each seated entity to its seat, so assignSeat returns the existing seat for a repeat
     * call and releaseSeat finds what to free.
     */
    private final Map<Entity, MultiSeatVehicle.Seat> entitySeatMap = new HashMap<>();
    /**
     * Whether the engine had a working crew on the last sync; used to fire onCrewLost once on the
     * change from crewed to uncrewed.
     */
    private boolean lastOperationalState = false;
    /**
     * Makes sure the engineer swings only once per attack cycle; it is cleared when a cycle starts
     * or stops.
     */
    private boolean igniteSwingTriggered = false;
    /**
     * Point where the engineer should be set down; null when no unload is pending.
     */
    private Vec3 unloadTarget;

    private final SiegeAttackMoveHold attackMoveHold = new SiegeAttackMoveHold();

    protected EngineerOperatedSiegeEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Server-only. Broadcasts the barrel's recoil event to clients, which record it in
     * handleEntityEvent.
     */
    protected final void triggerFiringRecoil(int barrelIndex) {
        if (!this.level().isClientSide && barrelIndex >= 0 && barrelIndex < RECOIL_BARREL_COUNT) {
            this.level().broadcastEntityEvent(this, (byte) (RECOIL_EVENT_BASE + barrelIndex));
        }
    }

    /**
     * Recoil codes are consumed here on both sides and never reach super, so they cannot clash
     * with events handled by the base class. Only the client records the tick.
     */
    @Override
    public void handleEntityEvent(byte event) {
        int barrelIndex = event - RECOIL_EVENT_BASE;
        if (barrelIndex >= 0 && barrelIndex < RECOIL_BARREL_COUNT) {
            if (this.level().isClientSide) {
                if (this.clientRecoilTicks == null) {
                    this.clientRecoilTicks = new int[RECOIL_BARREL_COUNT];
                    Arrays.fill(this.clientRecoilTicks, Integer.MIN_VALUE);
                }
                this.clientRecoilTicks[barrelIndex] = this.tickCount;
            }
            return;
        }

        super.handleEntityEvent(event);
    }

    /**
     * Ticks since the barrel's last recoil, plus the partial tick clamped to [0, 1]. For example,
     * recoil at tick 100, tickCount 103 and ageInTicks 103.4 give 3 + 0.4 = 3.4. Positive infinity
     * means the barrel has not recoiled, so a renderer that fades the effect by age shows no
     * recoil.
     */
    public final float getFiringRecoilAge(int barrelIndex, float ageInTicks) {
        if (this.clientRecoilTicks == null
            || barrelIndex < 0
            || barrelIndex >= RECOIL_BARREL_COUNT
            || this.clientRecoilTicks[barrelIndex] == Integer.MIN_VALUE) {
            return Float.POSITIVE_INFINITY;
        }
        return (float) (this.tickCount - this.clientRecoilTicks[barrelIndex])
            + Math.max(0.0F, Math.min(1.0F, ageInTicks - (float) this.tickCount));
    }

    @Override
    public float getTeamIndicatorSize() {
        return Math.max(super.getTeamIndicatorSize(), 1.3F);
    }

    /**
     * Adds the melee-mode flag to the synced data, starting as false.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ENGINEER_IN_MELEE_MODE, false);
    }

    /**
     * When the army recall freeze is on, only the base tick runs. Otherwise movement is stopped
     * both before super.tick, so no step is taken this tick, and again after it, because goals
     * ticked inside super may have started navigation again.
     */
    @Override
    public void tick() {
        if (this.isArmyRecallFrozen()) {
            super.tick();
            return;
        }

        if (this.shouldHoldSiegeAttackMovePosition()) {
            this.stopSiegeAttackMoveMovement();
        }
        super.tick();
        if (!this.level().isClientSide) {
            if (this.shouldHoldSiegeAttackMovePosition()) {
                this.stopSiegeAttackMoveMovement();
            }
            this.handleUnloadLogic();
            this.syncOperationalState();
            this.updateEngineerVisualActionState();
        }
    }

    /**
     * Always false on the client or while a player operates. On the server the answer comes from
     * SiegeAttackMoveHold.update, given whether a move-attack command is active, whether the
     * current target is alive, in this level and attackable, and the game time. The call runs on
     * every query, and there are several per tick.
     */
    @Override
    public boolean shouldHoldSiegeAttackMovePosition() {
        if (this.isPlayerOperating()) {
            return false;
        }
        if (!this.level().isClientSide && this.attackMoveHold != null) {
            LivingEntity target = this.getHywTarget();
            boolean validTarget = target != null
                && target.isAlive()
                && !target.isRemoved()
                && target.level() == this.level()
                && this.isValidOrForcedAttackTarget(target);
            return this.attackMoveHold.update(this.isMoveAttackCommandActive(), validTarget, this.level().getGameTime());
        }
        return false;
    }

    /**
     * The hold check runs before the direct-move early return so the hold tracker is still updated
     * on ticks when a direct move command wins.
     */
    @Override
    public boolean shouldPauseCombatMovementAfterTargetLoss() {
        boolean holding = this.shouldHoldSiegeAttackMovePosition();
        if (this.isSiegeDirectMoveCommandActive()) {
            return false;
        }
        return holding || super.shouldPauseCombatMovementAfterTargetLoss();
    }

    /**
     * A player operator counts only while giving movement input. Otherwise only a commanded
     * MoveGoal at priority 1 counts as a direct move.
     */
    protected boolean isSiegeDirectMoveCommandActive() {
        if (this.isPlayerOperating()) {
            return this.hasPlayerMovementInput();
        }
        PrioritizedGoal command = this.getCurrentCommandedGoal();
        return command != null
            && command.goal instanceof MoveGoal
            && command.priority == 1;
    }

    /**
     * For AI control, an unfinished navigation path is enough; a direct move command also counts,
     * but only when crew-dependent logic may run.
     */
    protected boolean hasSiegeMovementRequest() {
        if (this.isPlayerOperating()) {
            return this.hasPlayerMovementInput();
        }
        return !this.getNavigation().isDone()
            || (this.canExecuteCrewDependentLogic() && this.isSiegeDirectMoveCommandActive());
    }

    /**
     * Setting a target can begin an attack-move hold, so movement is stopped at once rather than
     * waiting for the next tick.
     */
    @Override
    public void setHywTarget(LivingEntity target) {
        super.setHywTarget(target);
        if (this.shouldHoldSiegeAttackMovePosition()) {
            this.stopSiegeAttackMoveMovement();
        }
    }

    /**
     * Moving to the next goal can start navigation, so a hold that is active stops it right away.
     */
    @Override
    public void executeNextGoal() {
        super.executeNextGoal();
        if (this.shouldHoldSiegeAttackMovePosition()) {
            this.stopSiegeAttackMoveMovement();
        }
    }

    /**
     * Clears every movement source: navigation, cross-domain movement, the pathfinding helper, the
     * move control's wanted position (set to the current spot at speed 0), and the strafe, forward
     * and speed inputs. Clearing only some of them could leave one still moving the engine.
     */
    private void stopSiegeAttackMoveMovement() {
        this.getNavigation().stop();
        this.stopCrossDomainMovement();
        PathfindingUtil.clearMovement(this);
        this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0D);
        this.setXxa(0.0F);
        this.setZza(0.0F);
        this.setSpeed(0.0F);
    }

    /**
     * Returns a new list each call, so callers may change it without affecting the seat.
     */
    public List<MultiSeatVehicle.Seat> getAllSeats() {
        return new ArrayList<>(Collections.singletonList(this.operatorSeat));
    }

    public int getMaxPassengers() {
        return 1;
    }

    /**
     * Only siege engineers and players get a seat. A repeat call for an entity already seated
     * returns its current seat. When the single seat is taken by someone else, the result is
     * empty.
     */
    public Optional<MultiSeatVehicle.Seat> assignSeat(Entity entity) {
        if (!(entity instanceof SiegeEngineer) && !(entity instanceof Player)) {
            return Optional.empty();
        }

        MultiSeatVehicle.Seat currentSeat = this.entitySeatMap.get(entity);
        if (currentSeat != null) {
            return Optional.of(currentSeat);
        }

        if (this.operatorSeat.isOccupied()) {
            return Optional.empty();
        }

        this.operatorSeat.setOccupant(entity);
        this.entitySeatMap.put(entity, this.operatorSeat);
        return Optional.of(this.operatorSeat);
    }

    /**
     * Frees the seat only if this entity held it, so releasing an entity that was never seated
     * changes nothing.
     */
    public void releaseSeat(Entity entity) {
        MultiSeatVehicle.Seat seat = this.entitySeatMap.remove(entity);
        if (seat != null) {
            seat.setOccupant(null);
        }
    }

    public Optional<MultiSeatVehicle.Seat> getSeatForEntity(Entity entity) {
        return Optional.ofNullable(this.entitySeatMap.get(entity));
    }

    public int getPassengerCount() {
        return this.getPassengers().size();
    }

    /**
     * Requires both a free seat and a passenger count below the limit of 1, so a rider that is not
     * in the seat map still blocks a new engineer.
     */
    public boolean hasAvailableEngineerSeat() {
        return !this.operatorSeat.isOccupied() && this.getPassengerCount() < this.getMaxPassengers();
    }

    /**
     * Only engineers and players may mount, and they must also pass the interface's default mount
     * check.
     */
    @Override
    public boolean canEntityMount(Entity entity) {
        return (entity instanceof SiegeEngineer || entity instanceof Player)
            && MultiSeatVehicle.super.canEntityMount(entity);
    }

    /**
     * Passengers keep their AI while seated, which the engineer-posing and target-clearing code
     * relies on.
     */
    @Override
    public boolean shouldDisablePassengerAi(Entity entity, MultiSeatVehicle.Seat seat) {
        return false;
    }

    protected boolean canAddPassenger(Entity entity) {
        return this.canEntityMount(entity);
    }

    /**
     * The base class adds the passenger before the seat is assigned. On the server a combat
     * passenger's follow targets and combat state are cleared, and every client is told to drop
     * its follow target.
     */
    @Override
    protected void addPassenger(Entity entity) {
        super.addPassenger(entity);
        this.assignSeat(entity);
        if (!this.level().isClientSide && entity instanceof BaseCombatEntity combatEntity) {
            combatEntity.clearFollowTargets();
            this.clearEngineerCombatState(combatEntity);
            ServerPacketHandler.sendClearFollowTargetToAll(entity.getUUID());
        }
    }

    /**
     * The departing combat passenger's sneak and spyglass pose are reset and its targets cleared
     * before the base removal runs; the seat is released afterwards.
     */
    @Override
    protected void removePassenger(Entity entity) {
        if (entity instanceof BaseCombatEntity combatEntity) {
            this.resetEngineerActionState(combatEntity);
            combatEntity.setForceAttackTarget(false);
            combatEntity.setTarget(null);
            combatEntity.setHywTarget(null);
        }

        super.removePassenger(entity);
        this.releaseSeat(entity);
    }

    /**
     * Places the rider at the seat offset turned by the vehicle's yaw. Seat z is applied along
     * forward and seat x along right. Example: a true body yaw of 0 gives 90 degrees, forward (0,
     * 1) and right (-1, 0); the default seat (-0.95, 0.0, -0.65) then lands at x + 0.95, y + 0.0,
     * z - 0.65. Riders without a seat fall back to the base placement.
     */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        Optional<MultiSeatVehicle.Seat> seatOpt = this.getSeatForEntity(passenger);
        if (seatOpt.isEmpty()) {
            super.positionRider(passenger, moveFunction);
            return;
        }

        Vec3 seatPos = seatOpt.get().getPosition();
        float yBodyRot = this.getTrueYBodyRot() + 90.0F;
        float yBodyRotRad = (float) Math.toRadians(yBodyRot);

        double forwardX = Math.cos(yBodyRotRad);
        double forwardZ = Math.sin(yBodyRotRad);
        double rightX = Math.cos(yBodyRotRad + Math.PI / 2.0D);
        double rightZ = Math.sin(yBodyRotRad + Math.PI / 2.0D);

        double offsetX = forwardX * seatPos.z + rightX * seatPos.x;
        double offsetZ = forwardZ * seatPos.z + rightZ * seatPos.x;

        moveFunction.accept(
            passenger,
            this.getX() + offsetX,
            this.getY() + seatPos.y,
            this.getZ() + offsetZ
        );

        // The engineer's body follows the vehicle unless it is in melee mode; its head is locked
        // as well only while the vehicle is moving.
        boolean alignBodyToVehicle = this.shouldAlignEngineerBodyToVehicle(passenger);
        boolean lockHeadToVehicle = alignBodyToVehicle && this.shouldLockEngineerFacing(passenger);
        if (alignBodyToVehicle) {
            float vehicleYaw = this.getTrueYBodyRot();
            passenger.setYRot(vehicleYaw);
            passenger.setYBodyRot(vehicleYaw);
            if (lockHeadToVehicle) {
                passenger.setYHeadRot(vehicleYaw);
            }
            if (passenger instanceof BaseCombatEntity combatPassenger) {
                combatPassenger.syncPassengerVehicleVisualRotation(vehicleYaw, lockHeadToVehicle, 0.0F);
            }
            this.logEngineerRiderRotationDebug(passenger, alignBodyToVehicle, lockHeadToVehicle, vehicleYaw);
        }
    }

    /**
     * With no controlling passenger, no rider steers the engine through vanilla rider control.
     */
    public LivingEntity getControllingPassenger() {
        return null;
    }

    /**
     * Melee mode turns off the engine's own combat logic.
     */
    @Override
    public boolean canExecuteCombatLogic() {
        return super.canExecuteCombatLogic() && !this.isEngineerInMeleeMode();
    }

    /**
     * Ordinary target checks also need the geometry hook, here with approach allowed.
     */
    @Override
    public boolean isValidTarget(LivingEntity target) {
        return super.isValidTarget(target) && this.isValidSiegeTargetGeometry(target, true);
    }

    /**
     * Hook that subclasses override to reject targets by position. The default accepts every
     * target. allowApproach is true for target selection and false when getting ready to fire.
     */
    protected boolean isValidSiegeTargetGeometry(LivingEntity target, boolean allowApproach) {
        return true;
    }

    /**
     * Getting ready to fire needs a live known target, geometry that does not depend on
     * approaching, and no blocking castle gate.
     */
    @Override
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        return target != null
            && target.isAlive()
            && !target.isRemoved()
            && this.isKnownCombatTarget(target)
            && this.isValidSiegeTargetGeometry(target, false)
            && !this.isCastleGateObstructed(target);
    }

    /**
     * A player operating always counts as crew. Otherwise a live engineer must be found.
     */
    public boolean hasOperationalCrew() {
        if (this.isPlayerOperating()) {
            return true;
        }

        BaseCombatEntity engineer = this.getEngineerOperator();
        return engineer != null && engineer.isAlive();
    }

    public boolean isEngineerInMeleeMode() {
        return this.entityData.get(ENGINEER_IN_MELEE_MODE);
    }

    /**
     * Lets the seated operator engineer keep a normal target only when it is the same entity, by
     * UUID, as the engine's current live siege target, and no position target or melee mode is in
     * effect.
     */
    public boolean shouldAllowEngineerRegularTarget(Entity entity, LivingEntity target) {
        if (!(entity instanceof BaseCombatEntity)
            || target == null
            || this.isEngineerInMeleeMode()
            || this.hasPositionAttackTarget()) {
            return false;
        }

        if (entity != this.getEngineerOperator()) {
            return false;
        }

        LivingEntity siegeTarget = this.getCurrentSiegeEntityTarget();
        return siegeTarget != null
            && siegeTarget.isAlive()
            && siegeTarget.getUUID().equals(target.getUUID());
    }

    public boolean shouldAlignEngineerBodyToVehicle(Entity entity) {
        return entity == this.getEngineerOperator() && !this.isEngineerInMeleeMode();
    }

    public boolean shouldLockEngineerFacing(Entity entity) {
        return this.shouldEngineerFaceVehicleWhileMoving(entity);
    }

    public boolean shouldEngineerFaceVehicleWhileMoving(Entity entity) {
        return entity == this.getEngineerOperator()
            && !this.isEngineerInMeleeMode()
            && this.isMovingForEngineerVisualFacing();
    }

    /**
     * Entities without a seat are treated as sitting.
     */
    public MultiSeatVehicle.SeatPose getEntitySeatPose(Entity entity) {
        return this.getSeatForEntity(entity)
            .map(MultiSeatVehicle.Seat::getPose)
            .orElse(MultiSeatVehicle.SeatPose.SITTING);
    }

    /**
     * The seat occupant wins when it is a live combat entity. Otherwise the first live passenger
     * that is both a combat entity and a SiegeEngineer is used. Returns null when there is none.
     */
    protected BaseCombatEntity getEngineerOperator() {
        Entity occupant = this.operatorSeat.getOccupant();
        if (occupant instanceof BaseCombatEntity combatEntity && combatEntity.isAlive()) {
            return combatEntity;
        }

        for (Entity passenger : this.getPassengers()) {
            if (passenger instanceof BaseCombatEntity combatEntity
                && passenger instanceof SiegeEngineer
                && passenger.isAlive()) {
                return combatEntity;
            }
        }

        return null;
    }

    /**
     * Seat offset in the vehicle's local frame, with x to the right and z forward as used by
     * positionRider, before the engineer Y offset is added.
     */
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-0.95D, 0.15D, -0.65D);
    }

    /**
     * Offset used in place of the normal one when usePackedOperatorSeatPosition returns true.
     */
    protected Vec3 getPackedOperatorSeatPosition() {
        return new Vec3(-1.25D, 0.15D, -0.45D);
    }

    protected double getEngineerSeatYOffset() {
        return -0.15D;
    }

    protected boolean usePackedOperatorSeatPosition() {
        return false;
    }

    /**
     * Aim, ignite and swing lead times are in ticks before firing. In updateEngineerActionState
     * only the sum of aim and ignite time sets the active window, 60 ticks by default.
     */
    protected int getEngineerAimDuration() {
        return 40;
    }

    protected int getEngineerIgniteDuration() {
        return 20;
    }

    protected int getEngineerIgniteSwingLeadTime() {
        return 2;
    }

    /**
     * A new cycle allows a new ignite swing and starts posing from the cycle's damage tick.
     */
    @Override
    protected void onAttackCycleStarted(LivingEntity target, Vec3 targetPosition) {
        this.igniteSwingTriggered = false;
        this.updateEngineerActionState(this.getAttackDamageTick());
    }

    @Override
    protected void onAttackCycleTick(LivingEntity target, Vec3 targetPosition) {
        this.updateEngineerActionState(this.getAttackDamageTick());
    }

    /**
     * Stopping a cycle clears the swing flag and lowers the engineer's sneak and spyglass.
     */
    @Override
    protected void onAttackCycleStopped() {
        this.igniteSwingTriggered = false;
        BaseCombatEntity engineer = this.getEngineerOperator();
        if (engineer != null) {
            this.resetEngineerActionState(engineer);
        }
    }

    /**
     * Called when operation ends. Clears targets, the attack cycle, the move-only force flag and
     * navigation, so the engine stays idle until it has crew again.
     */
    protected void onCrewLost() {
        BaseCombatEntity engineer = this.getEngineerOperator();
        if (engineer != null) {
            this.resetEngineerActionState(engineer);
        }

        this.setTarget(null);
        this.setHywTarget(null);
        this.cancelAttackCycle();
        this.setForceMoveOnly(false);
        this.getNavigation().stop();
    }

    /**
     * Same spyglass window as the action-state update, but measured against the visual tick
     * estimate, so the pose can show before an attack cycle starts.
     */
    public boolean shouldKeepEngineerSpyglassRaised(Entity entity) {
        return entity instanceof BaseCombatEntity engineer
            && engineer == this.getEngineerOperator()
            && !this.isEngineerInMeleeMode()
            && this.shouldEngineerKeepSpyglassRaised(this.getEngineerVisualTicksUntilFire());
    }

    /**
     * For the operator outside melee mode: a position target is turned into world coordinates
     * first; otherwise the live siege target's eye height is used. Any other case returns null.
     */
    public Vec3 getEngineerVisualAimPosition(Entity entity) {
        if (entity == this.getEngineerOperator() && !this.isEngineerInMeleeMode()) {
            if (this.hasPositionAttackTarget()) {
                return SableEntityRotationCompat.projectCommandPositionToWorld(
                    this.level(),
                    ((PositionAttackable) this).getPositionTarget()
                );
            }

            LivingEntity target = this.getCurrentSiegeEntityTarget();
            if (target == null) {
                return null;
            }

            return new Vec3(target.getX(), target.getEyeY(), target.getZ());
        }

        return null;
    }

    /**
     * A presence flag is always written; the coordinates only when a target exists.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("HasUnloadTarget", this.hasUnloadTarget());

        if (this.unloadTarget != null) {
            compound.putDouble("UnloadTargetX", this.unloadTarget.x);
            compound.putDouble("UnloadTargetY", this.unloadTarget.y);
            compound.putDouble("UnloadTargetZ", this.unloadTarget.z);
        }
    }

    /**
     * A missing flag reads as false, so saves without it load with no unload pending.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);

        if (compound.getBoolean("HasUnloadTarget")) {
            this.unloadTarget = new Vec3(
                compound.getDouble("UnloadTargetX"),
                compound.getDouble("UnloadTargetY"),
                compound.getDouble("UnloadTargetZ")
            );
        } else {
            this.unloadTarget = null;
        }
    }

    /**
     * The target is dropped if the engineer is gone. If the engine is still out of range, the
     * target is kept and checked again next tick. The target is cleared only after a successful
     * unload.
     */
    private void handleUnloadLogic() {
        if (!this.hasUnloadTarget()) {
            return;
        }

        BaseCombatEntity engineer = this.getEngineerOperator();
        if (engineer == null || !engineer.isAlive()) {
            this.setUnloadTarget(null);
            return;
        }

        Vec3 target = this.getUnloadTarget();
        if (!this.canUnloadAtPosition(target)) {
            return;
        }

        this.unloadPassengerToGround(engineer);
        this.setUnloadTarget(null);
    }

    /**
     * Horizontal distance must be at most getMaxUnloadDistance, and height difference must fall
     * between minus half and plus the full height range. With the defaults the engine is within 4
     * blocks and the point is from 3 below to 6 above; a point 3 away and 1.5 lower qualifies.
     */
    public boolean canUnloadAtPosition(Vec3 targetPosition) {
        if (targetPosition == null) {
            return false;
        }

        double horizontalDistance = Math.sqrt(
            Math.pow(targetPosition.x - this.getX(), 2.0D) + Math.pow(targetPosition.z - this.getZ(), 2.0D)
        );
        if (horizontalDistance > this.getMaxUnloadDistance()) {
            return false;
        }

        double heightDiff = targetPosition.y - this.getY();
        return heightDiff >= -0.5D * this.getUnloadHeightRange()
            && heightDiff <= this.getUnloadHeightRange();
    }

    public boolean hasUnloadTarget() {
        return this.unloadTarget != null;
    }

    public Vec3 getUnloadTarget() {
        return this.unloadTarget;
    }

    /**
     * Replaces the target without the clearing that setUnloadTarget does for a non-null target.
     */
    public void updateUnloadTarget(Vec3 targetPosition) {
        this.unloadTarget = targetPosition;
    }

    /**
     * A non-null target cancels all combat and movement, so the engine neither fires nor walks off
     * while waiting to unload. Passing null only clears the target.
     */
    public void setUnloadTarget(Vec3 targetPosition) {
        this.unloadTarget = targetPosition;
        if (targetPosition != null) {
            if (this instanceof PositionAttackable positionAttackable
                && positionAttackable.hasPositionTarget()) {
                positionAttackable.setPositionTarget(null);
            }
            this.setTarget(null);
            this.setHywTarget(null);
            this.cancelAttackCycle();
            this.getNavigation().stop();
        }
    }

    public double getMaxUnloadDistance() {
        return DEFAULT_MAX_UNLOAD_DISTANCE;
    }

    public double getUnloadHeightRange() {
        return DEFAULT_UNLOAD_HEIGHT_RANGE;
    }

    /**
     * Server-only. Lands the passenger at the unload target, or at the engine when none is set,
     * moved randomly by up to ±0.3 blocks in X and Z, at a ground height found below that spot.
     * The dismount cooldown is started only while the passenger still rides this engine, because
     * stopRiding ends that. Its home becomes the landing block with arrival distance 999.
     */
    public void unloadPassengerToGround(Entity passenger) {
        if (this.level().isClientSide || passenger == null) {
            return;
        }

        Vec3 target = this.unloadTarget != null ? this.unloadTarget : new Vec3(this.getX(), this.getY(), this.getZ());
        double targetX = target.x + (this.getRandom().nextDouble() - 0.5D) * 0.6D;
        double targetZ = target.z + (this.getRandom().nextDouble() - 0.5D) * 0.6D;
        BlockPos groundPos = BlockPos.containing(targetX, target.y, targetZ);
        double groundY = this.findGroundLevel(groundPos);

        if (passenger.getVehicle() == this && passenger instanceof BaseCombatEntity combatEntity) {
            combatEntity.beginManualSiegeDismountCooldown();
        }

        passenger.stopRiding();
        passenger.teleportTo(targetX, groundY, targetZ);

        if (passenger instanceof BaseCombatEntity combatEntity) {
            combatEntity.setHomePosition(BlockPos.containing(targetX, groundY, targetZ));
            combatEntity.setArrivalDistance(999.0D);
            if (this.shouldBrieflyHidePassengerOnUnload()) {
                combatEntity.setShouldRender(false);
            }
        }
    }

    /**
     * Scans 11 blocks down from the start, inclusive, for a solid block with two empty blocks
     * above it, and returns the Y of the first empty one. If nothing fits, the start Y is
     * returned.
     */
    private double findGroundLevel(BlockPos startPos) {
        for (int y = startPos.getY(); y >= startPos.getY() - 10; y--) {
            BlockPos checkPos = new BlockPos(startPos.getX(), y, startPos.getZ());
            if (!this.level().isEmptyBlock(checkPos)) {
                BlockPos abovePos = checkPos.above();
                if (this.level().isEmptyBlock(abovePos) && this.level().isEmptyBlock(abovePos.above())) {
                    return abovePos.getY();
                }
            }
        }

        return startPos.getY();
    }

    /**
     * A riding live player in the seat takes ownership. Otherwise, with no live engineer,
     * ownership is cleared and onCrewLost runs when the engine was crewed before or still has an
     * operation going, which also covers leftover state such as after loading. With a live
     * engineer, the engine takes the engineer's owner and clears the engineer's own targets every
     * tick, so it does not fight on its own.
     */
    private void syncOperationalState() {
        Entity occupant = this.operatorSeat.getOccupant();
        if (occupant instanceof Player player && player.getVehicle() == this && player.isAlive()) {
            this.entityData.set(ENGINEER_IN_MELEE_MODE, false);
            if (!Objects.equals(this.getOwnerUUID(), player.getUUID())) {
                this.setOwnerUUID(player.getUUID());
            }
            if (!this.isPlayerOperating() && this.lastOperationalState) {
                this.onCrewLost();
            }
            this.lastOperationalState = this.isPlayerOperating();
            return;
        }

        BaseCombatEntity engineer = this.getEngineerOperator();
        boolean crewPresent = engineer != null && engineer.isAlive();
        if (!crewPresent) {
            this.entityData.set(ENGINEER_IN_MELEE_MODE, false);
            if (this.getOwnerUUID() != null) {
                this.setOwnerUUID(null);
            }

            if (this.lastOperationalState || this.hasActiveSiegeOperation()) {
                this.onCrewLost();
            }
            this.lastOperationalState = false;
            return;
        }

        UUID engineerOwner = engineer.getOwnerUUID();
        if (!Objects.equals(this.getOwnerUUID(), engineerOwner)) {
            this.setOwnerUUID(engineerOwner);
        }
        this.entityData.set(ENGINEER_IN_MELEE_MODE, false);
        this.clearEngineerCombatState(engineer);
        this.lastOperationalState = true;
    }

    /**
     * With the defaults, 3 to 60 ticks before firing the engineer sneaks and holds a spyglass in
     * the off hand, if one is there. At 1 to 2 ticks it keeps sneaking, lowers the spyglass and
     * swings the main hand once per cycle. At 0 or less, or above 60, the pose is reset.
     */
    private void updateEngineerActionState(int ticksUntilFire) {
        BaseCombatEntity engineer = this.getEngineerOperator();
        if (engineer == null) {
            return;
        }

        if (this.isEngineerInMeleeMode()) {
            this.resetEngineerActionState(engineer);
            return;
        }

        int aimDuration = Math.max(0, this.getEngineerAimDuration());
        int igniteDuration = Math.max(0, this.getEngineerIgniteDuration());
        int totalLeadTime = aimDuration + igniteDuration;
        if (ticksUntilFire <= 0 || ticksUntilFire > totalLeadTime) {
            this.resetEngineerActionState(engineer);
            return;
        }

        if (this.shouldEngineerKeepSpyglassRaised(ticksUntilFire)) {
            engineer.setShiftKeyDown(true);
            if (engineer.getOffhandItem().is(Items.SPYGLASS)
                && (!engineer.isUsingItem() || engineer.getUsedItemHand() != InteractionHand.OFF_HAND)) {
                engineer.startUsingItem(InteractionHand.OFF_HAND);
            }
            return;
        }

        engineer.setShiftKeyDown(true);
        if (engineer.isUsingItem() && engineer.getUsedItemHand() == InteractionHand.OFF_HAND) {
            engineer.stopUsingItem();
        }

        if (ticksUntilFire > Math.max(0, this.getEngineerIgniteSwingLeadTime())) {
            return;
        }

        if (!this.igniteSwingTriggered) {
            engineer.swing(InteractionHand.MAIN_HAND, true);
            this.igniteSwingTriggered = true;
        }
    }

    /**
     * While an attack cycle is counting down, the cycle callbacks already set the pose, so this
     * tick-driven update skips it and does not overwrite them.
     */
    private void updateEngineerVisualActionState() {
        BaseCombatEntity engineer = this.getEngineerOperator();
        if (engineer == null) {
            return;
        }

        if (this.isEngineerInMeleeMode()) {
            this.resetEngineerActionState(engineer);
            return;
        }

        if (this.isAttacking() && this.getAttackDamageTick() > 0) {
            return;
        }

        this.updateEngineerActionState(this.getEngineerVisualTicksUntilFire());
    }

    /**
     * Returns -1 when there is nothing to pose for. Before an attack, the estimate is half the
     * cooldown rounded up plus the damage-tick delay: a cooldown of 60 and a delay of 10 give 61 /
     * 2 + 10 = 40.
     */
    private int getEngineerVisualTicksUntilFire() {
        if (!this.canExecuteCombatLogic()) {
            return -1;
        }

        if (this.isAttacking()) {
            return this.getAttackDamageTick() > 0 ? this.getAttackDamageTick() : -1;
        }

        if (!this.hasEngineerVisualAttackIntent()) {
            return -1;
        }

        return (Math.max(0, this.getAttackCoolDown()) + 1) / 2 + this.resolveAttackDamageTickDelay();
    }

    /**
     * Compares squared horizontal distance to the squared reach to avoid a square root; a reach of
     * 20 accepts any dx² + dz² up to 400.
     */
    private boolean hasEngineerVisualAttackIntent() {
        if (this.hasPositionAttackTarget()) {
            Vec3 targetPosition = ((PositionAttackable) this).getPositionTarget();
            Vec3 worldTargetPosition = SableEntityRotationCompat
                .projectCommandPositionToWorld(this.level(), targetPosition);
            double attackReach = this.getAttackReach();
            double dx = worldTargetPosition.x - this.getX();
            double dz = worldTargetPosition.z - this.getZ();
            return dx * dx + dz * dz <= attackReach * attackReach
                && ((PositionAttackable) this)
                    .canFireAtPosition(worldTargetPosition);
        }

        LivingEntity target = this.getCurrentSiegeEntityTarget();
        return target != null
            && this.isTargetWithinAttackRange(target)
            && this.canFireAtTarget(target);
    }

    /**
     * Counts as moving when horizontal velocity or the change in position since the last tick has
     * a square above 1e-5, about 0.003 blocks, or when navigation is still running.
     */
    private boolean isMovingForEngineerVisualFacing() {
        if (this.getDeltaMovement().horizontalDistanceSqr() > 1.0E-5D) {
            return true;
        }

        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        if (dx * dx + dz * dz > 1.0E-5D) {
            return true;
        }

        return this.getNavigation().isInProgress();
    }

    /**
     * Debug logging only when enabled, for combat passengers. Adding the passenger id to the game
     * time spreads output across ticks, so each passenger logs every fifth tick.
     */
    private void logEngineerRiderRotationDebug(
        Entity passenger,
        boolean alignBodyToVehicle,
        boolean lockHeadToVehicle,
        float vehicleYaw
    ) {
        if (!HywLogger.ENABLE_SIEGE_ENGINEER_ROTATION_DEBUG
            || this.level() == null
            || !(passenger instanceof BaseCombatEntity combatPassenger)) {
            return;
        }

        long gameTime = this.level().getGameTime();
        if ((gameTime + passenger.getId()) % 5L != 0L) {
            return;
        }

        HywLogger.siegeEngineerRotationInfo(
            HywLogger.LOGGER,
            "SiegeEngineerRotDebug | side={} | phase=position_rider | siege={}#{} | engineer={}#{} | alignBody={} | lockHead={} | movingForEngineer={} | meleeMode={} | vehicleYaw={} | siegeTrue={} | siegeVanillaY={} | siegeVanillaBody={} | siegeVanillaHead={} | engineerY={} | engineerBody={} | engineerHead={} | engineerSyncedBody={} | engineerSyncedHead={} | engineerSyncedPitch={}",
            this.level().isClientSide ? "client" : "server",
            BuiltInRegistries.ENTITY_TYPE.getKey(this.getType()),
            this.getId(),
            BuiltInRegistries.ENTITY_TYPE.getKey(passenger.getType()),
            passenger.getId(),
            alignBodyToVehicle,
            lockHeadToVehicle,
            this.isMovingForEngineerVisualFacing(),
            this.isEngineerInMeleeMode(),
            this.formatEngineerRotationDebugValue(vehicleYaw),
            this.formatEngineerRotationDebugValue(this.getTrueYBodyRot()),
            this.formatEngineerRotationDebugValue(this.getYRot()),
            this.formatEngineerRotationDebugValue(this.yBodyRot),
            this.formatEngineerRotationDebugValue(this.yHeadRot),
            this.formatEngineerRotationDebugValue(passenger.getYRot()),
            this.formatEngineerRotationDebugValue(combatPassenger.yBodyRot),
            this.formatEngineerRotationDebugValue(combatPassenger.yHeadRot),
            this.formatEngineerRotationDebugValue(combatPassenger.getTrueYBodyRot()),
            this.formatEngineerRotationDebugValue(combatPassenger.getTrueVisualHeadRot()),
            this.formatEngineerRotationDebugValue(combatPassenger.getTrueVisualPitch())
        );
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
     */
    private String formatEngineerRotationDebugValue(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Ends sneaking and stops off-hand item use only; main-hand use is left alone.
     */
    private void resetEngineerActionState(BaseCombatEntity engineer) {
        engineer.setShiftKeyDown(false);
        if (engineer.isUsingItem() && engineer.getUsedItemHand() == InteractionHand.OFF_HAND) {
            engineer.stopUsingItem();
        }
    }

    /**
     * True if anything about targeting, attacking, animation or navigation is still active.
     */
    private boolean hasActiveSiegeOperation() {
        return this.getTarget() != null
            || this.getHywTarget() != null
            || this.isAttacking()
            || this.getAttackAnimationTime() > 0
            || this.getAttackDamageTick() > 0
            || this.getNavigation().isInProgress();
    }

    /**
     * The live HYW target is preferred over the vanilla target; dead targets count as none.
     */
    private LivingEntity getCurrentSiegeEntityTarget() {
        LivingEntity hywTarget = this.getHywTarget();
        if (hywTarget != null && hywTarget.isAlive()) {
            return hywTarget;
        }

        LivingEntity target = this.getTarget();
        return target != null && target.isAlive() ? target : null;
    }

    private boolean hasPositionAttackTarget() {
        return this instanceof PositionAttackable positionAttackable
            && positionAttackable.hasPositionTarget()
            && positionAttackable.getPositionTarget() != null;
    }

    /**
     * Setters run only when a target is present, so already-cleared state is not written again.
     */
    private void clearEngineerCombatState(BaseCombatEntity engineer) {
        engineer.setForceAttackTarget(false);
        if (engineer.getHywTarget() != null) {
            engineer.setHywTarget(null);
        }
        if (engineer.getTarget() != null) {
            engineer.setTarget(null);
        }
    }

    /**
     * Example with the defaults: (-0.95, 0.15, -0.65) plus the -0.15 Y offset gives (-0.95, 0.0,
     * -0.65); packed gives (-1.25, 0.0, -0.45). A zero offset returns the base vector unchanged.
     */
    private Vec3 getCurrentOperatorSeatPosition() {
        Vec3 seatPosition = this.usePackedOperatorSeatPosition()
            ? this.getPackedOperatorSeatPosition()
            : this.getOperatorSeatPosition();
        double seatYOffset = this.getEngineerSeatYOffset();
        return seatYOffset == 0.0D ? seatPosition : seatPosition.add(0.0D, seatYOffset, 0.0D);
    }

    /**
     * True when the ticks left are above the swing lead time and no more than aim plus ignite
     * time: 3 to 60 with the defaults.
     */
    private boolean shouldEngineerKeepSpyglassRaised(int ticksUntilFire) {
        int aimDuration = Math.max(0, this.getEngineerAimDuration());
        int igniteDuration = Math.max(0, this.getEngineerIgniteDuration());
        int totalLeadTime = aimDuration + igniteDuration;
        int igniteSwingLeadTime = Math.max(0, this.getEngineerIgniteSwingLeadTime());
        return ticksUntilFire > igniteSwingLeadTime
            && ticksUntilFire <= totalLeadTime;
    }

    /**
     * Seat built with a zero position, but getPosition asks the outer entity each time, so packed
     * state and subclass offsets apply without rebuilding the seat.
     */
    private class OperatorSeat extends MultiSeatVehicle.Seat {

        private OperatorSeat() {
            super(MultiSeatVehicle.SeatType.ENGINEER, Vec3.ZERO, false, MultiSeatVehicle.SeatPose.STANDING);
        }

        @Override
        public Vec3 getPosition() {
            return EngineerOperatedSiegeEntity.this.getCurrentOperatorSeatPosition();
        }
    }
}
