// Stand-in for net.minecraft.core.QuartPos: the host type the mod compiles and runs against.
package net.minecraft.core;

public class QuartPos {
}
