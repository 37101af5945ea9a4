// Stand-in for net.minecraft.world.level.pathfinder.Node: one path node (a block position) with A* costs and links.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class Node {
    public final int x;
    public final int y;
    public final int z;
    private final int hash;
    public int heapIdx = -1;
    public float g;
    public float h;
    public float f;
    public Node cameFrom;
    public boolean closed;
    public float walkedDistance;
    public float costMalus;
    public PathType type = PathType.BLOCKED;

    public Node(int x, int y, int z) { this.x = x; this.y = y; this.z = z; this.hash = createHash(x, y, z); }

    public static int createHash(int x, int y, int z) {
        return y & 0xFF | (x & 32767) << 8 | (z & 32767) << 24 | (x < 0 ? Integer.MIN_VALUE : 0) | (z < 0 ? 32768 : 0);
    }

    public float distanceTo(Node other) { float dx = other.x - x, dy = other.y - y, dz = other.z - z; return Mth.sqrt(dx * dx + dy * dy + dz * dz); }

    public float distanceTo(BlockPos pos) { float dx = pos.getX() - x, dy = pos.getY() - y, dz = pos.getZ() - z; return Mth.sqrt(dx * dx + dy * dy + dz * dz); }

    public float distanceToSqr(Node other) { float dx = other.x - x, dy = other.y - y, dz = other.z - z; return dx * dx + dy * dy + dz * dz; }

    public float distanceToSqr(BlockPos pos) { float dx = pos.getX() - x, dy = pos.getY() - y, dz = pos.getZ() - z; return dx * dx + dy * dy + dz * dz; }

    public float distanceManhattan(Node other) { return Math.abs(other.x - x) + Math.abs(other.y - y) + Math.abs(other.z - z); }

    public float distanceManhattan(BlockPos pos) { return Math.abs(pos.getX() - x) + Math.abs(pos.getY() - y) + Math.abs(pos.getZ() - z); }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }

    public boolean inOpenSet() { return heapIdx >= 0; }

    @Override public boolean equals(Object o) { return o instanceof Node n && hash == n.hash && x == n.x && y == n.y && z == n.z; }

    @Override public int hashCode() { return hash; }

    @Override public String toString() { return "Node{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
