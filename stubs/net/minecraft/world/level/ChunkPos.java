// Stand-in for net.minecraft.world.level.ChunkPos: chunk coordinates with vanilla's long packing (x low 32 bits, z high).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Lacks vanilla's region helpers, rangeClosed and INVALID_CHUNK_POS.
 */
public class ChunkPos {
    public static final ChunkPos ZERO = new ChunkPos(0, 0);
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) { this.x = x; this.z = z; }

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public ChunkPos(long packed) { this(getX(packed), getZ(packed)); }

    public long toLong() { return asLong(x, z); }

    public static long asLong(int x, int z) { return (long) x & 4294967295L | ((long) z & 4294967295L) << 32; }

    public static long asLong(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getZ() >> 4); }

    public static int getX(long packed) { return (int) (packed & 4294967295L); }

    public static int getZ(long packed) { return (int) (packed >>> 32 & 4294967295L); }

    public int getMiddleBlockX() { return getBlockX(8); }

    public int getMiddleBlockZ() { return getBlockZ(8); }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    public int getMaxBlockX() { return getBlockX(15); }

    public int getMaxBlockZ() { return getBlockZ(15); }

    public int getBlockX(int offset) { return (x << 4) + offset; }

    public int getBlockZ(int offset) { return (z << 4) + offset; }

    public BlockPos getBlockAt(int dx, int y, int dz) { return new BlockPos(getBlockX(dx), y, getBlockZ(dz)); }

    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }

    public int getChessboardDistance(ChunkPos other) { return getChessboardDistance(other.x, other.z); }

    public int getChessboardDistance(int ox, int oz) { return Math.max(Math.abs(x - ox), Math.abs(z - oz)); }

    public int distanceSquared(ChunkPos other) { return distanceSquared(other.x, other.z); }

    public int distanceSquared(long packed) { return distanceSquared(getX(packed), getZ(packed)); }

    private int distanceSquared(int ox, int oz) { int dx = ox - x, dz = oz - z; return dx * dx + dz * dz; }

    @Override public int hashCode() { return hash(x, z); }

    public static int hash(int x, int z) { int i = 1664525 * x + 1013904223; int j = 1664525 * (z ^ -559038737) + 1013904223; return i ^ j; }

    @Override public boolean equals(Object o) { return this == o || o instanceof ChunkPos c && c.x == x && c.z == z; }

    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
