// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage: the host type the mod compiles and runs against.
package net.minecraft.world.level.storage;

public class DimensionDataStorage {
}
