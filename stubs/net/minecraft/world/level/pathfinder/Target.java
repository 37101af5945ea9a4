// Stand-in for net.minecraft.world.level.pathfinder.Target: the host type the mod compiles and runs against.
package net.minecraft.world.level.pathfinder;

public class Target extends Node {
    public Target(int x, int y, int z) { super(x, y, z); }
}
