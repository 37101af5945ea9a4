// Stand-in for net.minecraft.world.DifficultyInstance: the local difficulty at a spot (the base difficulty only here).
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = base.ordinal();
    }

    public Difficulty getDifficulty() { return base; }
}
