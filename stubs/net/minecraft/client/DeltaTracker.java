// Stand-in for net.minecraft.client.DeltaTracker: how far the client is between two ticks.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 0.0F; }
        @Override public float getRealtimeDeltaTicks() { return 0.0F; }
    };

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();
}
