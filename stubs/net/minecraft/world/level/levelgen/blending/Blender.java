// Stand-in for net.minecraft.world.level.levelgen.blending.Blender: the host type the mod compiles and runs against.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
