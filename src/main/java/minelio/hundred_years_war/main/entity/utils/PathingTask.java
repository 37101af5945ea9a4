/*
 * Runs one ground-path search for a combat entity and hands the resulting path, or null, to a
 * callback. A manager queues the task, orders it by distanceToTargetSquared and calls execute.
 * execute returns false only when the entity's BaseCombatNavigation deferred the search, which
 * tells the caller to keep the task queued. It returns true once the callback has run, or when the
 * entity has a navy deck navigator. The pursuit target captured at construction is passed to
 * ReturnableGround.duringPursuit around the search.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class PathingTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(PathingTask.class);

  private final BaseCombatEntity entity;
  private final BlockPos targetPos;
  private final Consumer<Path> callback;
  /**
   * Clamped to zero or more here; the non-combat navigation fallback further raises it to at least
   * 16.
   */
  private final int searchRange;
  private final int reachRange;
  private final boolean requireReachable;
  /**
   * Read once when the task is built, not when it runs, so a task that waits in the queue searches
   * with the pursuit target it had when it was queued.
   */
  private final LivingEntity pursuit;

  public PathingTask(BaseCombatEntity entity, BlockPos targetPos,
      Consumer<Path> callback) {
    // Defaults are a search range of 16, no reach tolerance, and delivery of a path even when it
    // cannot reach the target.
    this(entity, targetPos, 16, 0, false, callback);
  }

  public PathingTask(BaseCombatEntity entity, BlockPos targetPos, int followRange,
      Consumer<Path> callback) {
    // followRange becomes the search range; reach range is 0 and unreachable paths are still
    // delivered.
    this(entity, targetPos, Math.max(0, followRange), 0, false, callback);
  }

  public PathingTask(BaseCombatEntity entity, BlockPos targetPos, int searchRange, int reachRange,
      boolean requireReachable, Consumer<Path> callback) {
    this.entity = entity;
    this.targetPos = targetPos;
    this.callback = callback;
    this.searchRange = Math.max(0, searchRange);
    this.reachRange = Math.max(0, reachRange);
    this.requireReachable = requireReachable;
    this.pursuit = entity == null ? null : ReturnableGround.pursuitTarget(entity);
  }

  /**
   * A null entity skips the pursuit scope and goes straight to executeScoped, which completes with
   * a null callback.
   */
  public boolean execute() {
    if (entity == null) {
      return executeScoped();
    }
    return ReturnableGround.duringPursuit(entity, pursuit, this::executeScoped);
  }

  private boolean executeScoped() {
    // An entity with a navy deck navigator finishes here without the callback ever being called.
    if (entity != null && NavyDeckNavigator.of(entity) != null) {
      return true;
    }
    // A null, removed or navigation-less entity counts as finished and its callback receives null.
    if (entity == null || entity.isRemoved() || !entity.canUseIndependentNavigation()) {
      if (callback != null) {
        callback.accept(null);
      }
      return true;
    }

    Path path = null;
    try {
      // Combat navigation runs its own ground query. Other navigators get createPath with the
      // search range raised to at least 16, so a range of 4 searches 16.
      path = entity.getNavigation() instanceof BaseCombatNavigation nav
          ? nav.queryGroundPath(this.targetPos, this.searchRange, this.reachRange)
          : entity.getNavigation().createPath(this.targetPos, this.reachRange,
              Math.max(16, this.searchRange));
    } catch (RuntimeException | LinkageError e) {
      // A failed search leaves path null, and that null reaches the callback unless the search was
      // also reported as deferred.
      LOGGER.warn("Failed to create path for entity {} to {}", entity.getUUID(), this.targetPos, e);
    }
    // A deferred search keeps the task queued for a later tick
    if (entity.getNavigation() instanceof BaseCombatNavigation nav && nav.wasSearchDeferred()) {
      return false;
    }
    // With requireReachable, a path whose canReach is false is replaced by null, as is a missing
    // path.
    if (this.requireReachable && (path == null || !path.canReach())) {
      path = null;
    }
    if (callback != null) {
      callback.accept(path);
    }
    return true;
  }

  /**
   * Serves as the sort key for nearest-first scheduling. Unusable tasks return infinity and sort
   * last. Distance runs from the collision-size body when there is one, otherwise from the entity,
   * through the Sable long-distance position, to the bottom centre of the target block.
   */
  public double distanceToTargetSquared() {
    if (entity == null || entity.isRemoved() || targetPos == null) {
      return Double.POSITIVE_INFINITY;
    }
    Entity body = entity.getCollisionSizeTarget();
    Vec3 position = SableEntityRotationCompat
        .getLongDistancePathingPosition(body == null ? entity : body);
    return position.distanceToSqr(Vec3.atBottomCenterOf(targetPos));
  }

  public BaseCombatEntity getEntity() {
    return entity;
  }

}
