// Stand-in for net.minecraft.commands.arguments.coordinates.BlockPosArgument: the host type the mod compiles and runs against.
package net.minecraft.commands.arguments.coordinates;

public class BlockPosArgument {
}
