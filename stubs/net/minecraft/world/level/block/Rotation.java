// Stand-in for net.minecraft.world.level.block.Rotation: the host type the mod compiles and runs against.
package net.minecraft.world.level.block;

public enum Rotation {
}
