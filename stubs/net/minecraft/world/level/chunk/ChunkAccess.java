// Stand-in for net.minecraft.world.level.chunk.ChunkAccess: the host type the mod compiles and runs against.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public abstract class ChunkAccess implements BlockGetter {
    public int getHeight() { return 384; }
    public int getMinBuildHeight() { return -64; }
}
