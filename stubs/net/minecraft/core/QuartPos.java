// Stand-in for net.minecraft.core.QuartPos: 4-block (biome quart) coordinate conversions.
package net.minecraft.core;

public final class QuartPos {
    public static final int BITS = 2;
    public static final int SIZE = 4;
    public static final int MASK = 3;

    private QuartPos() {}

    public static int fromBlock(int v) { return v >> 2; }
}
