/*
 * Pairs a goal with its priority as one immutable entry in a unit's goal queue.
 */
package minelio.hundred_years_war.main.entity.goals;

import net.minecraft.world.entity.ai.goal.Goal;

public class PrioritizedGoal {
   public final int priority;
   public final Goal goal;

   public PrioritizedGoal(int priority, Goal goal) {
      this.priority = priority;
      this.goal = goal;
   }
}
