/*
 * Moves combat entities toward block targets. Each request goes to the deck navigator, to
 * surface-ship navigation, or to the land path flow. In the land flow, the first call runs or
 * queues a PathingTask per owner, and its result installs the path. Later calls with the same
 * target keep the movement going: they repath at most every 20 ticks when navigation is done,
 * stuck, or aimed elsewhere, and steer directly when the path cannot reach. Strict moves skip that
 * state and use a one-shot request guarded by a token. Request ids and tokens let stale results
 * that arrive late be ignored.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyNavigation;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class PathfindingUtil {
    /**
     * The minimum number of ticks between refreshes that call vanilla moveTo.
     */
    private static final int REPATH_INTERVAL_TICKS = 20;
    /**
     * Progress of the non-strict move for each entity, held by weak keys so entities nobody
     * references any more drop out.
     */
    private static final Map<BaseCombatEntity, MovementState> MOVEMENT_STATES = new WeakHashMap<>();
    /**
     * The token of each entity's latest strict request. A result is applied only if its token is
     * still the mapped one.
     */
    private static final Map<BaseCombatEntity, Object> STRICT_PATH_REQUESTS = new WeakHashMap<>();
    public static void moveTo(BaseCombatEntity entity, BlockPos targetPos, double speed, Runnable callback) {
        moveToWithRange(entity, targetPos, speed, 16, callback);
    }
    public static void moveToWithRange(BaseCombatEntity entity, BlockPos targetPos, double speed, int followRange, Runnable callback) {
        moveToWithRange(entity, targetPos, speed, followRange, callback, false);
    }
    /**
     * Formation moves try to compute the first path at once instead of only queueing it.
     */
    public static void moveFormationTo(BaseCombatEntity entity, BlockPos targetPos, double speed, Runnable callback) {
        moveToWithRange(entity, targetPos, speed, 16, callback, true);
    }
    private static void moveToWithRange(BaseCombatEntity entity, BlockPos targetPos, double speed, int followRange, Runnable callback, boolean immediate) {
        if (entity == null || targetPos == null || entity.isRemoved()) {
            return;
        }
        if (!entity.canUseIndependentNavigation()) {
            // Drops any pending state and queued tasks before stopping, so a late result cannot
            // restart movement.
            clearMovement(entity);
            entity.getNavigation().stop();
            return;
        }
        var deck = NavyDeckNavigator.of(entity);
        if (deck != null) {
            deck.request(Vec3.atBottomCenterOf(targetPos), speed, callback);
            return;
        }

        if (entity.getNavigation() instanceof SurfaceShipNavigation shipNavigation) {
            shipNavigation.requestMoveTo(targetPos, speed, false, callback);
            return;
        }
        // The resolved target may differ from targetPos. If it is null, the call returns without
        // touching any state.
        BlockPos navigationTarget = entity.resolveNavigationTarget(targetPos);
        if (navigationTarget == null) {
            return;
        }
        // A normal move replaces any strict request, so a strict result still in flight finds its
        // token gone and is ignored.
        STRICT_PATH_REQUESTS.remove(entity);
        // The same target, navigation target and range reuse the existing state; any change starts
        // fresh.
        MovementState state = getOrCreateState(entity, targetPos, navigationTarget, followRange);
        if (!state.initialPathReady) {
            requestInitialPath(entity, state, speed, callback, immediate);
            return;
        }
        continueMovement(entity, state, speed);
    }
    private static void requestInitialPath(BaseCombatEntity entity, MovementState state, double speed, Runnable callback, boolean immediate) {
        // Only one initial request per state is in flight at a time. Repeat calls while it waits
        // are ignored, callbacks included.
        if (state.pathRequestPending) {
            return;
        }
        state.pathRequestPending = true;
        // The increasing id and the identity check on the state together let a result from an
        // older request or a replaced state be dropped.
        final int requestId = ++state.requestId;
        final BlockPos taskTarget = state.navigationTarget;
        final Consumer<Path> pathConsumer = path -> {
            MovementState currentState = MOVEMENT_STATES.get(entity);
            // Discards the result if the state was replaced or cleared, the entity was removed, it
            // lost independent navigation, or it moved onto a deck.
            if (currentState != state
                || state.requestId != requestId) {
                return;
            }
            if (entity.isRemoved()
                || !entity.canUseIndependentNavigation()
                || NavyDeckNavigator.of(entity) != null) {
                state.pathRequestPending = false;
                return;
            }
            state.pathRequestPending = false;
            // A null path still marks the initial path as ready, so later calls go to
            // continueMovement.
            state.initialPathReady = true;
            if (path != null) {
                setEntityPath(entity, path);
                entity.getNavigation().moveTo(path, speed);
            }

            // Even with a path installed, a partial one also starts direct movement toward the
            // original target.
            startDirectMovementIfPathCannotReach(entity, state.targetPos, speed, path);
            // Stamps the tick so continueVanillaMovement waits a full interval before it repaths.
            state.lastVanillaMoveTick = entity.level().getGameTime();
            if (callback != null) {
                callback.run();
            }
        };
        PathingTask task = new PathingTask(entity, taskTarget, state.followRange, pathConsumer);
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        var manager = registry.getTaskManager(entity.getOwnerUUID());
        // Tasks that are not immediate always go into the queue for the owner's UUID. Immediate
        // ones run now and are queued only if execute returns false.
        if (!immediate || !task.execute()) {
            manager.addTask(task);
        }
    }
    public static void moveToWithRangeStrict(BaseCombatEntity entity, BlockPos targetPos, double speed, int searchRange, Runnable callback) {
        // Clears earlier non-strict state and any strict token first. On every early exit the
        // callback still runs, so callers are not left waiting.
        clearMovement(entity);
        if (entity == null || targetPos == null || entity.isRemoved() || !entity.canUseIndependentNavigation()) {
            if (entity != null && !entity.isRemoved()) {
                entity.getNavigation().stop();
            }
            if (callback != null) {
                callback.run();
            }
            return;
        }
        var deck = NavyDeckNavigator.of(entity);
        if (deck != null) {
            deck.request(Vec3.atBottomCenterOf(targetPos), speed, callback);
            return;
        }
        if (entity.getNavigation() instanceof SurfaceShipNavigation shipNavigation) {
            shipNavigation.requestMoveTo(targetPos, speed, true, callback);
            return;
        }
        BlockPos navigationTarget = entity.resolveNavigationTarget(targetPos);
        // A fresh token marks this request; any later strict or normal call replaces it or removes
        // it.
        Object requestToken = new Object();

        STRICT_PATH_REQUESTS.put(entity, requestToken);

        final Consumer<Path> pathConsumer = path -> {
            // Stale or removed requests return without running the callback.
            if (STRICT_PATH_REQUESTS.get(entity) != requestToken || entity.isRemoved() || NavyDeckNavigator.of(entity) != null) {
                return;
            }
            // Removes the token so this result is used only once.
            STRICT_PATH_REQUESTS.remove(entity);
            // If the target now resolves to a different navigation target, the path is thrown
            // away, but the callback still runs.
            if (!entity.canUseIndependentNavigation() || !isCurrentNavigationTarget(entity, targetPos, navigationTarget)) {
                if (callback != null) {
                    callback.run();
                }
                return;
            }
            if (path != null && !entity.isRemoved()) {
                setEntityPath(entity, path);
                entity.getNavigation().moveTo(path, speed);
            }
            startDirectMovementIfPathCannotReach(entity, targetPos, speed, path);
            if (callback != null) {
                callback.run();
            }
        };
        PathingTask task = new PathingTask(entity, navigationTarget, searchRange, 0, true, pathConsumer);
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        var manager = registry.getTaskManager(entity.getOwnerUUID());
        // Strict tasks are always tried at once and go into the queue only if execute returns
        // false.
        if (!task.execute()) {
            manager.addTask(task);
        }
    }
    /**
     * Clears both kinds of request state and the entity's queued tasks. Results still in flight
     * then fail their checks and do nothing.
     */
    public static void clearMovement(BaseCombatEntity entity) {
        if (entity == null) {
            return;
        }
        MOVEMENT_STATES.remove(entity);
        STRICT_PATH_REQUESTS.remove(entity);
        PathingTaskManagerRegistry.getInstance().clearTasksForEntity(entity);
    }
    /**
     * Deck and surface-ship navigation report their own pending flags. Otherwise only a non-strict
     * initial request counts, so a strict request in flight reports false.
     */
    public static boolean isMovePending(BaseCombatEntity entity) {
        if (entity != null && NavyDeckNavigator.of(entity) != null) return NavyDeckNavigator.of(entity).pending();
        if (entity != null && entity.getNavigation() instanceof SurfaceShipNavigation shipNavigation) {
            return shipNavigation.isSearchPending();
        }
        MovementState state = MOVEMENT_STATES.get(entity);
        return state != null && state.pathRequestPending;
    }
    public static boolean hasInitialPath(BaseCombatEntity entity) {
        // For deck entities, the answer is whether the path owner from NavyNavigation holds a
        // path.
        if (entity != null && NavyDeckNavigator.of(entity) != null) return NavyNavigation.pathOwner(entity).getPath() != null;
        if (entity != null && entity.getNavigation() instanceof SurfaceShipNavigation) {
            return entity.getNavigation().getPath() != null;
        }
        MovementState state = MOVEMENT_STATES.get(entity);
        return state != null && state.initialPathReady;
    }
    /**
     * Deck entities aim at the target's raw position; the others aim at the block of its logical
     * position, with the default range of 16.
     */
    public static void moveTo(BaseCombatEntity entity, LivingEntity target, double speed, Runnable callback) {
        var deck = NavyDeckNavigator.of(entity);
        if (deck != null) {
            deck.request(target.position(), speed, callback);
            return;
        }
        moveTo(entity, BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(target)), speed, callback);
    }

    /**
     * Holds only if resolving the same target now still gives the navigation target captured when
     * the request was made.
     */
    private static boolean isCurrentNavigationTarget(BaseCombatEntity entity, BlockPos targetPos, BlockPos expectedNavigationTarget) {
        return entity != null
            && !entity.isRemoved()
            && expectedNavigationTarget != null
            && expectedNavigationTarget.equals(entity.resolveNavigationTarget(targetPos));
    }

    private static MovementState getOrCreateState(BaseCombatEntity entity, BlockPos targetPos, BlockPos navigationTarget, int followRange) {
        MovementState state = MOVEMENT_STATES.get(entity);
        // Ranges below 1 become 1, so requests with 0 and 1 share one state.
        int normalizedFollowRange = Math.max(1, followRange);
        if (state == null
            || !targetPos.equals(state.targetPos)
            || !navigationTarget.equals(state.navigationTarget)
            || normalizedFollowRange != state.followRange) {
            // Clearing also removes the old target's queued tasks before the new state is stored.
            clearMovement(entity);
            state = new MovementState(targetPos, navigationTarget, normalizedFollowRange);
            MOVEMENT_STATES.put(entity, state);
        }
        return state;
    }

    private static void continueMovement(BaseCombatEntity entity, MovementState state, double speed) {
        if (entity == null || entity.isRemoved() || state == null || state.targetPos == null) {
            return;
        }
        PathNavigation navigation = entity.getNavigation();
        if (navigation == null) {
            return;
        }

        Path path = navigation.getPath();
        // While combat navigation has paused its search for this target, this call does nothing
        // more.
        if (navigation instanceof BaseCombatNavigation ground
            && ground.isSearchPaused(state.navigationTarget)) {
            return;
        }

        boolean pathCanReach = path != null && path.canReach();
        // With a partial or missing path, steers straight at the target's center when that is
        // allowed. A refresh may still follow below.
        if (!pathCanReach && entity.canUseDirectResolvedMovement(Vec3.atCenterOf(state.targetPos))) {
            entity.updateDirectResolvedMovement(Vec3.atCenterOf(state.targetPos), speed);
        }
        // Repaths only when navigation is done, stuck, has no path, or has a path aimed at another
        // block.
        boolean navigationNeedsRefresh = navigation.isDone()
            || navigation.isStuck()
            || path == null
            || isPathForDifferentTarget(path, state.navigationTarget, navigation.getTargetPos());
        if (!navigationNeedsRefresh) {
            return;
        }

        continueVanillaMovement(entity, state, speed, false);
    }

    /**
     * The path matches if navigation's target, the path's target or its end node equals the
     * expected block. A path whose end node is the expected block passes even when getTarget
     * differs.
     */
    private static boolean isPathForDifferentTarget(Path path, BlockPos expectedTarget, BlockPos navigationTarget) {
        if (expectedTarget == null) return false;
        if (expectedTarget.equals(navigationTarget)) return false;
        BlockPos pathTarget = path == null ? null : path.getTarget();
        if (expectedTarget.equals(pathTarget)) return false;
        BlockPos pathEnd = path != null && path.getEndNode() != null ? path.getEndNode().asBlockPos() : null;
        return !expectedTarget.equals(pathEnd);
    }

    private static void continueVanillaMovement(BaseCombatEntity entity, MovementState state, double speed, boolean force) {
        long gameTime = entity.level().getGameTime();
        // Throttle: a move at tick 100 means the next refresh can happen no earlier than tick 120.
        if (!force && gameTime - state.lastVanillaMoveTick < REPATH_INTERVAL_TICKS) {
            return;
        }
        state.lastVanillaMoveTick = gameTime;
        // Aims at the block's horizontal center and at its base Y.
        entity.getNavigation().moveTo(
            state.navigationTarget.getX() + 0.5,
            state.navigationTarget.getY(),
            state.navigationTarget.getZ() + 0.5,
            speed
        );
    }

    private static void startDirectMovementIfPathCannotReach(BaseCombatEntity entity, BlockPos targetPos, double speed, Path path) {
        if (entity == null || targetPos == null || entity.isRemoved()) {
            return;
        }
        // A path that reaches the target needs no direct steering.
        if (path != null && path.canReach()) {
            return;
        }
        // A paused search for this target also holds back direct movement.
        if (entity.getNavigation() instanceof BaseCombatNavigation ground
            && ground.isSearchPaused(targetPos)) {
            return;
        }
        entity.updateDirectResolvedMovement(Vec3.atCenterOf(targetPos), speed);
    }

    /**
     * Requires the entity's navigation to implement PathNavigationAccessor; otherwise the cast
     * fails.
     */
    private static void setEntityPath(BaseCombatEntity entity, Path path) {
        ((PathNavigationAccessor) entity.getNavigation()).setPath(path);
    }

    /**
     * Holds one non-strict move: its fixed target, navigation target and range, plus the flags and
     * counters of its request and repath throttle.
     */
    private static class MovementState {
        private final BlockPos targetPos;
        private final BlockPos navigationTarget;
        private final int followRange;
        private boolean initialPathReady;
        private boolean pathRequestPending;
        private int requestId;
        /**
         * Starts one interval in the past, so the throttle check already passes at game time 0.
         */
        private long lastVanillaMoveTick = -REPATH_INTERVAL_TICKS;

        private MovementState(BlockPos targetPos, BlockPos navigationTarget, int followRange) {
            this.targetPos = targetPos;
            this.navigationTarget = navigationTarget;
            this.followRange = followRange;
        }
    }
}
