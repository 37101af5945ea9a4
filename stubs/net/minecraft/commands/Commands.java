// Stand-in for net.minecraft.commands.Commands: the host type the mod compiles and runs against.
package net.minecraft.commands;

public class Commands {
}
