/*
 * Throttles boarding diagnostics on the server: state remembers the last state logged per entity
 * and channel and forwards only changes, or repeats older than 40 ticks, to event, which logs at
 * most 128 lines per level in each 20-tick window. Lines dropped over the budget are counted and
 * reported as one summary when the next event opens a new window. Both maps hold their keys
 * weakly, so entries go away once the entity or level is no longer referenced elsewhere.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * Server-side boarding diagnostics. Repeated states on a channel are logged at most once per
 * short interval; a per-level window caps how many events are logged.
 */
public final class NavyBoardingDebug {
    private static final long REPEAT_WINDOW = 40L;
    private static final long LOG_WINDOW = 20L;
    private static final int LOG_BUDGET = 128;

    /**
     * Per entity, the last logged state and its tick for each channel.
     */
    private static final Map<Entity, Map<String, Stamp>> STATES = new WeakHashMap<>();
    private static final Map<Level, Window> WINDOWS = new WeakHashMap<>();

    private NavyBoardingDebug() {
    }

    /// Clears a unit's cached channel state so the next state on it is logged again.
    static void forget(Entity entity, String channel) {
        var states = STATES.get(entity);
        if (states == null) return;
        states.remove(channel);
        if (states.isEmpty()) STATES.remove(entity);
    }

    public static void state(Entity entity, String channel, String state, Supplier<String> details) {
        if (!HywLogger.ENABLE_NAVY_BOARDING_DEBUG || entity.level().isClientSide) return;
        long tick = entity.level().getGameTime();
        var states = STATES.computeIfAbsent(entity, $ -> new HashMap<>());
        var previous = states.get(channel);
        // Example: state "A" logged at tick 100 is skipped until tick 140, while a different state
        // is logged at once.
        if (previous != null && previous.state.equals(state) && tick - previous.tick < REPEAT_WINDOW) return;
        states.put(channel, new Stamp(state, tick));
        event(entity, channel + ":" + state, details);
    }

    public static void event(Entity entity, String event, Supplier<String> details) {
        if (!HywLogger.ENABLE_NAVY_BOARDING_DEBUG || entity.level().isClientSide) return;
        var level = entity.level();
        long tick = level.getGameTime();
        var window = WINDOWS.computeIfAbsent(level, $ -> new Window());
        // A new window starts 20 ticks after the last one began, or when game time has gone
        // backwards.
        if (tick - window.tick >= LOG_WINDOW || tick < window.tick) {
            if (window.suppressed > 0) {
                HywLogger.LOGGER.info("[NavyBoarding] dimension={} suppressed={}",
                        level.dimension().location(), window.suppressed);
            }
            window.tick = tick;
            window.count = 0;
            window.suppressed = 0;
        }
        // The 129th and later events in a window are only counted.
        if (++window.count > LOG_BUDGET) {
            ++window.suppressed;
            return;
        }
        // details.get() runs only here, so skipped events never build their text.
        HywLogger.LOGGER.info("[NavyBoarding] tick={} dimension={} entity={} event={} {}",
                tick, level.dimension().location(), entity.getUUID(), event, details.get());
    }

    private static final class Window {
        long tick;
        int count;
        int suppressed;
    }

    private record Stamp(String state, long tick) {
    }
}
