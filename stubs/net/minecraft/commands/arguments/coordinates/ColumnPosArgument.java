// Stand-in for net.minecraft.commands.arguments.coordinates.ColumnPosArgument: the host type the mod compiles and runs against.
package net.minecraft.commands.arguments.coordinates;

public class ColumnPosArgument {
}
