// Stand-in for net.minecraft.core.SectionPos: 16x16x16 section coordinates with vanilla's 22/20/22-bit long packing.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    public static final int SECTION_SIZE = 16;

    SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) { return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }
    public static SectionPos of(Position p) { return new SectionPos(blockToSectionCoord(p.x()), blockToSectionCoord(p.y()), blockToSectionCoord(p.z())); }
    public static SectionPos of(long packed) { return new SectionPos(x(packed), y(packed), z(packed)); }

    public static long offset(long packed, Direction d) { return offset(packed, d.getStepX(), d.getStepY(), d.getStepZ()); }
    public static long offset(long packed, int dx, int dy, int dz) { return asLong(x(packed) + dx, y(packed) + dy, z(packed) + dz); }
    public static int blockToSectionCoord(int v) { return v >> 4; }
    public static int blockToSectionCoord(double v) { return (int) Math.floor(v) >> 4; }
    public static int sectionRelative(int v) { return v & 15; }
    public static short sectionRelativePos(BlockPos pos) {
        return (short) (sectionRelative(pos.getX()) << 8 | sectionRelative(pos.getZ()) << 4 | sectionRelative(pos.getY()));
    }
    public static int sectionRelativeX(short s) { return s >>> 8 & 15; }
    public static int sectionRelativeY(short s) { return s & 15; }
    public static int sectionRelativeZ(short s) { return s >>> 4 & 15; }
    public static int sectionToBlockCoord(int s) { return s << 4; }
    public static int sectionToBlockCoord(int s, int offset) { return (s << 4) + offset; }
    public static int x(long packed) { return (int) (packed << 0 >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }
    public static long asLong(BlockPos pos) { return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }
    public static long asLong(int x, int y, int z) {
        long l = 0L;
        l |= ((long) x & 4194303L) << 42;
        l |= (long) y & 1048575L;
        return l | ((long) z & 4194303L) << 20;
    }

    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
    public int minBlockX() { return sectionToBlockCoord(x()); }
    public int minBlockY() { return sectionToBlockCoord(y()); }
    public int minBlockZ() { return sectionToBlockCoord(z()); }
    public int relativeToBlockX(short s) { return minBlockX() + sectionRelativeX(s); }
    public int relativeToBlockY(short s) { return minBlockY() + sectionRelativeY(s); }
    public int relativeToBlockZ(short s) { return minBlockZ() + sectionRelativeZ(s); }
    public net.minecraft.world.level.ChunkPos chunk() { return new net.minecraft.world.level.ChunkPos(x(), z()); }
    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
    public BlockPos center() { return origin().offset(8, 8, 8); }
    public long asLong() { return asLong(x(), y(), z()); }
    @Override public SectionPos offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new SectionPos(x() + dx, y() + dy, z() + dz); }
}
