/*
 * Limits how often each army may try to land units. begin must be called once per tick with the
 * current tick: it resets per-tick attempt counts and drops expired cooldowns. claim allows four
 * attempts per army per tick, and landed blocks that army's claims for the next five ticks.
 */
package minelio.hundred_years_war.main.army;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Limits landing attempts per army and tick, and spaces out successful landings.
 */
final class ArmyDeploymentBudget {
    private static final int ATTEMPTS_PER_TICK = 4;
    private static final int LANDING_INTERVAL_TICKS = 5;

    private final Map<UUID, Integer> attempts = new HashMap<>();
    private final Map<UUID, Long> nextLanding = new HashMap<>();
    private long now;

    void begin(long tick) {
        now = tick;
        attempts.clear();
        // Cooldowns ending at or before the current tick are dropped, because claim would allow
        // them anyway.
        nextLanding.values().removeIf(next -> next <= now);
    }

    boolean claim(UUID army) {
        // An army without a cooldown gets Long.MIN_VALUE, so this check always passes for it;
        // after landed at tick 100, claims fail until tick 105.
        if (now < nextLanding.getOrDefault(army, Long.MIN_VALUE)) return false;
        int used = attempts.getOrDefault(army, 0);
        if (used >= ATTEMPTS_PER_TICK) return false;
        attempts.put(army, used + 1);
        return true;
    }

    void landed(UUID army) {
        nextLanding.put(army, now + LANDING_INTERVAL_TICKS);
    }
}
