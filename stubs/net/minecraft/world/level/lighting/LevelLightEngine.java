// Stand-in for net.minecraft.world.level.lighting.LevelLightEngine: block and sky light (not computed; full light everywhere).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

public class LevelLightEngine {
    public static final LevelLightEngine EMPTY = new LevelLightEngine();

    public void checkBlock(BlockPos pos) {}

    public boolean hasLightWork() { return false; }

    public void updateSectionStatus(SectionPos pos, boolean empty) {}

    public void updateSectionStatus(BlockPos pos, boolean empty) { updateSectionStatus(SectionPos.of(pos), empty); }

    /**
     * Acts as full light everywhere; vanilla combines the stored sky and block light levels.
     */
    public int getRawBrightness(BlockPos pos, int skyDarkening) { return Math.max(0, 15 - skyDarkening); }

}
