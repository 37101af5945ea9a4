// Stand-in for net.minecraft.server.level.ColumnPos: a block column (x, z).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public record ColumnPos(int x, int z) {
    public ChunkPos toChunkPos() { return new ChunkPos(x >> 4, z >> 4); }

    public long toLong() { return asLong(x, z); }

    public static long asLong(int x, int z) { return (long) x & 4294967295L | ((long) z & 4294967295L) << 32; }

    public static int getX(long packed) { return (int) (packed & 4294967295L); }

    public static int getZ(long packed) { return (int) (packed >>> 32 & 4294967295L); }

    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
