// Stand-in for net.minecraft.world.level.lighting.LightEngine: one light layer (not computed).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public abstract class LightEngine {
    public static final int MAX_LEVEL = 15;

    /** Whether replacing one state by another may change light (emission or occlusion differ). */
    public static boolean hasDifferentLightProperties(net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState, net.minecraft.world.level.block.state.BlockState newState) {
        if (oldState == newState) return false;
        return oldState.getLightEmission() != newState.getLightEmission() || oldState.canOcclude() != newState.canOcclude()
                || oldState.propagatesSkylightDown(level, pos) != newState.propagatesSkylightDown(level, pos);
    }

    public void checkBlock(BlockPos pos) {}

    public boolean hasLightWork() { return false; }
}
