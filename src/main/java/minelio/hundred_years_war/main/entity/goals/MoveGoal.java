/*
 * Empty marker interface, implemented by MarchFormationGoal to tag it as a movement goal.
 */
package minelio.hundred_years_war.main.entity.goals;

public interface MoveGoal {
}
