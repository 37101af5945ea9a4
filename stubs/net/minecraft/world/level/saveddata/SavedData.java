// Stand-in for net.minecraft.world.level.saveddata.SavedData: the host type the mod compiles and runs against.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
}
