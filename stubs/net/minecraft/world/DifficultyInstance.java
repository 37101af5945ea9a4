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
    public float getEffectiveDifficulty() { return effectiveDifficulty; }
    public boolean isHarderThan(float value) { return effectiveDifficulty > value; }
    public float getSpecialMultiplier() { return effectiveDifficulty < 2.0F ? 0.0F : Math.min(1.0F, (effectiveDifficulty - 2.0F) / 2.0F); }
}
