// Stand-in for net.minecraft.commands.CommandSourceStack: the host type the mod compiles and runs against.
package net.minecraft.commands;

public class CommandSourceStack implements SharedSuggestionProvider {
}
