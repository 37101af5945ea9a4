/*
 * Per-entity accessors for a knockback-immunity tick count and a pending knockback hurt-sound
 * flag.
 */
package minelio.hundred_years_war.main.utils;

public interface KnockbackImmunityTracker {
    int hyw$getKnockbackImmunityTicks();

    void hyw$setKnockbackImmunityTicks(int ticks);

    boolean hyw$consumePendingKnockbackHurtSound();

    void hyw$setPendingKnockbackHurtSound(boolean pendingKnockbackHurtSound);
}
