// Stand-in for net.minecraft.world.level.pathfinder.Node: the host type the mod compiles and runs against.
package net.minecraft.world.level.pathfinder;

public class Node {
    // ---- appended by the entity helper: vanilla members PathNavigation uses ----
    public final int x;
    public final int y;
    public final int z;
    public PathType type = PathType.BLOCKED;
    public Node(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    public net.minecraft.core.BlockPos asBlockPos() { return new net.minecraft.core.BlockPos(x, y, z); }
    public net.minecraft.world.phys.Vec3 asVec3() { return new net.minecraft.world.phys.Vec3(x, y, z); }
    @Override public boolean equals(Object o) { return o instanceof Node n && x == n.x && y == n.y && z == n.z; }
    @Override public int hashCode() { return (y & 255) | (x & 32767) << 8 | (z & 32767) << 24 | (x < 0 ? Integer.MIN_VALUE : 0) | (z < 0 ? 32768 : 0); }
}
