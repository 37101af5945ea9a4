// Stand-in for net.minecraft.util.StaticCache2D: the host type the mod compiles and runs against.
package net.minecraft.util;

public class StaticCache2D<T> {
}
