// Stand-in for net.minecraft.world.level.levelgen.WorldOptions: the host type the mod compiles and runs against.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
}
