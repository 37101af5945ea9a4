/*
 * Drives a combat mob's automatic attack movement, deciding each tick whether to hold, return
 * home, kite or strafe at range, stop to attack, or chase the target. canUse and canContinueToUse
 * gate on crew logic, position targets, target liveness and a pursuit-permission check whose
 * result refreshMoveAttackPursuitReachability stores on the mob. tick then routes into
 * pursueTarget, handleAutoCombatRangedMovement or returnToHome. The goal keeps retreat, strafe and
 * repath-throttle state, and clearAutoCombatMovementState resets both that state and the movement
 * flags the goal sets on the mob. Naval and deck movement goes to CombatSurfaceOrders first, and
 * ordinary navigation is used only when it declines.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditExecutionerEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyWaterRescue;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareMoveControl;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceOrders;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.CombatTargetAccess;
import minelio.hundred_years_war.main.entity.utils.MeleeCapableRangedAttacker;
import minelio.hundred_years_war.main.entity.utils.NavigationReachabilityUtil;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class BaseCombatEntityAttackGoal extends Goal {
   protected final BaseCombatEntity mob;
   private static final int MOVE_ATTACK_TARGET_REACH_CHECK_INTERVAL_TICKS = 20;
   private static final int MOVE_ATTACK_REACH_FAILURE_GRACE_TICKS = 100;
   private static final int PURSUIT_REPATH_MIN_INTERVAL_TICKS = 5;
   private static final int PURSUIT_REPATH_RANDOM_INTERVAL_TICKS = 6;
   private static final double PURSUIT_REPATH_TARGET_MOVEMENT_SQR = 1.0D;
   /**
    * Speed passed to every path, retreat, home and direct-movement request this goal issues.
    */
   private final double speedTowardsTarget;
   /**
    * Retreat is a latched state: it starts below the minimum distance and ends only at the
    * retreat-stop distance or when retreat is no longer allowed.
    */
   private boolean retreating = false;
   /**
    * Target the retreat and strafe state belongs to; a different target resets both.
    */
   private net.minecraft.world.entity.LivingEntity retreatTarget;
   private boolean strafingClockwise = false;
   /**
    * -1 means no strafe is running, so strafeAroundTarget starts at 0 with a random direction;
    * otherwise it counts ticks up to 20.
    */
   private int strafingTime = -1;
   /**
    * The target checked by the last reachability refresh. It is cleared when the target is
    * missing, dead or removed.
    */
   private net.minecraft.world.entity.LivingEntity moveAttackReachCheckTarget;
   /**
    * Reset to Long.MIN_VALUE whenever the target can be hit from where the mob stands, or when the
    * target goes away.
    */
   private long moveAttackReachFailureSince = Long.MIN_VALUE;
   /**
    * Earliest game tick set by the last reachability refresh; Long.MIN_VALUE means none has been
    * set.
    */
   private long nextMoveAttackReachCheckTick = Long.MIN_VALUE;
   /**
    * Pursuit repath throttle state. The target and navigation point of the last issued path, and
    * the earliest tick another may be issued.
    */
   private net.minecraft.world.entity.LivingEntity pursuitPathTarget;
   private Vec3 lastPursuitNavigationTarget;
   /**
    * Long.MIN_VALUE lets the very first pursueTarget call repath at once.
    */
   private long nextPursuitRepathTick = Long.MIN_VALUE;

   public BaseCombatEntityAttackGoal(BaseCombatEntity mob, double speed) {
      this.mob = mob;
      this.speedTowardsTarget = speed;
      // Claims both MOVE and LOOK, so other goals that need either flag are excluded while this
      // one runs.
      this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
   }

   public boolean canUse() {
      // No crew-dependent logic, or a pending position attack, always declines the goal before any
      // target is examined.
      if (!this.mob.canExecuteCrewDependentLogic()) {
         return false;
      } else if (this.hasPositionTarget()) {
         return false;
      } else {
         net.minecraft.world.entity.LivingEntity target = this.mob.getHywTarget();
         if (target != null && target.isAlive()) {
            // Reserved naval crew never pursue: they qualify only for a valid or forced target
            // that is attackable from where they stand.
            if (NavyAttackMoveBoardingGoal.isReservedCrew(this.mob)) {
               return this.mob.isValidOrForcedAttackTarget(target) && this.canAttackTargetFromCurrentPosition(target);
            } else {
               // The refresh runs before the formation check, so the mob's stored pursuit
               // permission is updated even when the goal is then declined.
               boolean moveAttackTargetAllowed = this.refreshMoveAttackPursuitReachability(target);
               if (this.mob.isFormationMoveFirstStageActive()) {
                  return false;
               } else if (!moveAttackTargetAllowed) {
                  this.logMoveAttackNavGate("canUse_blocked_unreachable", target, false);
                  return false;
               } else if (this.shouldKeepFormationRouteBeforeMeleeAttack(target)) {
                  return false;
               } else {
                  return true;
               }
            }
         } else {
            // A missing or dead target drops the pursuit permission stored on the mob.
            this.mob.clearMoveAttackPursuitReachability();
            return false;
         }
      }
   }

   /**
    * Same checks as canUse in the same order, with its own log event names, so the goal ends as
    * soon as any entry condition fails.
    */
   public boolean canContinueToUse() {
      if (!this.mob.canExecuteCrewDependentLogic()) {
         return false;
      } else if (this.hasPositionTarget()) {
         return false;
      } else {
         net.minecraft.world.entity.LivingEntity target = this.mob.getHywTarget();
         if (target != null && target.isAlive()) {
            if (NavyAttackMoveBoardingGoal.isReservedCrew(this.mob)) {
               return this.mob.isValidOrForcedAttackTarget(target) && this.canAttackTargetFromCurrentPosition(target);
            } else {
               boolean moveAttackTargetAllowed = this.refreshMoveAttackPursuitReachability(target);
               if (this.mob.isFormationMoveFirstStageActive()) {
                  return false;
               } else if (!moveAttackTargetAllowed) {
                  this.logMoveAttackNavGate("canContinue_blocked_unreachable", target, false);
                  return false;
               } else {
                  return !this.shouldKeepFormationRouteBeforeMeleeAttack(target);
               }
            }
         } else {
            this.mob.clearMoveAttackPursuitReachability();
            return false;
         }
      }
   }

   public void start() {
      // False keeps the mob's current forceMoveOnly while kite, strafe and home flags are reset.
      this.clearAutoCombatMovementState(false);
      boolean skipRotation = this.mob.shouldSkipBaseRotation();
      // A rotation-skipping unit that may not navigate does nothing on start; tick will stop its
      // movement.
      if (skipRotation && !this.allowNavigationWhileSkipping()) {
      } else {
         net.minecraft.world.entity.LivingEntity target = this.mob.getHywTarget();
         if (skipRotation) {
            if (this.mob.shouldFaceCombatTarget(target)) {
               this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            }
         } else {
            // Navigation is stopped unless CombatSurfaceOrders wants a paused pursuit toward this
            // target kept alive.
            if (!CombatSurfaceOrders.preservePausedPursuit(this.mob, target)) {
               this.mob.getNavigation().stop();
            }
            if (this.mob.shouldFaceCombatTarget(target)) {
               this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            }
         }
      }
   }

   @Override
   public void stop() {
      // Ends any water rescue, and forgets the repath throttle so the next start may path
      // immediately.
      NavyWaterRescue.of(this.mob).stopCombatRescue(this.mob);
      this.clearPursuitRepathState();
      this.clearAutoCombatMovementState(true);
      // As in start, a preserved paused pursuit keeps its navigation running after the goal ends.
      if (!CombatSurfaceOrders.preservePausedPursuit(
         this.mob,
         this.mob.getHywTarget()
      )) {
         this.mob.getNavigation().stop();
      }
   }

   public void tick() {
      // Pavise cover outranks everything and leaves all movement state untouched for this tick.
      if (this.mob.paviseCover.active()) {
         return;
      }
      // A position target is handled elsewhere: flags are cleared but navigation is left running.
      if (this.hasPositionTarget()) {
         this.clearAutoCombatMovementState(true);
         return;
      }
      if (this.mob.shouldPauseCombatMovementAfterTargetLoss()) {
         this.stopAutoCombatMovement(true);
         return;
      }
      boolean skipRotation = this.mob.shouldSkipBaseRotation();
      // Only spinning or whirlwinding units keep moving while base rotation is skipped; everyone
      // else halts.
      if (skipRotation && !this.allowNavigationWhileSkipping()) {
         this.stopAutoCombatMovement(true);
         return;
      }
      net.minecraft.world.entity.LivingEntity target = this.mob.getHywTarget();
      if (target == null) {
         this.clearAutoCombatMovementState(true);
         return;
      }
      // A dead target, or one no longer valid or forced, falls through to clearInvalidTarget at
      // the end.
      if (target.isAlive() && this.mob.isValidOrForcedAttackTarget(target)) {
         // Reserved crew stand still every tick and at most turn to face the target.
         if (NavyAttackMoveBoardingGoal.isReservedCrew(this.mob)) {
            this.stopAutoCombatMovement(true);
            if (this.mob.shouldFaceCombatTarget(target)) {
               this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            }
            return;
         }
         // Pursuit permission is refreshed every tick, but it only blocks the goal when the mob
         // also cannot stop and attack from here.
         boolean moveAttackTargetAllowed = this.refreshMoveAttackPursuitReachability(target);
         // Melee units keep no kite or strafe state between ticks.
         if (!this.isAutoCombatRangedUnit()) {
            this.clearAutoCombatMovementState(true);
         }
         // A priority-1 move command overrides combat movement, and the target is not even faced.
         if (this.isStrictMoveCommandActive()) {
            this.clearAutoCombatMovementState(true);
            return;
         }
         double distanceSq = this.mob.distanceToSqr(target.getX(), target.getY(), target.getZ());
         boolean withinAttackRange = this.isWithinAttackRange(target, distanceSq);
         // Melee means not a RangedAttackMob at all, or a melee-capable ranged attacker that is
         // currently not using ranged.
         boolean isMeleeUnit = !(this.mob instanceof RangedAttackMob)
            || this.mob instanceof MeleeCapableRangedAttacker meleeCapable && !meleeCapable.isUsingRanged();
         // Facing range applies only to melee units when usingBetterCombat is false; inside it the
         // mob halts to face the target even if it cannot hit yet.
         boolean withinMeleeFacingRange = isMeleeUnit && !this.mob.usingBetterCombat() && this.mob.isTargetWithinCombatFacingRange(target);
         boolean canAttackFromHere = isMeleeUnit ? this.mob.canFireAtTarget(target) : this.mob.canPrepareRangedAttackAtTarget(target);
         // Stopping needs all of: inside attack range; able to fire (melee) or prepare a shot
         // (ranged); and, for melee, no obstruction.
         boolean canStopForAttack = withinAttackRange && canAttackFromHere && (!isMeleeUnit || !this.mob.isMeleeAttackObstructed(target));
         // A melee unit that must cross water to reach the target keeps moving instead of stopping to face it.
         if (isMeleeUnit && !canStopForAttack && CombatSurfaceTarget.requiresNavalMovement(
            this.mob,
            CombatSurfaceTarget.capture(target)
         )) {
            withinMeleeFacingRange = false;
         }
         // An unreachable target is still fought when the mob can stop and attack from here; only
         // moving toward it is refused.
         if (!moveAttackTargetAllowed && !canStopForAttack) {
            this.logMoveAttackNavGate("tick_blocked_unreachable", target, false);
            this.clearAutoCombatMovementState(true);
            return;
         } else {
            if (this.mob.shouldFaceCombatTarget(target)) {
               this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            }

            // Holding units never chase. They stay put at a custom held position, walk back to a
            // home outside arrival distance, or stop.
            if (this.mob.commandHold() || this.mob.isHolding()) {
               this.clearAutoCombatMovementState(true);
               if (this.mob.usesCustomHeldPosition()) {
                  return;
               }

               if (this.mob.getHomePosition() != null && !this.mob.shouldIgnoreHomePosition()) {
                  double arrivalDistance = this.homeArrivalDistance();
                  double arrivalDistanceSq = arrivalDistance * arrivalDistance;
                  BlockPos navigationHome = this.mob.resolveNavigationTarget(this.mob.getHomePosition());
                  // Both points are taken in the home position's coordinate space, using the home
                  // block's bottom centre. For example, arrival distance 2 gives a threshold of 4;
                  // being 1.5 east and 1.5 up gives 2.25 + 2.25 = 4.5, so the mob returns home.
                  Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, navigationHome);
                  double dx = currentPos.x - (navigationHome.getX() + 0.5);
                  double dy = currentPos.y - navigationHome.getY();
                  double dz = currentPos.z - (navigationHome.getZ() + 0.5);
                  double distanceToHomeSq = dx * dx + dy * dy + dz * dz;
                  if (distanceToHomeSq > arrivalDistanceSq) {
                     this.returnToHome();
                     return;
                  }
               }
               this.mob.getNavigation().stop();
               return;
            } else if (this.mob.shouldDeferPursuitInFormationMoveAttack() && !withinAttackRange) {
               this.clearAutoCombatMovementState(true);
               return;
            } else if (this.mob.shouldUseMountedSiegeLookOnlyCombat(target)) {
               this.stopAutoCombatMovement(true);
               return;
            } else if (this.mob.shouldMaintainCombatDistance()) {
               if (!this.mob.commandHold() && !this.mob.isHolding()) {
                  this.maintainCombatDistance();
               } else {
                  this.stopAutoCombatMovement(true);
               }
            } else if (this.isAutoCombatRangedUnit()) {
               if (!this.mob.commandHold() && !this.mob.isHolding()) {
                  this.handleAutoCombatRangedMovement(false);
               } else {
                  this.stopAutoCombatMovement(true);
               }
            } else if (canStopForAttack || withinMeleeFacingRange) {
               if (canStopForAttack || withinMeleeFacingRange) {
                  this.stopAutoCombatMovement(true);
               }

               // A stopped non-melee unit walks back home when its home is within attack reach of
               // the target, so it can still hit from there. This is skipped while a MoveGoal
               // command is active.
               if (this.mob.getHomePosition() != null && !this.mob.shouldIgnoreHomePosition()) {
                  double homeToTargetDistanceSq = this.distanceSqrFromHomeToTarget(this.mob.getHomePosition(), target);
                  if (!isMeleeUnit
                     && homeToTargetDistanceSq <= this.mob.getAttackReach() * this.mob.getAttackReach()
                     && (this.mob.getCurrentCommandedGoal() == null || !(this.mob.getCurrentCommandedGoal().goal instanceof MoveGoal))) {
                     this.returnToHome();
                  }
               }
            } else if (!this.mob.commandHold() && !this.mob.isHolding()) {
               this.pursueTarget();
            }

            // Validity is checked again after movement, and an invalid target is cleared before
            // the tick ends.
            net.minecraft.world.entity.LivingEntity currentTarget = this.mob.getHywTarget();
            if (currentTarget != null && !this.mob.isValidOrForcedAttackTarget(currentTarget)) {
               this.clearInvalidTarget();
            }

            return;
         }
      } else {
         this.clearInvalidTarget();
      }
   }

   /**
    * The arrival distance for the 3D home checks: a unit seated on a mount measures from its seat,
    * so its seat's height above the mount is added.
    */
   private double homeArrivalDistance() {
      Entity vehicle = this.mob.getVehicle();
      return this.mob.getArrivalDistance() + (vehicle == null ? 0.0D : this.mob.getY() - vehicle.getY());
   }

   /**
    * Puts both points in one frame. If home and target share a sub-level, the target is expressed
    * in home's space; otherwise home is projected to world coordinates and compared with the
    * target's world position.
    */
   private double distanceSqrFromHomeToTarget(BlockPos homePosition, net.minecraft.world.entity.LivingEntity target) {
      Vec3 homeCenter = Vec3.atCenterOf(homePosition);
      Vec3 targetPosition;
      if (SableEntityRotationCompat.isInSameSableSubLevel(this.mob.level(), homeCenter, target)) {
         targetPosition = SableEntityRotationCompat.getEntityPositionInTargetSpace(target, homeCenter);
      } else {
         homeCenter = SableEntityRotationCompat.projectCommandPositionToWorld(this.mob.level(), homeCenter);
         targetPosition = target.position();
      }

      double dx = homeCenter.x - targetPosition.x;
      double dy = homeCenter.y - targetPosition.y;
      double dz = homeCenter.z - targetPosition.z;
      return dx * dx + dy * dy + dz * dz;
   }

   /**
    * Resets this goal's retreat and strafe state and the wander-edge, kite-edge and returning-home
    * flags on the mob. forceMoveOnly is cleared only when the argument is true.
    */
   private void clearAutoCombatMovementState(boolean clearForceMoveOnly) {
      this.retreating = false;
      this.retreatTarget = null;
      this.mob.setWanderEdgeGuardActive(false);
      this.mob.setKiteEdgeGuardActive(false);
      this.mob.setReturningHomeMovement(false);
      this.resetStrafing();
      if (clearForceMoveOnly) {
         this.mob.setForceMoveOnly(false);
      }
   }

   private void stopAutoCombatMovement(boolean clearForceMoveOnly) {
      this.clearAutoCombatMovementState(clearForceMoveOnly);
      this.mob.getNavigation().stop();
   }

   /**
    * Navigation keeps running while any MoveGoal command is active, so the commanded move
    * continues. The loss is marked before both the custom and the vanilla targets are nulled.
    */
   private void clearInvalidTarget() {
      this.clearAutoCombatMovementState(true);
      if (!this.hasActiveCommandedMovementGoal()) {
         this.mob.getNavigation().stop();
      }

      this.mob.markCombatTargetLost();
      this.mob.setHywTarget(null);
      this.mob.setTarget(null);
   }

   /**
    * Only a MoveGoal at priority 1 counts as strict; MoveGoals at other priorities still let
    * combat movement run.
    */
   private boolean isStrictMoveCommandActive() {
      PrioritizedGoal commandedGoal = this.mob.getCurrentCommandedGoal();
      return commandedGoal != null && commandedGoal.goal instanceof MoveGoal && commandedGoal.priority == 1;
   }

   private boolean hasActiveCommandedMovementGoal() {
      PrioritizedGoal commandedGoal = this.mob.getCurrentCommandedGoal();
      return commandedGoal != null && commandedGoal.goal instanceof MoveGoal;
   }

   /**
    * Zeroes leftover strafe input so the mob does not keep drifting sideways. A
    * LadderAwareMoveControl keeps its own strafe state and is cleared through it.
    */
   private void clearPendingStrafeInput() {
      if (this.mob.getMoveControl() instanceof LadderAwareMoveControl ladderAwareMoveControl) {
         ladderAwareMoveControl.clearStrafeState();
      } else {
         this.mob.setZza(0.0F);
         this.mob.setXxa(0.0F);
      }
   }

   /**
    * Re-reads the same gates tick applies, because handleAutoCombatRangedMovement fetches the
    * target afresh.
    */
   private boolean shouldHandleAutoCombatRangedMovement(net.minecraft.world.entity.LivingEntity target) {
      return target != null
         && target.isAlive()
         && this.isAutoCombatRangedUnit()
         && !this.isStrictMoveCommandActive()
         && this.mob.isValidOrForcedAttackTarget(target);
   }

   /**
    * A target attackable from the current position is always allowed. Otherwise pursuit is allowed
    * only for the current forced target or when CombatSurfaceOrders.mayPursue agrees. The result
    * is stored on the mob and returned.
    */
   private boolean refreshMoveAttackPursuitReachability(net.minecraft.world.entity.LivingEntity target) {
      if (target != null && target.isAlive() && !target.isRemoved()) {
         long gameTime = this.mob.level().getGameTime();
         if (this.canAttackTargetFromCurrentPosition(target)) {
            this.moveAttackReachFailureSince = Long.MIN_VALUE;
            return this.rememberMoveAttackPursuitReachability(target, true, gameTime, "attack_from_current_position");
         } else {
            boolean permitted = this.mob.isCurrentForcedAttackTarget(target) || CombatSurfaceOrders.mayPursue(this.mob, target);
            return this.rememberMoveAttackPursuitReachability(target, permitted, gameTime, "connected_region_permission");
         }
      } else {
         this.moveAttackReachCheckTarget = null;
         this.moveAttackReachFailureSince = Long.MIN_VALUE;
         this.nextMoveAttackReachCheckTick = Long.MIN_VALUE;
         this.mob.clearMoveAttackPursuitReachability();
         return false;
      }
   }

   private boolean rememberMoveAttackPursuitReachability(
      net.minecraft.world.entity.LivingEntity target, boolean allowed, long gameTime, String reason
   ) {
      this.moveAttackReachCheckTarget = target;
      // The next check is 20 ticks out plus 0 to 4 spread by entity id; for example, id 12 at tick
      // 1000 gives 1022. floorMod keeps negative ids in the 0 to 4 range.
      this.nextMoveAttackReachCheckTick = gameTime + 20L + Math.floorMod(this.mob.getId(), 5);
      this.mob.setMoveAttackPursuitReachability(target, allowed);
      this.logMoveAttackNavGate("reachability_" + reason, target, allowed);
      return allowed;
   }

   private boolean canAttackTargetFromCurrentPosition(net.minecraft.world.entity.LivingEntity target) {
      return CombatTargetAccess.canAttackNow(this.mob, target);
   }

   private boolean hasUsableCurrentPursuitPath(net.minecraft.world.entity.LivingEntity target) {
      // A mounted mob is moved by its Mob vehicle, so that entity's navigation is the one
      // inspected.
      Entity pathingEntity = this.mob.getVehicle() instanceof Mob ? this.mob.getVehicle() : this.mob;
      if (pathingEntity instanceof Mob pathingMob) {
         PathNavigation navigation = pathingMob.getNavigation();
         // Usable means a path is in progress, not stuck, and judged to end at the living target.
         return navigation != null
            && navigation.isInProgress()
            && !navigation.isStuck()
            && NavigationReachabilityUtil.isLivingTargetPathReachable(pathingMob, target, navigation.getPath());
      } else {
         return false;
      }
   }

   private boolean canCreateReachablePathToMoveAttackTarget(net.minecraft.world.entity.LivingEntity target) {
      Entity pathingEntity = this.mob.getVehicle() instanceof Mob ? this.mob.getVehicle() : this.mob;
      if (pathingEntity instanceof Mob pathingMob && pathingMob.getNavigation() != null) {
         try {
            // Builds a trial path without changing the live navigation, wrapped by
            // ReturnableGround.duringPursuit.
            Path path = ReturnableGround.duringPursuit(
               pathingMob,
               target,
               () -> NavigationReachabilityUtil.createLivingTargetPathWithoutMutatingNavigation(pathingMob, target)
            );
            boolean reachable = NavigationReachabilityUtil.isLivingTargetPathReachable(pathingMob, target, path);
            // When a returnable pursuit check is needed, the path end must also lie within
            // returnHeight vertically of the target's body (its vehicle if mounted). For example,
            // an end at y 64 against a body at y 70 with returnHeight 4 fails.
            if (reachable && this.mob.needsReturnablePursuitCheck(target)) {
               Entity targetBody = target.getVehicle() == null ? target : target.getVehicle();
               reachable = Math.abs(path.getEndNode().y - targetBody.getY()) <= ReturnableGround.returnHeight(this.mob);
            }

            // A path that Path.canReach accepts but that failed the checks above is logged as an
            // endpoint mismatch.
            if (!reachable && path != null && path.canReach()) {
               this.logMoveAttackNavGate("path_check_endpoint_mismatch", target, false);
            }

            return reachable;
         } catch (RuntimeException | LinkageError ignored) {
            this.logMoveAttackNavGate("path_check_exception", target, false);
            return false;
         }
      } else {
         this.logMoveAttackNavGate("path_check_no_pathing_mob", target, false);
         return false;
      }
   }

   private void logMoveAttackNavGate(String event, net.minecraft.world.entity.LivingEntity target, boolean allowed) {
      // Logs only when the debug flag is on, on the server side, and while a move-attack command
      // is active; the null checks keep it callable in any state.
      if (HywLogger.ENABLE_MOVE_ATTACK_NAV_DEBUG && this.mob != null && this.mob.level() != null && !this.mob.level().isClientSide() && this.mob.isMoveAttackCommandActive()) {
         this.mob.logMoveAttackNavEvent("BaseCombatEntityAttackGoal." + event, target, allowed);
      }
   }

   private void pursueTarget() {
      // A charge attempt is made every time pursuit runs, even on ticks when the repath throttle
      // issues no new path.
      this.mob.tryStartGenericCharge();
      this.clearAutoCombatMovementState(false);
      net.minecraft.world.entity.LivingEntity target = this.mob.getHywTarget();
      if (target == null) {
         this.clearPursuitRepathState();
      } else {
         Vec3 logicalTarget = SableEntityRotationCompat.getEntityLogicalPosition(target);
         // The movement test compares navigation points, not logical points, since only the
         // navigation point is sent to moveTo.
         Vec3 navigationTarget = this.mob.resolveNavigationTarget(logicalTarget);
         long gameTime = this.mob.level().getGameTime();
         boolean targetChanged = this.pursuitPathTarget != target;
         // More than 1.0 squared means the point moved over one block since the last path; a null
         // last point always counts as moved.
         boolean targetMoved = this.lastPursuitNavigationTarget == null
            || this.lastPursuitNavigationTarget.distanceToSqr(navigationTarget) > 1.0D;
         boolean navigationNeedsPath = this.mob.getNavigation().isDone() || this.mob.getNavigation().isStuck();
         // Repath only after the throttle interval, and only when something actually changed.
         if (targetChanged || gameTime >= this.nextPursuitRepathTick) {
            if (targetChanged || targetMoved || navigationNeedsPath) {
               this.pursuitPathTarget = target;
               this.lastPursuitNavigationTarget = navigationTarget;
               // Each new path pushes the next allowed repath 5 to 10 ticks ahead; for example, at
               // tick 200 with a random 3 the next one is allowed at tick 208.
               this.nextPursuitRepathTick = gameTime + 5L + this.mob.getRandom().nextInt(6);
               // Same test as navigationNeedsPath, taken before moveTo changes the navigation, so
               // an idle or stuck navigation also triggers direct movement.
               boolean shouldEnterDirect = this.mob.getNavigation().isDone() || this.mob.getNavigation().isStuck();
               this.mob.logMoveAttackNavigationWrite("BaseCombatEntityAttackGoal.pursueTarget", navigationTarget, this.speedTowardsTarget);
               this.moveTowardsEnemy(target, logicalTarget, navigationTarget, shouldEnterDirect);
            }
         }
      }
   }

   /**
    * Long.MIN_VALUE makes the next pursueTarget call eligible to repath immediately.
    */
   private void clearPursuitRepathState() {
      this.pursuitPathTarget = null;
      this.lastPursuitNavigationTarget = null;
      this.nextPursuitRepathTick = Long.MIN_VALUE;
   }

   /**
    * A null target never defers; otherwise the goal defers while formation move-attack wants it
    * and the target is out of attack range.
    */
   private boolean shouldKeepFormationRouteBeforeMeleeAttack(net.minecraft.world.entity.LivingEntity target) {
      return target == null
         ? false
         : this.mob.shouldDeferPursuitInFormationMoveAttack()
            && !this.isWithinAttackRange(target, this.mob.distanceToSqr(target.getX(), target.getY(), target.getZ()));
   }

   private boolean isWithinAttackRange(net.minecraft.world.entity.LivingEntity target, double distanceSq) {
      return this.mob.isTargetWithinAttackRange(target);
   }

   private void maintainCombatDistance() {
      // The kiting variant of the ranged handling also permits retreating straight away when the
      // target is too close.
      this.handleAutoCombatRangedMovement(true);
   }

   /**
    * Order of precedence: retreat, advance when the mob cannot shoot from here, stand still when
    * wander is suppressed, otherwise strafe.
    */
   private void handleAutoCombatRangedMovement(boolean allowDirectRetreat) {
      net.minecraft.world.entity.LivingEntity target = this.mob.getHywTarget();
      // If the gates fail, all flags including forceMoveOnly are cleared, but navigation is not
      // stopped.
      if (!this.shouldHandleAutoCombatRangedMovement(target)) {
         this.clearAutoCombatMovementState(true);
      } else {
         if (this.retreatTarget != target) {
            this.retreatTarget = target;
            this.retreating = false;
            this.resetStrafing();
         }

         double minDistance = Math.max(0.0D, this.mob.getAutoCombatMinDistance());
         // Retreat stop is never below the minimum, giving hysteresis. With min 4 and stop 7,
         // retreat starts at distance 3 (9 < 16), continues through 5 and 6, and ends at 7 (49 >=
         // 49).
         double retreatStopDistance = Math.max(minDistance, this.mob.getAutoCombatRetreatStopDistance());
         double distanceSq = this.mob.distanceToSqr(target);
         double minDistanceSq = minDistance * minDistance;
         double retreatStopDistanceSq = retreatStopDistance * retreatStopDistance;
         boolean canAttackFromHere = this.mob.isTargetWithinAttackRange(target) && this.mob.canPrepareRangedAttackAtTarget(target);
         boolean suppressWanderBehavior = this.mob.shouldSuppressWanderBehavior();
         // A latched retreat is dropped when this call disallows it or the mob no longer wants to
         // retreat.
         if (this.retreating && (!allowDirectRetreat || !this.mob.shouldRetreatFromTarget())) {
            this.retreating = false;
         }

         if (this.retreating && distanceSq >= retreatStopDistanceSq) {
            this.retreating = false;
         }

         if (allowDirectRetreat && !this.retreating && distanceSq < minDistanceSq) {
            // Too close but not allowed to retreat: the mob stands still instead of strafing or
            // advancing.
            if (!this.mob.shouldRetreatFromTarget()) {
               this.stopAutoCombatMovement(true);
               return;
            }

            this.retreating = true;
         }

         if (this.retreating) {
            this.resetStrafing();
            // Retreat is a fixed horizontal step straight away from the target at the mob's own
            // height, at least 0.5 blocks. For example, a target 3 blocks due west with step 2
            // gives a point 2 blocks further east.
            double dx = this.mob.getX() - target.getX();
            double dz = this.mob.getZ() - target.getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            // Standing on the target's exact column gives no direction to flee, so movement and
            // the kite edge guard stop instead.
            if (len > 1.0E-4) {
               dx /= len;
               dz /= len;
               double retreatStep = Math.max(0.5D, this.mob.getAutoCombatRetreatStep());
               double destX = this.mob.getX() + dx * retreatStep;
               double destZ = this.mob.getZ() + dz * retreatStep;
               this.mob.setKiteEdgeGuardActive(true);
               this.mob.setForceMoveOnly(true);
               CombatSurfaceOrders.moveLocalRetreat(this.mob, target, new Vec3(destX, this.mob.getY(), destZ), this.speedTowardsTarget);
            } else {
               this.mob.setKiteEdgeGuardActive(false);
               this.mob.setForceMoveOnly(false);
               this.mob.getNavigation().stop();
            }
         } else if (!canAttackFromHere) {
            this.resetStrafing();
            this.mob.setWanderEdgeGuardActive(false);
            this.mob.setForceMoveOnly(true);
            Vec3 logicalTarget = SableEntityRotationCompat.getEntityLogicalPosition(target);
            Vec3 navigationTarget = this.mob.resolveNavigationTarget(logicalTarget);
            boolean shouldEnterDirect = this.mob.getNavigation().isDone() || this.mob.getNavigation().isStuck();
            this.mob.logMoveAttackNavigationWrite("BaseCombatEntityAttackGoal.rangedAdvance", navigationTarget, this.speedTowardsTarget);
            this.moveTowardsEnemy(target, logicalTarget, navigationTarget, shouldEnterDirect);
         } else if (suppressWanderBehavior) {
            this.stopAutoCombatMovement(true);
         } else {
            this.strafeAroundTarget();
         }
      }
   }

   private void strafeAroundTarget() {
      this.mob.stopCrossDomainMovement();
      this.mob.setWanderEdgeGuardActive(true);
      this.mob.setForceMoveOnly(false);
      // Navigation is stopped every tick so that only the strafe input moves the mob.
      this.mob.getNavigation().stop();
      if (this.strafingTime < 0) {
         this.strafingTime = 0;
         this.strafingClockwise = this.mob.getRandom().nextBoolean();
      } else {
         this.strafingTime++;
      }

      // Every 20 ticks there is a 30% chance to reverse direction, and the counter restarts.
      if (this.strafingTime >= 20) {
         if (this.mob.getRandom().nextFloat() < 0.3F) {
            this.strafingClockwise = !this.strafingClockwise;
         }

         this.strafingTime = 0;
      }

      // Direction comes from the target's resolved navigation point, read again from the mob.
      Vec3 targetPosition = this.mob.resolveNavigationTarget(SableEntityRotationCompat.getEntityLogicalPosition(this.mob.getHywTarget()));
      double dx = targetPosition.x - this.mob.getX();
      double dz = targetPosition.z - this.mob.getZ();
      double length = Math.sqrt(dx * dx + dz * dz);
      // A target on the mob's own column gives no tangent, so pending strafe input is cleared
      // instead.
      if (length < 1.0E-4) {
         this.clearPendingStrafeInput();
      } else {
         double direction = this.strafingClockwise ? 0.5 : -0.5;
         // Tangent to the circle around the target, rotated into the mob's local frame.
         double tangentX = dz / length * direction;
         double tangentZ = -dx / length * direction;
         // Rotates the world tangent into the mob's facing. For example, with yaw 0, the target
         // due +z (dx 0, dz 1) and clockwise, the tangent is (0.5, 0), giving forward 0 and right
         // 0.5.
         double yaw = Math.toRadians(this.mob.getYRot());
         float forward = (float)(-tangentX * Math.sin(yaw) + tangentZ * Math.cos(yaw));
         float right = (float)(tangentX * Math.cos(yaw) + tangentZ * Math.sin(yaw));
         this.mob.getMoveControl().strafe(forward, right);
      }
   }

   private void resetStrafing() {
      this.strafingTime = -1;
      this.strafingClockwise = false;
      this.clearPendingStrafeInput();
   }

   private void returnToHome() {
      // With automatic return disallowed, the mob drops every active movement intent instead of
      // heading home.
      if (!this.mob.allowsAutomaticReturnToHome()) {
         this.stopAutoCombatMovement(true);
         this.mob.stopActiveMovementIntent();
      } else {
         CombatSurfaceTarget surfaceHome = CombatSurfaceOrders.home(this.mob);
         CombatSurfaceTarget origin = CombatSurfaceTarget.capture(this.mob);
         // Non-galley mobs use the naval route when their own surface cannot be captured, when
         // they have a navy home anchor, or when reaching home needs naval movement; otherwise
         // they walk to the home block.
         if (!(this.mob instanceof AbstractGalleyEntity)
            && (
               origin == null
                  || this.mob.getNavyHomeAnchor() != null
                  || surfaceHome != null && CombatSurfaceTarget.requiresNavalMovement(this.mob, surfaceHome)
            )) {
            Vec3 point = surfaceHome == null ? null : surfaceHome.position(this.mob.level());
            // Arrival needs the same surface as home and the deck-aware body within arrival
            // distance of the home point.
            boolean arrived = origin != null
               && surfaceHome != null
               && origin.sameSurface(surfaceHome)
               && point != null
               && DeckTraversal.body(this.mob).position().distanceToSqr(point) <= this.mob.getArrivalDistance()
                  * this.mob.getArrivalDistance();
            this.clearAutoCombatMovementState(false);
            if (!arrived) {
               CombatSurfaceOrders.moveHomeIfNaval(this.mob, this.speedTowardsTarget);
            } else {
               CombatSurfaceOrders.stopOwnedPoint(this.mob);
            }

            this.mob.setReturningHomeMovement(!arrived);
            // forceMoveOnly stays on only while the mob is still travelling, its navigation is
            // running, and it fights at range.
            this.mob.setForceMoveOnly(
               !arrived
                  && !this.mob.getNavigation().isDone()
                  && this.mob instanceof RangedAttackMob
                  && (!(this.mob instanceof MeleeCapableRangedAttacker meleeCapable) || meleeCapable.isUsingRanged())
            );
         } else if (this.mob.getHomePosition() != null) {
            BlockPos navigationHome = this.mob.resolveNavigationTarget(this.mob.getHomePosition());
            // Compares against the home block's bottom centre, as the hold branch in tick does.
            double homeX = navigationHome.getX() + 0.5;
            double homeY = navigationHome.getY();
            double homeZ = navigationHome.getZ() + 0.5;
            Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, navigationHome);
            double dx = currentPos.x - homeX;
            double dy = currentPos.y - homeY;
            double dz = currentPos.z - homeZ;
            double distanceToHomeSq = dx * dx + dy * dy + dz * dz;
            double arrivalDistance = this.homeArrivalDistance();
            double arrivalDistanceSq = arrivalDistance * arrivalDistance;
            if (distanceToHomeSq > arrivalDistanceSq) {
               this.clearAutoCombatMovementState(false);
               this.mob.setReturningHomeMovement(true);
               if (this.mob instanceof RangedAttackMob
                  && (!(this.mob instanceof MeleeCapableRangedAttacker meleeCapable) || meleeCapable.isUsingRanged())) {
                  this.mob.setForceMoveOnly(true);
               } else {
                  this.mob.setForceMoveOnly(false);
               }

               Vec3 logicalHome = Vec3.atCenterOf(this.mob.getHomePosition());
               Vec3 navigationTarget = this.mob.resolveNavigationTarget(logicalHome);
               boolean shouldEnterDirect = this.mob.getNavigation().isDone() || this.mob.getNavigation().isStuck();
               // BaseCombatNavigation gets its automatic-ground move; any other navigation gets
               // plain moveTo.
               boolean started = this.mob.getNavigation() instanceof BaseCombatNavigation navigation
                  ? navigation.moveToAutomaticGround(navigationTarget.x, navigationTarget.y, navigationTarget.z, this.speedTowardsTarget)
                  : this.mob.getNavigation().moveTo(navigationTarget.x, navigationTarget.y, navigationTarget.z, this.speedTowardsTarget);
               // Direct movement is the fallback when navigation was idle or stuck before the
               // call, refused the path, or ended or stuck right after it.
               if (shouldEnterDirect || !started || this.mob.getNavigation().isDone() || this.mob.getNavigation().isStuck()) {
                  this.startDirectMovementIfUseful(logicalHome);
               }
            } else {
               // Within arrival distance, home travel ends and cross-domain movement stops.
               this.mob.setReturningHomeMovement(false);
               this.mob.stopCrossDomainMovement();
               this.mob.setForceMoveOnly(false);
            }
         }
      }
   }

   private void startDirectMovementIfUseful(Vec3 logicalTarget) {
      // A null target is ignored, so callers need no check of their own.
      if (logicalTarget != null) {
         this.mob.logMoveAttackNavigationWrite("BaseCombatEntityAttackGoal.directResolved", logicalTarget, this.speedTowardsTarget);
         this.mob.updateDirectResolvedMovement(logicalTarget, this.speedTowardsTarget);
      }
   }

   private void moveTowardsEnemy(
      net.minecraft.world.entity.LivingEntity target, Vec3 logicalTarget, Vec3 navigationTarget, boolean shouldEnterDirect
   ) {
      // Naval movement takes over whenever CombatSurfaceOrders handles it; otherwise a ground path
      // is requested inside ReturnableGround.duringPursuit, with the same direct-movement fallback
      // as returnToHome.
      if (!CombatSurfaceOrders.moveIfNaval(this.mob, target, this.speedTowardsTarget)) {
         ReturnableGround.duringPursuit(
            this.mob,
            target,
            () -> {
               boolean started = this.mob.getNavigation().moveTo(navigationTarget.x, navigationTarget.y, navigationTarget.z, this.speedTowardsTarget);
               if (shouldEnterDirect || !started || this.mob.getNavigation().isDone() || this.mob.getNavigation().isStuck()) {
                  this.startDirectMovementIfUseful(logicalTarget);
               }

               return started;
            }
         );
      }
   }

   private boolean allowNavigationWhileSkipping() {
      // Only a spinning BanditExecutionerEntity or a whirlwinding DesertRaiderBossEntity may keep
      // moving while base rotation is skipped.
      return this.mob instanceof BanditExecutionerEntity axeman && axeman.isSpinning()
         || this.mob instanceof DesertRaiderBossEntity boss && boss.isWhirlwind();
   }

   /**
    * Needs ranged movement allowed and the auto-combat strategy. SiegeUnits, and melee-capable
    * attackers currently in melee, never count.
    */
   private boolean isAutoCombatRangedUnit() {
      if (!this.mob.allowsRangedCombatMovement()) {
         return false;
      } else if (!this.mob.isAutoCombatStrategy()) {
         return false;
      } else if (this.mob instanceof RangedAttackMob && !(this.mob instanceof SiegeUnit)) {
         return this.mob instanceof MeleeCapableRangedAttacker meleeCapable && !meleeCapable.isUsingRanged() ? false : true;
      } else {
         return false;
      }
   }

   private boolean hasPositionTarget() {
      // Only PositionAttackable mobs can hold one; canUse, canContinueToUse and tick all yield to
      // it.
      return this.mob instanceof PositionAttackable positionAttackable && positionAttackable.hasPositionTarget();
   }
}
