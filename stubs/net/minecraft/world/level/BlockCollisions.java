// Stand-in for net.minecraft.world.level.BlockCollisions: the host type the mod compiles and runs against.
package net.minecraft.world.level;

public class BlockCollisions<T> {
}
