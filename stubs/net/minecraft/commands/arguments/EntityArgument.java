// Stand-in for net.minecraft.commands.arguments.EntityArgument: the host type the mod compiles and runs against.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
