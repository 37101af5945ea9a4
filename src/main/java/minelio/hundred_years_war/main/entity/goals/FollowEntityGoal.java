/*
 * Keeps a combat mob near the entity it has been ordered to follow, choosing each tick among
 * several ways of getting there. The tick re-reads the follow target and first tries to mount it
 * when it is a horse, a multi-seat vehicle or a non-living seat vehicle. Otherwise it moves by
 * deck navigation, by a formation slot held at a fixed horizontal offset from the target, by a
 * shared group path, or by plain navigation; mobs with ship navigation take a separate water
 * branch. The shouldRemove flag records arrival and decides whether canUse and canContinueToUse
 * restart the goal. Units a player controls may also teleport near that player, using a spiral
 * search whose spots are checked for the whole rider stack.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Donkey;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Mule;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.animal.horse.ZombieHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConvoy;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.pathing.FormationSlotPath;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.entity.utils.ManualOrderAdmission;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PathingTask;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class FollowEntityGoal extends Goal implements MoveGoal {
    /**
     * Compared against the squared block distance, so the group registration is renewed once the
     * target's block moves 6 or more blocks: (0,64,0) to (6,64,0) gives 36, which is at least 6*6.
     */
    private static final int GROUP_PATH_TARGET_REFRESH_DISTANCE = 6;
    /**
     * Arrival is at 1.5 blocks but a restart needs more than 2.0. A mob that stopped 1.4 blocks
     * from its slot stays idle until the slot drifts over 2 blocks away, so it does not flicker
     * between moving and stopping.
     */
    private static final double FORMATION_ARRIVAL_DISTANCE_SQR = 1.5 * 1.5;
    private static final double FORMATION_RESTART_DISTANCE_SQR = 2.0 * 2.0;
    private final BaseCombatEntity mob;
    private final FormationSlotPath formationPath;
    /**
     * Cache keys for followSlotOffset. The offset is recomputed whenever the formation group, the
     * followed entity or the layout id changes.
     */
    private UUID followFormationId;
    private UUID followEntityId;
    private UUID followLayoutId;
    private Vec3 followSlotOffset;
    /**
     * Block the mob walks to in formation mode. It is refreshed at most once per 20 ticks, as set
     * by nextSlotRefresh.
     */
    private BlockPos followSlotTarget;
    private long nextSlotRefresh;
    private final double speed;
    private Entity targetEntity;
    private final double followRange;
    private final double triggerRange;
    private final double teleportRange;
    private final double maxTeleportRange;
    /**
     * True once the mob has arrived. While false, canUse and canContinueToUse keep the goal
     * running whatever the distance.
     */
    private boolean shouldRemove;
    /**
     * Recomputed in canUse and canContinueToUse and read in tick to decide whether to try mounting
     * the target.
     */
    private boolean tryRiding;
    private Path currentPath;

    public Entity getCommandMarkerEntity() {
        return this.targetEntity;
    }
    /**
     * False until the first asynchronous pathing task has answered. After that, updatePath builds
     * paths directly through the navigation.
     */
    private boolean pathGenerated = false;
    /**
     * Group id and target block of the current GroupPathingManager registration. Both are null
     * when the mob is not registered.
     */
    private UUID groupPathGroupId;
    private BlockPos groupPathTargetPos;
    /**
     * Water-follow cache: the followed entity, the block steered to, and the game tick after which
     * the block may be chosen again.
     */
    private UUID shipFollowEntityId;
    private BlockPos shipFollowTarget;
    private long nextShipFollowRefresh;

    /**
     * Claims only the MOVE flag, so goals that use other flags are not blocked by this one.
     * shouldRemove starts true, so the first activation needs the target past triggerRange or a
     * riding attempt.
     */
    public FollowEntityGoal(BaseCombatEntity mob, double speed, double followRange, double triggerRange,
            double teleportRange, double maxTeleportRange) {
            this.mob = mob;
            this.formationPath = new FormationSlotPath(mob);
        this.speed = speed;
        this.followRange = followRange;
        this.triggerRange = triggerRange;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        this.shouldRemove = true;
        this.teleportRange = teleportRange;
        this.maxTeleportRange = maxTeleportRange;
    }

    /**
     * Returns false while the mob's goal queue holds entries, so queued orders run first.
     * Otherwise it starts when the target is beyond triggerRange (or the slot is past the
     * formation restart distance), when the mob has not yet arrived, or when it should mount. With
     * triggerRange 4 the limit is 16, so a target 5 blocks away (25) starts the goal.
     */
    @Override
    public boolean canUse() {
        if (!mob.canExecuteCrewDependentLogic())
            return false;
        // Stored in the field that tick and the helper methods read.
        this.targetEntity = mob.getActiveFollowTargetEntity();
        if (targetEntity == null || !targetEntity.isAlive()) {
            // Dropping the cached offset makes the next valid target recompute its slot from
            // scratch.
            this.followSlotOffset = null;
            return false;
        } else {
            if (!mob.getGoalQueue().isEmpty()) {
                return false;
            }
            if (mob.getNavigation() instanceof SurfaceShipNavigation) {
                return canFollowOnWater();
            }
            this.tryRiding = false;
            // Only a tamed, saddled horse counts as rideable here. canContinueToUse accepts any
            // AbstractHorse and also archers with a HywHorseEntity.
            if ((mob instanceof HorseRider && targetEntity instanceof AbstractHorse horse && horse.isTamed()
                    && horse.isSaddled())
                    || (mob instanceof Mountable && targetEntity instanceof MultiSeatVehicle)
                    || canTryVanillaSeatVehicle(targetEntity)) {
                this.tryRiding = true;
            }

            var slot = resolveFormationFollowSlot();
            // In formation mode the distance is taken from the mob's pathing position to its slot,
            // not to the followed entity.
            double distanceToTarget = slot == null ? mob.distanceToSqr(targetEntity)
                    : SableEntityRotationCompat.getEntityWorldPosition(mob.getPathingPositionTarget())
                            .distanceToSqr(slot);

            return (distanceToTarget > (slot == null ? triggerRange * triggerRange : FORMATION_RESTART_DISTANCE_SQR) // Check if entity
                                                                                           // is too far away
                    || !shouldRemove) || tryRiding;
        }
    }

    @Override
    public boolean canContinueToUse() {
        if (!mob.canExecuteCrewDependentLogic())
            return false;
        this.targetEntity = mob.getActiveFollowTargetEntity();
        if (targetEntity == null || !targetEntity.isAlive()) {
            this.followSlotOffset = null;
            return false;
        }
        if (mob.getNavigation() instanceof SurfaceShipNavigation) {
            return canFollowOnWater();
        }
        this.tryRiding = false;
        // Looser than the test in canUse, so a riding attempt already under way is not dropped
        // because the horse is untamed or unsaddled.
        if ((mob instanceof ArcherEntity && targetEntity instanceof HywHorseEntity) ||
                (mob instanceof HorseRider && targetEntity instanceof AbstractHorse) ||
                (mob instanceof Mountable && targetEntity instanceof MultiSeatVehicle) ||
                canTryVanillaSeatVehicle(targetEntity)) {
            tryRiding = true;
        }
        var slot = resolveFormationFollowSlot();
        double distanceToTarget = slot == null ? mob.distanceToSqr(targetEntity)
                : SableEntityRotationCompat.getEntityWorldPosition(mob.getPathingPositionTarget())
                        .distanceToSqr(slot);
        return (distanceToTarget > (slot == null ? triggerRange * triggerRange : FORMATION_RESTART_DISTANCE_SQR)
                || !shouldRemove) || tryRiding;
    }

    /**
     * Clearing shouldRemove keeps the goal running until tick sees arrival. Ships reset their
     * follow cache so the first tick picks a fresh target. Ground mobs outside formation mode get
     * an initial path through updatePath.
     */
    @Override
    public void start() {
        mob.clearIdleFacingDirection();
        mob.setHomePosition(null);
        targetEntity = mob.getActiveFollowTargetEntity();
        if (mob.commandHold()) {
            mob.setCommandHold(false);
        }
        shouldRemove = false;
        if (mob.getNavigation() instanceof SurfaceShipNavigation) {
            shipFollowEntityId = null;
            shipFollowTarget = null;
            nextShipFollowRefresh = 0L;
        } else if (resolveFormationFollowSlot() == null) {
            updatePath();
        }
    }

    /**
     * Undoes every kind of movement the goal may have started: formation path, direct movement,
     * queued pathing tasks, navigation, cross-domain movement and the group path registration.
     */
    @Override
    public void stop() {
        shipFollowEntityId = null;
        shipFollowTarget = null;
        formationPath.clear();
        PathfindingUtil.clearMovement(mob);
        clearOwnedPathingTasks();
        mob.getNavigation().stop();
        mob.stopCrossDomainMovement();
        unregisterGroupPath();
    }

    /**
     * A rider is in range when it is within max(3 × vehicle width, 2) blocks horizontally and
     * between -0.5 and +1.0 vehicle heights vertically. For a vehicle 1.4 wide and 1.6 tall that
     * is within 4.2 blocks, from 0.8 below to 1.6 above its feet.
     */
    private boolean isInRidingRange(LivingEntity rider, Entity vehicle) {
        // Check horizontal distance (at most 3 times the vehicle width, but never less than 2 blocks)
        double deltaX = rider.getX() - vehicle.getX();
        double deltaZ = rider.getZ() - vehicle.getZ();
        double horizontalDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);

        // Check vertical distance (-0.5H to 1.0H where H is vehicle height)
        double heightDiff = rider.getY() - vehicle.getY();
        double vehicleHeight = vehicle.getBbHeight();
        double minHeightDiff = -0.5 * vehicleHeight;
        double maxHeightDiff = 1.0 * vehicleHeight;

        double maxHorizontalDistance = Math.max(vehicle.getBbWidth() * 3.0, 2.0);

        return horizontalDistance <= maxHorizontalDistance &&
                heightDiff >= minHeightDiff &&
                heightDiff <= maxHeightDiff;
    }

    /**
     * Only non-living entities that are not multi-seat vehicles or projectiles qualify, and only
     * for a mob that is not already riding, is not a siege unit, and does not have cavalry mode
     * switched on. The final decision uses the target's own passenger checks through the
     * EntityAccessor mixin.
     */
    private boolean canTryVanillaSeatVehicle(Entity target) {
        if (target == null || target == mob || mob.isPassenger() || mob instanceof SiegeUnit)
            return false;
        if (target instanceof LivingEntity || target instanceof MultiSeatVehicle || target instanceof Projectile)
            return false;
        if (mob instanceof CavalryMountToggleable toggleable
                && toggleable.isHorseEnabled()) {
            return false;
        }
        return ((EntityAccessor) target).invokeCouldAcceptPassenger()
                && ((EntityAccessor) target).invokeCanAddPassenger(mob);
    }

    /**
     * Order per tick: water branch, riding attempts, deck navigation, formation slot, then group
     * or direct navigation, and last the teleport check. Each earlier branch that handles the tick
     * returns before the later ones run.
     */
    @Override
    public void tick() {
        targetEntity = mob.getActiveFollowTargetEntity();
        if (targetEntity != null && targetEntity.isAlive()) {
            if (mob.getNavigation() instanceof SurfaceShipNavigation water) {
                tickWaterFollow(water);
                return;
            }
            Vec3 slot = resolveFormationFollowSlot();
            double distanceToTarget = slot == null ? mob.distanceToSqr(targetEntity)
                    : SableEntityRotationCompat.getEntityWorldPosition(mob.getPathingPositionTarget())
                            .distanceToSqr(slot);

            if (tryRiding) {
                if (mob instanceof HorseRider && targetEntity instanceof AbstractHorse horse) {
                    // A camel can carry two riders, so its own passenger check decides. Any other
                    // horse is mounted only when it has no passengers.
                    boolean canMount = horse instanceof Camel
                            ? ((EntityAccessor) targetEntity).invokeCanAddPassenger(mob)
                            : horse.getPassengers().isEmpty();
                    if (!mob.isPassenger() && canMount && isInRidingRange(mob, targetEntity)) {
                        // Horses and multi-seat vehicles are mounted with force set to true. The
                        // vanilla-seat case below uses the unforced call.
                        if (mob.startRiding(targetEntity, true)) {
                            // After a mount the follow targets are cleared, so the next
                            // canContinueToUse finds no target and the goal ends.
                            completeCommandedMount();
                            return;
                        }
                    }
                }
                if (mob instanceof Mountable
                        && targetEntity instanceof MultiSeatVehicle multiSeatVehicle) {
                    if (!mob.isPassenger() && multiSeatVehicle.canEntityMount(mob)
                            && isInRidingRange(mob, targetEntity)) {
                        if (mob.startRiding(targetEntity, true)) {
                            completeCommandedMount();
                            return;
                        }
                    }
                }
                if (canTryVanillaSeatVehicle(targetEntity) && isInRidingRange(mob, targetEntity)
                        && mob.startRiding(targetEntity)) {
                    completeCommandedMount();
                    return;
                }
            }

            // A non-null navigator means the mob moves on a ship deck. Distance is then measured
            // from DeckTraversal's body entity, and the target's raw position is requested.
            var deck = NavyDeckNavigator.of(mob);
            if (deck != null) {
                unregisterGroupPath();
                formationPath.clear();
                Vec3 destination = targetEntity.position();
                Entity body = DeckTraversal.body(mob);
                // Within followRange of the body counts as arrival unless the mob is trying to
                // ride.
                if (!(body.position().distanceToSqr(destination) > followRange * followRange) && !tryRiding) {
                    shouldRemove = true;
                    mob.getNavigation().stop();
                } else {
                    deck.request(destination, speed, null);
                }
                return;
            }

            if (slot != null) {
                unregisterGroupPath();
                tickFormationFollow(distanceToTarget);
                return;
            }
            // Clears a formation path left over from an earlier tick when formation mode no longer
            // applies.
            formationPath.clear();

            // Move when beyond followRange, or when the mob means to ride but is not yet within
            // riding range.
            boolean shouldMoveToTarget = distanceToTarget > followRange * followRange
                    || tryRiding && !isInRidingRange(mob, targetEntity);
            // Must run before updateGroupPath, which reads the registration made here.
            refreshGroupPathRegistration(shouldMoveToTarget);

            if (shouldMoveToTarget) {
                // A group path assignment takes priority. Plain navigation toward the resolved
                // target is the fallback.
                boolean groupPathActive = updateGroupPath();
                if (!groupPathActive) {
                    Vec3 logicalTarget = SableEntityRotationCompat.getEntityLogicalPosition(targetEntity);
                    Vec3 navigationTarget = mob.resolveNavigationTarget(logicalTarget);
                    // Read before moveTo, because moveTo replaces the path and the later checks
                    // then describe the new one.
                    boolean shouldEnterDirect = mob.getNavigation().isDone() || mob.getNavigation().isStuck();
                    boolean started = mob.getNavigation().moveTo(
                            navigationTarget.x, navigationTarget.y, navigationTarget.z, speed);
                    // Direct movement is added when navigation was idle or stuck beforehand, or
                    // when the new request did not start or is already finished or stuck.
                    if (shouldEnterDirect || !started
                            || mob.getNavigation().isDone() || mob.getNavigation().isStuck()) {
                        startDirectMovementIfUseful(logicalTarget);
                    }
                }
            } else {
                shouldRemove = true;
                mob.stopCrossDomainMovement();
                unregisterGroupPath();
            }

            // Teleport needs all of these: no ship navigation, a stack that can be moved,
            // ArmyManager's consent, a distance strictly between teleportRange and
            // maxTeleportRange (for 12 and 48, between 12 and 48 blocks), a player target with
            // control over the mob, and a mob that is not a siege unit.
            if (!(mob.getNavigation() instanceof SurfaceShipNavigation) && canTeleportWithVehicle() && ArmyManager.canUseLegacyFollowTeleport(mob)
                    && distanceToTarget > teleportRange * teleportRange
                    && distanceToTarget < maxTeleportRange * maxTeleportRange &&
                    targetEntity instanceof Player && !(mob instanceof SiegeUnit) && ServerRelationHelper.hasControlOver((Player) targetEntity, mob)) {

                Vec3 teleportPos = findSafeTeleportPosition();
                if (teleportPos != null) {
                    LivingEntity actualEntity = getActualEntity();
                    // Moves the horse, not the rider, when the mob is steering one.
                    actualEntity.teleportTo(teleportPos.x, teleportPos.y, teleportPos.z);
                    currentPath = null;
                }
                // Set whether or not a spot was found, so the mob counts as arrived and leaves the
                // group path either way.
                shouldRemove = true;
                unregisterGroupPath();
            }
        } else {
            unregisterGroupPath();
        }
    }

    /**
     * Largest of followRange, the mob's desired distance and, for a combat target, the target's
     * desired distance. For 3, 10 and 6 the range is 10.
     */
    private double waterFollowRange() {
        double range = Math.max(followRange, mob.getDesiredDistance());
        if (targetEntity instanceof BaseCombatEntity target) {
            range = Math.max(range, target.getDesiredDistance());
        }
        return range;
    }

    /**
     * Only X and Z count, so a height difference between ship and target never delays arrival.
     */
    private double waterFollowDistanceSquared() {
        Vec3 target = mob.resolveNavigationTarget(SableEntityRotationCompat.getEntityLogicalPosition(targetEntity));
        double dx = target.x - mob.getX();
        double dz = target.z - mob.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * A stopped ship restarts only past max(triggerRange, range + 2). With range 10 and
     * triggerRange 4 it stays put until the target is more than 12 blocks away, which leaves a
     * 2-block margin beyond the stopping distance.
     */
    private boolean canFollowOnWater() {
        tryRiding = false;
        if (!ManualOrderAdmission.canExecuteQueuedFollow(mob, targetEntity))
            return false;
        double restart = Math.max(triggerRange, waterFollowRange() + 2.0);
        return !shouldRemove || waterFollowDistanceSquared() > restart * restart;
    }

    /**
     * Galleys locked by their convoy do not steer on their own.
     */
    private void tickWaterFollow(SurfaceShipNavigation water) {
        if (mob instanceof AbstractGalleyEntity ship && NavyConvoy.movementLocked(ship)) {
            return;
        }
        double range = waterFollowRange();
        double distanceSquared = waterFollowDistanceSquared();
        if (distanceSquared <= range * range) {
            shouldRemove = true;
            mob.stopCrossDomainMovement();
            water.stop();
            unregisterGroupPath();
            shipFollowTarget = null;
            return;
        }
        shouldRemove = false;
        refreshGroupPathRegistration(true);
        // The steering block is reconsidered at most every 20 ticks. It is replaced when the
        // target entity changed, when the new block is at least 4 blocks (16 squared) from the old
        // one, when the ship is within range + 8 of the old block, or when navigation is done.
        long now = mob.level().getGameTime();
        if (!targetEntity.getUUID().equals(shipFollowEntityId) || shipFollowTarget == null || now >= nextShipFollowRefresh) {
            BlockPos requested = mob.resolveNavigationTarget(BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(targetEntity)));
            boolean nearPrevious = shipFollowTarget != null && mob.position()
                    .distanceToSqr(Vec3.atBottomCenterOf(shipFollowTarget)) <= (range + 8.0) * (range + 8.0);
            if (!targetEntity.getUUID().equals(shipFollowEntityId) || shipFollowTarget == null
                    || shipFollowTarget.distSqr(requested) >= 16.0 || nearPrevious || water.isDone()) {
                shipFollowTarget = requested;
                shipFollowEntityId = targetEntity.getUUID();
            }
            nextShipFollowRefresh = now + 20L;
        }
        // Slows down near the target: for range 10 and distance 14 the factor is (14 - 10) / 8 =
        // 0.5. From 18 blocks up it is full speed, and below 11.6 blocks it stays at the 0.2
        // floor.
        double approachSpeed = speed * Mth.clamp((Math.sqrt(distanceSquared) - range) / 8.0, 0.2, 1.0);
        water.requestFollowTarget(shipFollowTarget, approachSpeed);
    }

    /**
     * Returns the world point of the mob's slot around the target, or null to turn formation mode
     * off. Formation mode is off for ships, deck movement, riding, a missing group or target, and
     * the "march" formation type. A combined formation id is preferred over the plain group id.
     */
    private Vec3 resolveFormationFollowSlot() {
        if (mob.getNavigation() instanceof SurfaceShipNavigation) {
            return null;
        }
        if (NavyDeckNavigator.of(mob) != null) return null;
        UUID group = mob.getCombinedFormationId() != null ? mob.getCombinedFormationId()
                : mob.getFormationGroupId();
        if (tryRiding || group == null || targetEntity == null || "march".equals(mob.getFormationType())) {
            followFormationId = null;
            followSlotOffset = null;
            return null;
        }
        if (!group.equals(followFormationId) || !targetEntity.getUUID().equals(followEntityId)
                || !Objects.equals(followLayoutId, mob.getFormationUUID()) || followSlotOffset == null) {
            // Uses the combined formation's logical center and slot first. Otherwise it projects
            // the formation center to world space and adds the status offset; with no center or
            // status it falls back to the mob's own position, giving a zero offset.
            Vec3 centerWorld = mob.getCombinedFormationLogicalWorldCenter();
            Vec3 ownSlotWorld = mob.getCombinedFormationLogicalWorldPosition();
            if (centerWorld == null || ownSlotWorld == null) {
                Vec3 center = mob.getFormationCenter();
                centerWorld = center == null
                        ? SableEntityRotationCompat.getEntityWorldPosition(mob)
                        : SableEntityRotationCompat.projectCommandPositionToWorld(
                                mob.level(), center);
                FormationManager.FormationStatus status =
                        FormationManager.getFormationStatus(mob.getFormationUUID());
                ownSlotWorld = status == null
                        ? SableEntityRotationCompat.getEntityWorldPosition(mob)
                        : centerWorld.add(status.getFollowSlotOffset(mob));
            }
            Vec3 relative = ownSlotWorld.subtract(centerWorld);
            // Only the horizontal part is kept: a center (100,64,100) and slot (103,64,98) give
            // the offset (3,0,-2). With the target at (50,70,50) the slot becomes (53,70,48).
            followSlotOffset = new Vec3(relative.x, 0.0, relative.z);
            followFormationId = group;
            followEntityId = targetEntity.getUUID();
            followLayoutId = mob.getFormationUUID();
            followSlotTarget = null;
            nextSlotRefresh = 0L;
        }
        // Keep the original horizontal slot on the target's current deck/body surface.
        Vec3 slot = SableEntityRotationCompat.getEntityWorldPosition(targetEntity).add(followSlotOffset);
        long now = mob.level().getGameTime();
        if (followSlotTarget == null || now >= nextSlotRefresh) {
            // The raw slot is turned into a block and passed through
            // FormationManager.adjustYCoordinate before it can become the walk target.
            BlockPos desired = FormationManager.adjustYCoordinate(BlockPos.containing(slot), mob.level(), 24);
            double distanceSquared = SableEntityRotationCompat.getEntityWorldPosition(mob.getPathingPositionTarget())
                    .distanceToSqr(Vec3.atBottomCenterOf(desired));
            // A new block is taken when there is none yet, when the mob is within 16 blocks of it,
            // when it moved at least 6 blocks (36 squared), or when navigation is idle. A distant
            // mob otherwise keeps its earlier block while the slot shifts slightly.
            if (followSlotTarget == null || distanceSquared <= 16.0 * 16.0
                    || followSlotTarget.distSqr(desired) >= 36.0 || mob.getNavigation().isDone()) {
                followSlotTarget = desired;
            }
            nextSlotRefresh = now + 20L;
        }
        return Vec3.atBottomCenterOf(followSlotTarget);
    }

    /**
     * Once arrived, every kind of movement is stopped and shouldRemove is set. Otherwise
     * FormationSlotPath moves the mob under the formation id, and PathfindingUtil is used when
     * that refuses.
     */
    private void tickFormationFollow(double distanceSquared) {
        if (distanceSquared <= FORMATION_ARRIVAL_DISTANCE_SQR) {
            mob.getNavigation().stop();
            mob.stopCrossDomainMovement();
            formationPath.clear();
            PathfindingUtil.clearMovement(mob);
            clearOwnedPathingTasks();
            shouldRemove = true;
            return;
        }
        shouldRemove = false;
        if (!formationPath.move(followFormationId, followSlotTarget, speed)) {
            PathfindingUtil.moveTo(mob, followSlotTarget, speed, null);
        }
    }

    /**
     * Clears the follow targets only while one is still set, and tells all clients through the
     * packet handler.
     */
    private void completeCommandedMount() {
        if (mob.getActiveFollowTargetEntity() != null) {
            mob.clearFollowTargets();
            ServerPacketHandler.sendClearFollowTargetToAll(mob.getUUID());
        }
        this.tryRiding = false;
        unregisterGroupPath();
    }

    /**
     * Registers the mob with the level's GroupPathingManager under its owner and target. It
     * registers again only when there is no registration yet, the group id changed, the target
     * block moved 6 or more blocks, or the mob is near the registered block while the target's
     * block differs. With an arrival distance of 2 that last radius is max(2, 2) + 1 = 3 blocks.
     */
    private void refreshGroupPathRegistration(boolean shouldMoveToTarget) {
        if (!shouldMoveToTarget) {
            unregisterGroupPath();
            return;
        }
        // Group paths exist only on a server level; anywhere else the registration is dropped.
        if (!(mob.level() instanceof ServerLevel serverLevel) || targetEntity == null) {
            unregisterGroupPath();
            return;
        }
        BlockPos nextTargetPos =
                BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(targetEntity));
        UUID nextGroupId = createFollowGroupId(targetEntity);
        boolean shouldRefresh = groupPathGroupId == null
                || groupPathTargetPos == null
                || !nextGroupId.equals(groupPathGroupId)
                || groupPathTargetPos.distSqr(nextTargetPos) >= GROUP_PATH_TARGET_REFRESH_DISTANCE * GROUP_PATH_TARGET_REFRESH_DISTANCE
                || isNearGroupPathTarget(Math.max(2.0, mob.getDefaultArrivalDistance()) + 1.0) && !groupPathTargetPos.equals(nextTargetPos);
        if (!shouldRefresh) {
            return;
        }
        unregisterGroupPath();
        groupPathGroupId = nextGroupId;
        groupPathTargetPos = nextTargetPos;
        GroupPathingManager.get(serverLevel).registerEntity(groupPathGroupId, groupPathTargetPos, mob);
    }

    /**
     * Name-based UUID built from the owner and target ids, so every mob of one owner following one
     * target lands in the same group. A missing owner or target uses "none" in its place.
     */
    private UUID createFollowGroupId(Entity target) {
        UUID ownerUUID = mob.getOwnerUUID();
        String ownerKey = ownerUUID == null ? "none" : ownerUUID.toString();
        String targetKey = target == null ? "none" : target.getUUID().toString();
        String groupKey = "follow:" + ownerKey + ":" + targetKey;
        return UUID.nameUUIDFromBytes(groupKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Distance to the center of the registered block, with the mob's pathing position converted
     * into that block's space first.
     */
    private boolean isNearGroupPathTarget(double distance) {
        if (groupPathTargetPos == null) {
            return false;
        }
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(
                mob.getPathingPositionTarget(), groupPathTargetPos);
        double dx = currentPos.x - (groupPathTargetPos.getX() + 0.5);
        double dy = currentPos.y - (groupPathTargetPos.getY() + 0.5);
        double dz = currentPos.z - (groupPathTargetPos.getZ() + 0.5);
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }

    /**
     * Also drops currentPath, since it may belong to the group path just left.
     */
    private void unregisterGroupPath() {
        if (groupPathGroupId != null && mob.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).unregisterEntity(groupPathGroupId, mob.getUUID());
        }
        groupPathGroupId = null;
        groupPathTargetPos = null;
        currentPath = null;
    }

    /**
     * Returns true while the group assignment controls movement. A connecting mob first walks to
     * the connect node and is switched to following once it is there or near it. A following mob
     * is given the shared path, which is issued again whenever navigation no longer holds it.
     */
    private boolean updateGroupPath() {
        if (groupPathGroupId == null || groupPathTargetPos == null) {
            return false;
        }
        if (!(mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        GroupPathingManager.PathAssignment assignment = GroupPathingManager.get(serverLevel)
                .getAssignment(groupPathGroupId, mob.getUUID());
        if (assignment == null) {
            return false;
        }

        if (assignment.isConnecting()) {
            BlockPos connectPos = assignment.getConnectNode();
            if (mob.blockPosition().equals(connectPos) || assignment.isNearConnectNode(mob)) {
                assignment.markFollowing();
                clearOwnedPathingTasks();
                return true;
            }

            // The connect move is issued again if it was never issued or if navigation now ends
            // somewhere other than the connect node.
            boolean shouldIssueConnect = !assignment.isConnectIssued();
            if (!shouldIssueConnect) {
                Path navigationPath = mob.getNavigation().getPath();
                BlockPos endPos = navigationPath != null && navigationPath.getEndNode() != null
                        ? navigationPath.getEndNode().asBlockPos()
                        : null;
                if (endPos == null || !connectPos.equals(endPos)) {
                    shouldIssueConnect = true;
                }
            }

            if (shouldIssueConnect) {
                mob.getNavigation().stop();
                clearOwnedPathingTasks();
                currentPath = null;
                PathfindingUtil.moveToWithRangeStrict(mob, connectPos, speed,
                        assignment.getConnectRange(), null);
                assignment.markConnectIssued(serverLevel.getGameTime());
            } else if (assignment.shouldRetryConnect(serverLevel.getGameTime()) && mob.getNavigation().isDone()) {
                assignment.resetConnectIssued();
            }
            return true;
        }
        if (!assignment.isFollowing()) {
            return false;
        }

        // Progress radius is the connect range clamped to 2..4: range 6 gives 4, range 1 gives 2.
        double progressRange = Math.max(2.0, Math.min(assignment.getConnectRange(), 4.0));
        assignment.updateProgress(mob, progressRange);

        if (assignment.isFollowIssued()) {
            Path navigationPath = mob.getNavigation().getPath();
            Path lastIssued = assignment.getLastIssuedPath();
            boolean nearTarget = isNearGroupPathTarget(Math.max(2.0, mob.getDefaultArrivalDistance()));
            // Compared by identity. If navigation holds a different path object than the one
            // issued, the issue is invalidated, except near the target where another path is
            // expected.
            if (!nearTarget && (lastIssued == null || navigationPath == null || navigationPath != lastIssued)) {
                assignment.invalidateFollowIssued();
            }
        }

        if (!assignment.isFollowIssued()) {
            mob.getNavigation().stop();
            clearOwnedPathingTasks();
            Path path = assignment.createPath(mob);
            // Abandoning the assignment and returning false lets tick fall back to plain
            // navigation.
            if (path == null) {
                assignment.abandon();
                return false;
            }
            mob.getNavigation().moveTo(path, speed);
            Path issuedPath = mob.getNavigation().getPath();
            // Records the path navigation actually holds, or the created one if navigation holds
            // none, so the identity check above compares against the right object.
            currentPath = issuedPath == null ? path : issuedPath;
            assignment.markFollowIssued(serverLevel.getGameTime(), currentPath);
        } else if (assignment.shouldRetryFollow(serverLevel.getGameTime()) && mob.getNavigation().isDone()) {
            assignment.resetFollowIssued();
        }
        return true;
    }

    /**
     * Pathing tasks are grouped by owner UUID; only this mob's pending tasks are removed.
     */
    private void clearOwnedPathingTasks() {
        PathingTaskManagerRegistry
                .getInstance()
                .getTaskManager(mob.getOwnerUUID())
                .clearTasksForEntity(mob);
    }

    /**
     * The first call queues an asynchronous pathing task. Later calls build a path directly when
     * there is none, it is finished, or navigation is not in progress. Only start calls this.
     */
    private void updatePath() {
        if (pathGenerated) {
            if (currentPath == null ||
                    currentPath.isDone() ||
                    !mob.getNavigation().isInProgress()) {
                currentPath = mob.getNavigation().createPath(mob.resolveNavigationTarget(
                        BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(targetEntity))), 0, 16);
            }
        } else {
            createPathingTask(mob, targetEntity);
        }
    }

    private void createPathingTask(BaseCombatEntity mob, Entity target) {
        // Runs when the task finishes. It stores the path, marks paths as generated, and starts
        // direct movement when no path was found.
        Consumer<Path> pathConsumer = path -> {
            currentPath = path;
            pathGenerated = true;
            if (path == null) {
                startDirectMovementIfUseful(SableEntityRotationCompat.getEntityLogicalPosition(target));
            }
        };

        BlockPos targetPos = BlockPos.containing(
                SableEntityRotationCompat.getEntityLogicalPosition(target));
        PathingTask task = new PathingTask(mob, mob.resolveNavigationTarget(targetPos), pathConsumer);

        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        PathingTaskManager manager = registry.getTaskManager(mob.getOwnerUUID());

        manager.addTask(task);
    }

    /**
     * A null target does nothing; otherwise the mob's direct movement is updated toward it at the
     * goal's speed.
     */
    private void startDirectMovementIfUseful(Vec3 logicalTarget) {
        if (logicalTarget == null) {
            return;
        }

        mob.updateDirectResolvedMovement(logicalTarget, speed);
    }

    /**
     * Allowed only when the mob rides nothing or steers the horse it sits on. No entity in the
     * stack may be a player, and every entity carrying passengers must be a type whose seats can
     * be predicted.
     */
    private boolean canTeleportWithVehicle() {
        Entity vehicle = mob.getVehicle();

        if (vehicle != null) {
            if (!(vehicle instanceof AbstractHorse horse && horse.getControllingPassenger() == mob))
                return false;
        }
        return getActualEntity().getSelfAndPassengers()
                .allMatch(entity -> !(entity instanceof Player) && (entity.getPassengers().isEmpty()
                        || supportsPassengerPositionPrediction(entity)));
    }

    /**
     * The entity that really moves: the horse the mob steers, otherwise the mob itself.
     */
    private LivingEntity getActualEntity() {
        if (mob.getVehicle() instanceof AbstractHorse horse && horse.getControllingPassenger() == mob) {
            return horse;
        } else {
            return mob;
        }
    }

    /**
     * Find a safe position around the target entity for teleportation.
     */
    private Vec3 findSafeTeleportPosition() {
        BlockPos targetPos = targetEntity.blockPosition();
        LivingEntity actualEntity = getActualEntity();
        BlockPos mobPos = actualEntity.blockPosition();
        // Used to keep candidates no farther from the mob than the target is.
        double distanceToTarget = Math.sqrt(actualEntity.distanceToSqr(targetEntity));

        // Search parameters
        int range = 10;
        int heightLimit = 5;

        List<TeleportCandidate> candidates = new ArrayList<>();

        // Phase 1: Search at same height (hDiff = 0)
        if (searchAtHeightDiff(targetPos, mobPos, distanceToTarget, range, 0, candidates)) {
            return selectBestCandidate(candidates);
        }

        // Phase 2: Search at height differences 1 and 2
        for (int hDiff = 1; hDiff <= 2; hDiff++) {
            if (searchAtHeightDiff(targetPos, mobPos, distanceToTarget, range, hDiff, candidates)) {
                return selectBestCandidate(candidates);
            }
        }

        // Phase 3: Larger height differences with a halved range
        int reducedRange = Math.max(3, range / 2);
        for (int hDiff = 3; hDiff <= heightLimit; hDiff++) {
            if (searchAtHeightDiff(targetPos, mobPos, distanceToTarget, reducedRange, hDiff, candidates)) {
                return selectBestCandidate(candidates);
            }
        }

        return null; // No safe position found
    }

    /**
     * Search for safe positions at a specific height difference.
     * Positions must be closer to (or equal to) the mob than the target is.
     */
    private boolean searchAtHeightDiff(BlockPos targetPos, BlockPos mobPos, double distanceToTarget,
            int range, int heightDiff, List<TeleportCandidate> candidates) {
        candidates.clear();
        int maxCandidates = 50;

        // Generate search positions in a spiral pattern from target
        List<int[]> searchOrder = generateSpiralSearchOrder(range);

        for (int[] offset : searchOrder) {
            if (candidates.size() >= maxCandidates)
                break;

            int newX = targetPos.getX() + offset[0];
            int newZ = targetPos.getZ() + offset[1];

            // Check distance constraint: new position must be <= distance to target
            double distanceToNewPos = Math.sqrt(mobPos.distSqr(new BlockPos(newX, targetPos.getY(), newZ)));
            if (distanceToNewPos > distanceToTarget) {
                continue;
            }

            // Test positions above and below the target at this height difference
            int[] yOffsets = heightDiff == 0 ? new int[] { 0 } : new int[] { heightDiff, -heightDiff };
            for (int yOffset : yOffsets) {
                BlockPos pos = new BlockPos(newX, targetPos.getY() + yOffset, newZ);
                Vec3 candidatePos = new Vec3(newX + 0.5, pos.getY(), newZ + 0.5);

                // A land spot is tested first; water is accepted only when land fails at that
                // spot.
                if (isSafeTeleportLocation(pos, candidatePos, false)) {
                    candidates.add(new TeleportCandidate(candidatePos, heightDiff, false));
                } else if (isSafeTeleportLocation(pos, candidatePos, true)) {
                    candidates.add(new TeleportCandidate(candidatePos, heightDiff, true));
                }
            }
        }

        return !candidates.isEmpty();
    }

    /**
     * Generate a spiral search order for locations around the target.
     */
    private List<int[]> generateSpiralSearchOrder(int range) {
        List<int[]> order = new ArrayList<>();
        order.add(new int[] { 0, 0 });

        // Spiral outward from center
        for (int layer = 1; layer <= range; layer++) {
            // Top row (left to right)
            for (int x = -layer; x <= layer; x++) {
                order.add(new int[] { x, layer });
            }
            // Bottom row (right to left)
            for (int x = layer; x >= -layer; x--) {
                order.add(new int[] { x, -layer });
            }
            // Left column (bottom to top, excluding corners)
            for (int z = -layer + 1; z <= layer - 1; z++) {
                order.add(new int[] { -layer, z });
            }
            // Right column (top to bottom, excluding corners)
            for (int z = layer - 1; z >= -layer + 1; z--) {
                order.add(new int[] { layer, z });
            }
        }

        return order;
    }

    /**
     * Select a teleportation candidate: land candidates are preferred over water ones,
     * and one of the preferred group is picked at random.
     */
    private Vec3 selectBestCandidate(List<TeleportCandidate> candidates) {
        if (candidates.isEmpty())
            return null;

        // List.sort is stable and false sorts first, so land candidates lead in spiral order. The
        // random pick is made only among the leading group, so water is chosen only when there is
        // no land candidate.
        candidates.sort(Comparator.comparing(TeleportCandidate::isWater));

        boolean bestIsWater = candidates.get(0).isWater;
        List<TeleportCandidate> bestCandidates = new ArrayList<>();

        for (TeleportCandidate candidate : candidates) {
            if (candidate.isWater != bestIsWater)
                break;
            bestCandidates.add(candidate);
        }

        TeleportCandidate chosen = bestCandidates.get(mob.getRandom().nextInt(bestCandidates.size()));
        return chosen.position;
    }

    /**
     * Container for teleportation candidate information.
     */
    private static class TeleportCandidate {
        final Vec3 position;
        final int heightDiff;
        final boolean isWater;

        TeleportCandidate(Vec3 position, int heightDiff, boolean isWater) {
            this.position = position;
            this.heightDiff = heightDiff;
            this.isWater = isWater;
        }

        public int heightDiff() {
            return heightDiff;
        }

        public boolean isWater() {
            return isWater;
        }
    }

    /**
     * Exact class match: subclasses of these types are not accepted.
     */
    private static boolean supportsPassengerPositionPrediction(Entity vehicle) {
        Class<?> type = vehicle.getClass();
        return type == BaseCombatEntity.class
                || type == HywHorseEntity.class
                || type == HywCamelEntity.class
                || type == Horse.class
                || type == Donkey.class
                || type == Mule.class
                || type == SkeletonHorse.class
                || type == ZombieHorse.class
                || type == Camel.class;
    }

    /**
     * An entity from the rider stack and the box it must be able to occupy after teleporting.
     */
    public record TeleportBody(Entity entity, AABB targetBox) {
    }

    /**
     * Starts from a zero-size position range at the target center. Returns an unmodifiable list of
     * boxes for the root and all its passengers, or null when any seat cannot be predicted or any
     * box is not finite.
     */
    public static List<TeleportBody> predictTeleportBodies(
            Entity root,
            Vec3 targetCenter
    ) {
        List<TeleportBody> bodies = new ArrayList<>();
        AABB rootPosition = new AABB(targetCenter.x, targetCenter.y, targetCenter.z,
                targetCenter.x, targetCenter.y, targetCenter.z);
        return appendTeleportBodies(root, rootPosition, targetCenter.subtract(root.position()), bodies)
                ? List.copyOf(bodies) : null;
    }

    /**
     * Walks the stack depth-first. Each box is the union of the entity's box shifted by the root's
     * offset and its box placed over the range of positions it may take. Boxes after the root are
     * grown by 1.0E-4. It stops at the first failure and may leave earlier entries in the list.
     */
    private static boolean appendTeleportBodies(
            Entity entity,
            AABB targetPositions,
            Vec3 offset,
            List<TeleportBody> bodies
    ) {
        if (!isFinitePositionRange(targetPositions)) {
            return false;
        }
        AABB currentTranslatedBox = entity.getBoundingBox().move(offset);
        AABB relocatedBox = bodyAtPositionRange(entity.getBoundingBox(), entity.position(), targetPositions);
        if (!isFinitePositionRange(currentTranslatedBox) || !isFinitePositionRange(relocatedBox)) {
            return false;
        }
        AABB checkedBox = currentTranslatedBox.minmax(relocatedBox);
        if (!bodies.isEmpty()) {
            checkedBox = checkedBox.inflate(1.0E-4D);
        }
        bodies.add(new TeleportBody(entity, checkedBox));
        for (Entity passenger : entity.getPassengers()) {
            AABB seatOffsets = passengerPositionRange(entity, passenger);
            if (seatOffsets == null || !appendTeleportBodies(
                    passenger,
                    addPositionRanges(targetPositions, seatOffsets),
                    offset,
                    bodies
            )) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the box's extent around its position and stretches it over a range of positions. A box
     * reaching 0.3 either side on X, with positions 10..11, becomes 9.7..11.3.
     */
    private static AABB bodyAtPositionRange(
            AABB sourceBox,
            Vec3 sourcePosition,
            AABB targetPositions
    ) {
        return new AABB(
                sourceBox.minX - sourcePosition.x + targetPositions.minX,
                sourceBox.minY - sourcePosition.y + targetPositions.minY,
                sourceBox.minZ - sourcePosition.z + targetPositions.minZ,
                sourceBox.maxX - sourcePosition.x + targetPositions.maxX,
                sourceBox.maxY - sourcePosition.y + targetPositions.maxY,
                sourceBox.maxZ - sourcePosition.z + targetPositions.maxZ
        );
    }

    /**
     * Adds the two ranges corner by corner, so a passenger's possible positions are the parent's
     * positions plus every seat offset.
     */
    private static AABB addPositionRanges(AABB parentPositions, AABB seatOffsets) {
        return new AABB(
                parentPositions.minX + seatOffsets.minX,
                parentPositions.minY + seatOffsets.minY,
                parentPositions.minZ + seatOffsets.minZ,
                parentPositions.maxX + seatOffsets.maxX,
                parentPositions.maxY + seatOffsets.maxY,
                parentPositions.maxZ + seatOffsets.maxZ
        );
    }

    private static boolean isFinitePositionRange(AABB range) {
        return Double.isFinite(range.minX) && Double.isFinite(range.minY)
                && Double.isFinite(range.minZ) && Double.isFinite(range.maxX)
                && Double.isFinite(range.maxY) && Double.isFinite(range.maxZ);
    }

    /**
     * Builds a seat offset range of the given horizontal radius and vertical bounds, or null if invalid.
     */
    private static AABB seatPositionRange(double radius, double minY, double maxY) {
        if (!Double.isFinite(radius)
                || !Double.isFinite(minY)
                || !Double.isFinite(maxY)
                || radius < 0.0D
                || minY > maxY) {
            return null;
        }
        return new AABB(-radius, minY, -radius, radius, maxY, radius);
    }

    /**
     * Seat offset relative to the vehicle plus the rider's attachment point. Horizontal parts
     * become a radius and the height is a single value. A seat at (0.3, 1.2, 0.4) gives radius 0.5
     * before the attachment's horizontal distance is added.
     */
    private static AABB passengerPositionRange(Entity vehicle, Entity passenger) {
        if (!supportsPassengerPositionPrediction(vehicle)) {
            return null;
        }
        Vec3 seatOffset = vehicle.getPassengerRidingPosition(passenger)
                .subtract(vehicle.position());
        Vec3 riderAttachment = passenger.getVehicleAttachmentPoint(vehicle);
        double radius = Math.hypot(seatOffset.x, seatOffset.z);
        // Rearing horses move the seat horizontally; widen the range accordingly.
        if (vehicle instanceof AbstractHorse horse && !(vehicle instanceof Camel)) {
            // For horses other than camels the radius is at least 0.7 times the current stand
            // animation value, so the range covers a rearing horse.
            radius = Math.max(radius, 0.7 * Math.max(0.0, horse.getStandAnim(0.0F)));
        }
        radius += Math.hypot(riderAttachment.x, riderAttachment.z);
        double y = seatOffset.y - riderAttachment.y;
        return seatPositionRange(radius, y, y);
    }

    /**
     * Check if a position is safe for teleportation.
     */
    private boolean isSafeTeleportLocation(BlockPos blockPos, Vec3 targetCenter, boolean allowWater) {
        LivingEntity actualEntity = getActualEntity();
        Level level = actualEntity.level();
        BlockPos below = blockPos.below();

        var blockStateBelow = level.getBlockState(below);
        var fluidStateBelow = level.getFluidState(below);

        boolean solidBase = blockStateBelow.isSolid();
        boolean waterBase = fluidStateBelow.is(FluidTags.WATER) || blockStateBelow.is(Blocks.WATER);

        if (!solidBase && !(allowWater && waterBase)) {
            return false;
        }

        Vec3 offset = targetCenter.subtract(actualEntity.position());
        // The stack's own entities are passed on so they are not counted as blocking their own new
        // boxes.
        List<Entity> teleportingEntities = actualEntity.getSelfAndPassengers().toList();
        List<TeleportBody> bodies = new ArrayList<>();
        AABB rootPosition = new AABB(
                targetCenter.x, targetCenter.y, targetCenter.z,
                targetCenter.x, targetCenter.y, targetCenter.z
        );
        if (!appendTeleportBodies(actualEntity, rootPosition, offset, bodies)) {
            return false;
        }
        for (TeleportBody body : bodies) {
            if (!isSafeTeleportBox(
                    level,
                    body.entity(),
                    body.targetBox(),
                    allowWater,
                    teleportingEntities
            )) {
                return false;
            }
        }
        return true;
    }

    /**
     * A box is accepted when it has no collision, every block it covers has an empty collision
     * shape and no fluid other than allowed water, and no other living, non-spectator entity
     * outside the stack is inside it.
     */
    private boolean isSafeTeleportBox(
            Level level,
            Entity entity,
            AABB targetBox,
            boolean allowWater,
            List<Entity> teleportingEntities
    ) {
        if (!level.noCollision(entity, targetBox)) {
            return false;
        }
        int minX = Mth.floor(targetBox.minX);
        // Subtracting 1.0E-4 keeps a box that ends exactly on a block edge out of the next block:
        // maxX 11.0 checks up to block 10, not 11.
        int maxX = Mth.floor(targetBox.maxX - 1.0E-4D);
        int minY = Mth.floor(targetBox.minY);
        int maxY = Mth.floor(targetBox.maxY - 1.0E-4D);
        int minZ = Mth.floor(targetBox.minZ);
        int maxZ = Mth.floor(targetBox.maxZ - 1.0E-4D);
        for (BlockPos checkPos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            BlockState state = level.getBlockState(checkPos);
            FluidState fluidState = level.getFluidState(checkPos);
            if (!state.getCollisionShape(level, checkPos).isEmpty()) {
                return false;
            }
            // Any fluid other than water rejects the spot; water rejects it only when allowWater
            // is false.
            if (!fluidState.isEmpty()) {
                if (fluidState.is(FluidTags.WATER)) {
                    if (!allowWater) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        if (!level.getEntities(
                entity,
                targetBox,
                other -> other.isAlive()
                        && !other.isSpectator()
                        && !teleportingEntities.contains(other)
        ).isEmpty()) {
            return false;
        }
        return true;
    }

}
