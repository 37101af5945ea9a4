/*
 * Lets a unit turn its horse on or off, gated by a cooldown counter. 600 ticks is 30 seconds at
 * the normal 20 ticks per second.
 */
package minelio.hundred_years_war.main.entity.utils;

/**
 * Units whose horse can be switched on and off, limited by a cooldown.
 */
public interface CavalryMountToggleable {
    int HORSE_TOGGLE_COOLDOWN_TICKS = 600;

    boolean isHorseEnabled();

    int getHorseToggleCooldownTicks();

    default boolean canToggleHorse() {
        return this.getHorseToggleCooldownTicks() <= 0;
    }

    /**
     * Does nothing by default. canToggleHorse reads only getHorseToggleCooldownTicks.
     */
    default void setClientHorseToggleCooldownTicks(int ticks) {
    }

    boolean setHorseEnabled(boolean enabled);
}
