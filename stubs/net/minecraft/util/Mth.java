// Stand-in for net.minecraft.util.Mth: the host type the mod compiles and runs against.
package net.minecraft.util;

public class Mth {
}
