// Stand-in for net.minecraft.ChatFormatting: the host type the mod compiles and runs against.
package net.minecraft;

public enum ChatFormatting {
}
