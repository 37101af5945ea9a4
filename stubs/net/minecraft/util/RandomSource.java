// Stand-in for net.minecraft.util.RandomSource: the host type the mod compiles and runs against.
package net.minecraft.util;

public interface RandomSource {
}
