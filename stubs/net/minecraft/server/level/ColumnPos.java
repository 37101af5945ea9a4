// Stand-in for net.minecraft.server.level.ColumnPos: a block column (x, z).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public record ColumnPos(int x, int z) {
    public ChunkPos toChunkPos() { return new ChunkPos(x >> 4, z >> 4); }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
