// Stand-in for net.minecraft.world.level.lighting.ChunkSkyLightSources: per-column lowest sky-lit y (not tracked here).
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.BlockGetter;

public class ChunkSkyLightSources {
    public boolean update(BlockGetter level, int x, int y, int z) { return false; }

}
