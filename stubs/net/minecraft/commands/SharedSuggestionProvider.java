// Stand-in for net.minecraft.commands.SharedSuggestionProvider: the host type the mod compiles and runs against.
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
