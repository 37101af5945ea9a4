// Stand-in for net.minecraft.client.DeltaTracker: the partial tick between game ticks (the stand-in renders on tick boundaries).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return 0.0F;
        }
    };

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
