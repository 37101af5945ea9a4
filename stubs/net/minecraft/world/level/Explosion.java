// Stand-in for net.minecraft.world.level.Explosion: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public class Explosion {
}
