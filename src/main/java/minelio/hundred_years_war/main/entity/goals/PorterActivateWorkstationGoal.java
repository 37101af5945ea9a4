/*
 * Drives a porter to a transport workstation and keeps making it work while the porter stands
 * within three blocks of it. canUse picks or rechecks the target and refuses while the porter is
 * on hold or on strike. start paths to the block centre. tick either re-paths or, once close,
 * swings the arm and fires the workstation on two separate random countdowns. stop clears the
 * target and sets a search cooldown that canUse must count down before it searches again.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.PorterEntity;

public class PorterActivateWorkstationGoal extends Goal {
   private final PorterEntity transportWorker;
   private final int searchRange;
   private BlockPos targetWorkstation;
   /**
    * Ticks left before the next triggerWork call; it is refilled to 20–60 by resetWorkCooldown.
    */
   private int workCooldown;
   /**
    * Counted down once per canUse call, not once per tick; it is set to 40 by stop so a porter
    * does not search again straight away.
    */
   private int searchCooldown;
   /**
    * Ticks left before the next arm swing; it only counts down while the porter is in range.
    */
   private int armSwingCooldown;
   private static final int MIN_WORK_INTERVAL = 20;
   private static final int MAX_WORK_INTERVAL = 60;
   private static final int SEARCH_COOLDOWN = 40;
   private static final int ARM_SWING_INTERVAL = 10;
   private static final int ARM_SWING_RANDOMNESS = 2;
   private final Random random = new Random();

   public PorterActivateWorkstationGoal(PorterEntity transportWorker, int searchRange) {
      this.transportWorker = transportWorker;
      this.searchRange = searchRange;
      this.setFlags(EnumSet.of(Goal.Flag.MOVE));
   }

   @Override
   public boolean canUse() {
      if (!this.transportWorker.commandHold() && !this.transportWorker.isOnStrike()) {
         if (this.searchCooldown > 0) {
            this.searchCooldown--;
            return false;
         } else if (this.targetWorkstation != null && this.isWorkstationValid(this.targetWorkstation)) {
            return true;
         } else {
            // The search is delegated to the porter; a null result makes canUse return false.
            this.targetWorkstation = this.transportWorker.findNearestWorkstation();
            return this.targetWorkstation != null;
         }
      } else {
         return false;
      }
   }

   @Override
   public boolean canContinueToUse() {
      if (!this.transportWorker.commandHold() && !this.transportWorker.isOnStrike()) {
         return this.targetWorkstation != null && this.isWorkstationValid(this.targetWorkstation);
      } else {
         return false;
      }
   }

   /**
    * The position counts only if it still holds a TransportWorkstationBlockEntity, so a broken or
    * replaced block ends the goal through canContinueToUse.
    */
   private boolean isWorkstationValid(BlockPos pos) {
      if (this.transportWorker.level() == null) {
         return false;
      } else {
         BlockEntity blockEntity = this.transportWorker.level().getBlockEntity(pos);
         return blockEntity instanceof TransportWorkstationBlockEntity;
      }
   }

   @Override
   public void start() {
      if (this.targetWorkstation != null) {
         PathNavigation navigation = this.transportWorker.getNavigation();
         navigation.moveTo(
            this.targetWorkstation.getX() + 0.5,
            this.targetWorkstation.getY(),
            this.targetWorkstation.getZ() + 0.5,
            1.0
         );
         this.resetWorkCooldown();
         // nextInt(5) gives 0–4, so the first swing comes after 8 to 12 ticks.
         this.armSwingCooldown = 10 + this.random.nextInt(5) - 2;
      }
   }

   public void tick() {
      if (this.targetWorkstation != null) {
         double distanceToWorkstation = this.transportWorker
            .distanceToSqr(
               (double)this.targetWorkstation.getX() + 0.5, (double)this.targetWorkstation.getY(), (double)this.targetWorkstation.getZ() + 0.5
            );
         // The distance is squared, so 9.0 means within 3 blocks of the block centre.
         if (distanceToWorkstation <= 9.0) {
            if (this.armSwingCooldown > 0) {
               this.armSwingCooldown--;
            } else {
               this.transportWorker.swing(InteractionHand.MAIN_HAND);
               this.armSwingCooldown = 10 + this.random.nextInt(5) - 2;
            }

            if (this.workCooldown > 0) {
               this.workCooldown--;
            } else {
               this.triggerWorkstationWork();
               this.resetWorkCooldown();
            }

            // Stops the path every in-range tick so the porter stays put while working.
            this.transportWorker.getNavigation().stop();
         } else {
            PathNavigation navigation = this.transportWorker.getNavigation();
            // Re-paths only when the current path has ended, so a path still running is not
            // replaced each tick.
            if (navigation.isDone()) {
               navigation.moveTo(
                  this.targetWorkstation.getX() + 0.5, this.targetWorkstation.getY(), this.targetWorkstation.getZ() + 0.5, 1.0
               );
            }
         }
      }
   }

   private void resetWorkCooldown() {
      // nextInt(41) gives 0–40, so the next work comes after 20 to 60 ticks.
      this.workCooldown = 20 + this.transportWorker.getRandom().nextInt(41);
   }

   private void triggerWorkstationWork() {
      // Looks the block entity up again because it may have changed since the last validity check.
      BlockEntity blockEntity = this.transportWorker.level().getBlockEntity(this.targetWorkstation);
      if (blockEntity instanceof TransportWorkstationBlockEntity workstation) {
         workstation.triggerWork();
      }
   }

   @Override
   public void stop() {
      this.searchCooldown = 40;
      this.targetWorkstation = null;
      this.transportWorker.getNavigation().stop();
   }
}
