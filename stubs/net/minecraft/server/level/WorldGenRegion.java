// Stand-in for net.minecraft.server.level.WorldGenRegion: the host type the mod compiles and runs against.
package net.minecraft.server.level;

public class WorldGenRegion {
}
