// Stand-in for net.minecraft.commands.arguments.coordinates.Vec3Argument: the host type the mod compiles and runs against.
package net.minecraft.commands.arguments.coordinates;

public class Vec3Argument {
}
