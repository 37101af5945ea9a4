/*
 * Reads gameplay ticks from the overworld, so every dimension shares one clock, and measures
 * intervals between such readings.
 */
package minelio.hundred_years_war.main.simulation;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Gameplay time for server simulation systems, read from the overworld. */
public final class SimulationClock {
    public static final int TICKS_PER_SECOND = 20;
    public static final long UNSET = Long.MIN_VALUE;

    private SimulationClock() {
    }

    public static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    public static long now(ServerLevel level) {
        return now(level.getServer());
    }

    /**
     * A negative previous value, including UNSET, or a clock that went backwards gives 0;
     * elapsed(100, 40) gives 60.
     */
    public static long elapsed(long now, long previous) {
        return previous < 0L || now < previous ? 0L : now - previous;
    }
}
