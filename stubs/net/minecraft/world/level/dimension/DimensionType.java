// Stand-in for net.minecraft.world.level.dimension.DimensionType: a dimension's height range and sky/ceiling flags.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural, double coordinateScale,
                            int minY, int height, int logicalHeight) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, false, true, 1.0, -64, 384, 384);

    public boolean piglinSafe() { return false; }

    public boolean bedWorks() { return natural; }
}
