/*
 * Declares one method that gives a charge's damage as a float for an int level.
 */
package minelio.hundred_years_war.main.item;

/** Supplies the damage dealt by a charge. */
public interface ChargeDamageProvider
{
    float getChargeDamage(int level);
}
