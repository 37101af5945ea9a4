/*
 * Lets a unit with both ranged and melee attacks switch modes and report its melee reach.
 */
package minelio.hundred_years_war.main.entity.utils;

public interface MeleeCapableRangedAttacker {

    /** Returns whether the unit is currently using its ranged attack. */
    boolean isUsingRanged();

    void setUsingRanged(boolean usingRanged);

    /** Returns the reach of the melee attack. */
    float getMeleeAttackReach();
}
