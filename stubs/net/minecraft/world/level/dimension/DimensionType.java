// Stand-in for net.minecraft.world.level.dimension.DimensionType: a dimension's height range and sky/ceiling flags.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural, double coordinateScale,
                            int minY, int height, int logicalHeight) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, false, true, 1.0, -64, 384, 384);

    /** The folder of a dimension inside the world folder: the folder itself for the overworld, dimensions/<ns>/<path> otherwise. */
    public static java.nio.file.Path getStorageFolder(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, java.nio.file.Path worldFolder) {
        if (dimension == net.minecraft.world.level.Level.OVERWORLD) return worldFolder;
        if (dimension == net.minecraft.world.level.Level.END) return worldFolder.resolve("DIM1");
        if (dimension == net.minecraft.world.level.Level.NETHER) return worldFolder.resolve("DIM-1");
        return worldFolder.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

}
