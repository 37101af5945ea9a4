// Stand-in for net.minecraft.core.QuartPos: 4-block (biome quart) coordinate conversions.
package net.minecraft.core;

public final class QuartPos {

    private QuartPos() {}

    public static int fromBlock(int v) { return v >> 2; }
}
