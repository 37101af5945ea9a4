// Stand-in for net.minecraft.world.level.lighting.LightEngine: one light layer (not computed).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public abstract class LightEngine {
    public static final int MAX_LEVEL = 15;

    public int getLightValue(BlockPos pos) { return MAX_LEVEL; }

    public void checkBlock(BlockPos pos) {}

    public boolean hasLightWork() { return false; }
}
