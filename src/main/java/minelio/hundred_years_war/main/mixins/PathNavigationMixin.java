/*
 * Adjusts vanilla mob navigation for the mod's combat units, horses carrying them, and mobs with a
 * naval deck navigator. The createPath injections change the search range and accuracy, hand naval
 * mobs to their own query, and wrap the pathfinder call in a ReturnableGround local-search
 * context. moveTo and stop record and clear the pursuit target a path was built for, so createPath
 * and recomputePath can tell when that target changed. tick and followThePath take over waypoint
 * advancing for marches and precise routes. Group-managed shared paths are kept from vanilla
 * recomputation by pinning targetPos and clearing the delayed-recompute flag.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.pathing.GroupPath;
import minelio.hundred_years_war.main.entity.pathing.MarchFollowConstraint;
import minelio.hundred_years_war.main.entity.pathing.MarchRoute;
import minelio.hundred_years_war.main.entity.pathing.MountedGroundTraversal;
import minelio.hundred_years_war.main.entity.pathing.PathNodeSurfaceHelper;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

@Mixin(PathNavigation.class)
public abstract class PathNavigationMixin implements ReturnableGround.MovementPolicy {
    /**
     * Pursuit target recorded when moveTo starts and cleared by stop. createPath compares it with
     * the current target to drop a path built for another target, and recomputePath runs with it
     * in force.
     */
    @Unique private LivingEntity hyw$returnableTarget;
    @Shadow protected float maxDistanceToWaypoint;
    @Final @Shadow protected Mob mob;
    @Shadow protected Path path;
    @Shadow private boolean hasDelayedRecomputation;
    @Shadow private BlockPos targetPos;
    /**
     * For units ReturnableGround counts as its own, the range argument becomes 8 whatever the
     * caller passed. modifyFollowRangeInPath, at the same point, leaves these units' range as it is.
     */
    @ModifyVariable(method = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float hyw$fixedLocalRange(float range) {
        return ReturnableGround.isHywUnit(mob) ? 8f : range;
    }
    /**
     * The arguments pass through unchanged. Only the call is wrapped, so ReturnableGround can
     * apply its local-search context while the search runs.
     */
    @Redirect(method = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/pathfinder/PathFinder;findPath(Lnet/minecraft/world/level/PathNavigationRegion;Lnet/minecraft/world/entity/Mob;Ljava/util/Set;FIF)Lnet/minecraft/world/level/pathfinder/Path;"))
    private Path hyw$returnableLocalSearch(PathFinder finder, PathNavigationRegion region, Mob entity, Set<BlockPos> targets, float range, int accuracy, float multiplier) { return ReturnableGround.duringLocalSearch(entity, () -> finder.findPath(region, entity, targets, range, accuracy, multiplier)); }
    /**
     * When moveTo succeeded but the stored path is not the requested object, the requested path's
     * local-path flag is copied onto the path actually being followed.
     */
    @Inject(method = "moveTo(Lnet/minecraft/world/level/pathfinder/Path;D)Z", at = @At("RETURN"))
    private void hyw$keepLocalPolicyOnRetainedPath(Path requested, double speed, CallbackInfoReturnable<Boolean> cir) { if (cir.getReturnValueZ() && path != null && path != requested) ReturnableGround.setLocalPath(path, ReturnableGround.isLocalPath(requested)); }
    /**
     * Returns the target recorded at the last moveTo, or null after stop or before any move.
     */
    public LivingEntity hyw$returnablePursuitTarget() { return hyw$returnableTarget; }
    /**
     * Naval mobs skip the vanilla search: targets are queried in order, and the first non-null
     * result or deferred query ends it, a deferred query giving null; no answer also gives null.
     * For other mobs, a changed pursuit target clears the current path so it cannot be handed back
     * as the existing route.
     */
    @Inject(method = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("HEAD"), cancellable = true)
    private void hyw$separatePursuitRoutes(Set<BlockPos> targets, int padding, boolean above, int accuracy, float range, CallbackInfoReturnable<Path> cir) { NavyDeckNavigator naval = NavyDeckNavigator.of(mob); if (naval != null) { for (BlockPos target : targets) { Path found = naval.query(Vec3.atBottomCenterOf(target)); if (found != null || naval.wasQueryDeferred()) { cir.setReturnValue(found); return; } } cir.setReturnValue(null); return; } if (hyw$returnableTarget != ReturnableGround.pursuitTarget(mob)) path = null; }
    /**
     * Runs before vanilla decides whether to adopt the requested path, so the target is recorded
     * even when an existing path is kept.
     */
    @Inject(method = "moveTo(Lnet/minecraft/world/level/pathfinder/Path;D)Z", at = @At("HEAD"))
    private void hyw$rememberMovementSource(Path requested, double speed, CallbackInfoReturnable<Boolean> cir) { hyw$returnableTarget = ReturnableGround.pursuitTarget(mob); }
    @Inject(method = "stop()V", at = @At("HEAD"))
    private void hyw$clearMovementSource(CallbackInfo ci) { hyw$returnableTarget = null; }
    /**
     * The recompute targets the same block as vanilla, but ReturnableGround sees the target
     * recorded at moveTo rather than whatever the mob pursues now.
     */
    @Redirect(method = "recomputePath()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;createPath(Lnet/minecraft/core/BlockPos;I)Lnet/minecraft/world/level/pathfinder/Path;"))
    private Path hyw$recomputeWithMovementSource(PathNavigation navigation, BlockPos target, int accuracy) { return ReturnableGround.duringPursuit(mob, hyw$returnableTarget, () -> navigation.createPath(target, accuracy)); }
    @Shadow
    protected abstract Vec3 getTempMobPos();

    @Shadow
    protected abstract void doStuckDetection(Vec3 pos);

    @Shadow private void resetStuckTimeout() {throw new AssertionError();}

    /**
     * Plain navigation on a mob that has a naval deck navigator clears its path and does nothing,
     * while BaseCombatNavigation subclasses still tick. A mob waiting in a march skips the tick,
     * and the stuck timeout is reset so the pause is not read as being stuck.
     */
    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true)
    private void hyw$waitForFollowingMarch(CallbackInfo ci) {
        if (!((Object) this instanceof BaseCombatNavigation) && NavyDeckNavigator.of(mob) != null) {
            path = null;
            ci.cancel();
            return;
        }
        if (MarchFollowConstraint.isWaiting(mob)) {
            resetStuckTimeout();
            ci.cancel();
        }
    }

    @Inject(method = "followThePath()V", at = @At("HEAD"), cancellable = true)
    private void hyw$followPreciseMarchPath(CallbackInfo ci) {
        // A marching mob on a non-precise path advances one node only when it is less than a block
        // off vertically and within tolerance horizontally. With a 0.6 width the tolerance is
        // max(0.25, 0.24) = 0.25; with a 1.4 width it is 0.56.
        if (path != null && !path.isDone() && !MarchRoute.isPrecisePath(path) && MarchFollowConstraint.profile(mob) != null) {
            Entity movement = mob instanceof BaseCombatEntity unit ? unit.getPathingPositionTarget() : mob;
            Vec3 position = SableEntityRotationCompat.getLongDistancePathingPosition(movement);
            Vec3 next = path.getNextEntityPos(mob);
            double tolerance = Math.max(0.25D, mob.getBbWidth() * 0.4D);
            if (Math.abs(position.y - next.y) < 1.0D && position.subtract(next).multiply(1.0D, 0.0D, 1.0D).lengthSqr() < tolerance * tolerance) path.advance();
            doStuckDetection(position);
            ci.cancel();
            return;
        }
        // If the node after the next one cannot be reached directly, vanilla following is skipped
        // and only stuck detection runs, so the mob does not cut past its next node.
        if (path != null && !path.isDone() && path.getNextNodeIndex() + 1 < path.getNodeCount() && hyw$gateBlocksShortcut(path.getNextNodeIndex() + 1)) {
            doStuckDetection(getTempMobPos());
            ci.cancel();
            return;
        }
        // Non-precise paths fall through to vanilla here. Only precise march routes are advanced
        // by MarchRoute below.
        if (!MarchRoute.isPrecisePath(path) || path.isDone()) return;
        // Wide mobs reach a waypoint within half their width, narrow ones within 0.75 minus half
        // their width. Width 1.0 gives 0.5; width 0.6 gives 0.45.
        maxDistanceToWaypoint = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2f : 0.75F - mob.getBbWidth() / 2F;
        Entity movement = mob instanceof BaseCombatEntity unit ? unit.getPathingPositionTarget() : mob;
        Vec3 position = SableEntityRotationCompat.getLongDistancePathingPosition(movement);
        Vec3 nextPoint = path.getNextEntityPos(mob);
        // Swimming needs the movement entity in water, a navigation that can float, and a finite
        // water floor level at the next point.
        boolean swimming = movement.isInWater() && mob.getNavigation().canFloat() && Double.isFinite(PathNodeSurfaceHelper.waterFloorLevel(mob.level(), BlockPos.containing(nextPoint)));
        MarchRoute.advancePrecisePath(path, position, maxDistanceToWaypoint, swimming, next -> MarchRoute.canFollowShortcut(mob, position, next));
        doStuckDetection(getTempMobPos());
        ci.cancel();
    }

    /**
     * Blocks a shortcut only for a combat unit, either the mob itself or its first passenger. It
     * is measured from the unit's collision-size body, or the mob if there is none. Non-precise
     * paths must also pass the mounted shortcut check. Any path is blocked by an unsafe
     * ReturnableGround segment or a gate crossing a box of half the body's width and its full
     * height.
     */
    @Unique
    private boolean hyw$gateBlocksShortcut(int targetIndex) {
        BaseCombatEntity unit = mob instanceof BaseCombatEntity combat ? combat : mob.getFirstPassenger() instanceof BaseCombatEntity passenger ? passenger : null;
        if (unit == null) return false;
        Entity body = unit.getCollisionSizeTarget();
        if (body == null) body = mob;
        Vec3 from = SableEntityRotationCompat.getLongDistancePathingPosition(body);
        Vec3 target = path.getEntityPosAtNode(mob, targetIndex);
        if (!MarchRoute.isPrecisePath(path) && !MountedGroundTraversal.shortcutClear(mob, from, path.getNode(targetIndex), target)) return true;
        return !ReturnableGround.safeSegment(mob, from, target) || GateIndex.blocksMovement(unit, from, target, body.getBbWidth() * 0.5D, body.getBbHeight());
    }


    @Unique
    private static final Logger HYW_PATH_LOGGER = LoggerFactory.getLogger(PathNavigationMixin.class);

    /**
     * Number of nodes jumped ahead once an airborne mounted unit leaves the ground.
     */
    @Unique private static final int AIRBORNE_SKIP_NODES = 5;
    /**
     * Minimum vertical reach for a rider; taller riders get 1.5 times their height.
     */
    @Unique private static final double MOUNTED_VERTICAL_WAYPOINT_REACH_MIN = 2.0;
    @Unique private static final double MOUNTED_VERTICAL_WAYPOINT_REACH_HEIGHT_MULTIPLIER = 1.5;

    /**
     * Lets the airborne skip fire only once per stretch in the air; it resets on ground, in water
     * or bubbles, or in lava.
     */
    @Unique private boolean hyw$airborneSkipApplied = false;

    /**
     * For combat units and horses carrying one, the value floored in the constructor becomes the
     * configured range doubled. A configured 48 gives 96.
     */
    @ModifyArg(method = "<init>(Lnet/minecraft/world/entity/Mob;Lnet/minecraft/world/level/Level;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;floor(D)I"), index = 0)
    private double modifyFollowRange(double originalValue) {
        if (mob instanceof BaseCombatEntity || (mob instanceof AbstractHorse && mob.getFirstPassenger() instanceof BaseCombatEntity)) {
            return Mth.floor(ServerModConfig.INSTANCE.getBaseCombatEntityPathfindingRange() * 2.0);
        }
        return originalValue;
    }

    /**
     * Gives the same units the configured range as the search range, except units kept to the
     * fixed local range.
     */
    @ModifyVariable(method = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float modifyFollowRangeInPath(float followRange) {
        if (!ReturnableGround.isHywUnit(mob) && (mob instanceof BaseCombatEntity || (mob instanceof AbstractHorse && mob.getFirstPassenger() instanceof BaseCombatEntity))) {
            return ServerModConfig.INSTANCE.getBaseCombatEntityPathfindingRange();
        }
        return followRange;
    }

    /**
     * Ordinal 1 is the accuracy int (ordinal 0 is the region padding). Forcing 0 means the path
     * must end on a target node itself.
     */
    @ModifyVariable(method = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int modifyAccuracyInPath(int accuracy) {
        if (mob instanceof BaseCombatEntity || (mob instanceof AbstractHorse && mob.getFirstPassenger() instanceof BaseCombatEntity)) {
            return 0;
        }
        return accuracy;
    }

    /**
     * Replaces every 1.0 double constant in followThePath. A rider gets max(2.0, height × 1.5), so
     * a height of 1.8 gives 2.7. A horse carrying a unit gets 2.0, and other mobs keep 1.0.
     */
    @ModifyConstant(
        method = "followThePath()V",
        constant = @Constant(doubleValue = 1.0D)
    )
    private double hyw$loosenMountedVerticalWaypointReach(double originalValue) {
        if (!hyw$isMountedCombatPathingEntity()) {
            return originalValue;
        }
        if (hyw$isMountedCombatRider()) {
            return Math.max(
                MOUNTED_VERTICAL_WAYPOINT_REACH_MIN,
                mob.getBbHeight() * MOUNTED_VERTICAL_WAYPOINT_REACH_HEIGHT_MULTIPLIER
            );
        }
        return originalValue * 2.0;
    }

    /**
     * A group-managed path has its target pinned before vanilla stores it, so the mob does not
     * start a recompute of its own.
     */
    @Inject(
        method = "moveTo(Lnet/minecraft/world/level/pathfinder/Path;D)Z",
        at = @At("HEAD")
    )
    private void hyw$prepareSharedGroupPath(Path path, double speed, CallbackInfoReturnable<Boolean> cir) {
        if (hyw$isSharedGroupPath(path)) {
            hyw$disableVanillaRecomputeForSharedPath(path);
        }
    }

    /**
     * Block updates near a shared path never mark it for recomputation.
     */
    @Inject(
        method = "shouldRecomputePath(Lnet/minecraft/core/BlockPos;)Z",
        at = @At("HEAD"),
        cancellable = true
    )
    private void hyw$skipSharedGroupPathRecompute(BlockPos blockPos, CallbackInfoReturnable<Boolean> cir) {
        if (hyw$isSharedGroupPath(path)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * The shared path is re-pinned so a recompute that was already pending cannot fire again.
     */
    @Inject(
        method = "recomputePath()V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void hyw$cancelSharedGroupPathRecompute(CallbackInfo ci) {
        if (hyw$isSharedGroupPath(path)) {
            hyw$disableVanillaRecomputeForSharedPath(path);
            ci.cancel();
        }
    }

    /**
     * Example: next node index 3 in a 6-node path gives target min(8, 5) = 5. The skip is not
     * applied, and the flag stays unset, when a gate or unsafe segment blocks that node, so a
     * later tick may try again.
     */
    @Inject(method = "tick()V", at = @At("HEAD"))
    private void hyw$skipAirborneNodes(CallbackInfo ci) {
        if (!hyw$shouldApplyAirborneSkip()) {
            return;
        }

        Entity movementEntity = hyw$getMountedMovementEntity();
        if (movementEntity.onGround() || movementEntity.isInWaterOrBubble() || movementEntity.isInLava()) {
            hyw$airborneSkipApplied = false;
            return;
        }

        if (hyw$airborneSkipApplied) return;

        if (path == null || path.isDone()) return;

        int currentIndex = path.getNextNodeIndex();
        int nodeCount = path.getNodeCount();
        if (nodeCount <= 0) return;

        int targetIndex = Math.min(currentIndex + AIRBORNE_SKIP_NODES, nodeCount - 1);
        if (targetIndex > currentIndex && !hyw$gateBlocksShortcut(targetIndex)) {
            path.setNextNodeIndex(targetIndex);
            hyw$airborneSkipApplied = true;
        }
    }

    /**
     * Never applies while marching or on a precise route. It only applies to a horse carrying a
     * combat unit, or to a combat unit riding a horse.
     */
    @Unique
    private boolean hyw$shouldApplyAirborneSkip() {
        if (MarchFollowConstraint.profile(mob) != null) return false;
        if (MarchRoute.isPrecisePath(path)) return false;
        if (mob instanceof AbstractHorse horse) {
            return horse.getFirstPassenger() instanceof BaseCombatEntity;
        }

        if (mob instanceof BaseCombatEntity) {
            return mob.getVehicle() instanceof AbstractHorse;
        }

        return false;
    }

    /**
     * For a rider the horse is returned, so the ground, water and lava checks read the body that
     * actually touches the terrain.
     */
    @Unique
    private Entity hyw$getMountedMovementEntity() {
        if (mob instanceof BaseCombatEntity baseCombatEntity && baseCombatEntity.getVehicle() instanceof AbstractHorse horse) {
            return horse;
        }
        return mob;
    }

    @Unique
    private boolean hyw$isMountedCombatRider() {
        return mob instanceof BaseCombatEntity baseCombatEntity && baseCombatEntity.getVehicle() instanceof AbstractHorse;
    }

    @Unique
    private boolean hyw$isMountedCombatVehicle() {
        return mob instanceof AbstractHorse horse && horse.getFirstPassenger() instanceof BaseCombatEntity;
    }

    @Unique
    private boolean hyw$isMountedCombatPathingEntity() {
        return hyw$isMountedCombatRider() || hyw$isMountedCombatVehicle();
    }

    @Unique
    private boolean hyw$isSharedGroupPath(Path path) {
        return path instanceof GroupPath group && group.isGroupManaged();
    }

    /**
     * Pins targetPos to the shared path's target and clears any pending delayed recomputation.
     */
    @Unique
    private void hyw$disableVanillaRecomputeForSharedPath(Path sharedPath) {
        this.targetPos = sharedPath.getTarget();
        this.hasDelayedRecomputation = false;
    }
}
