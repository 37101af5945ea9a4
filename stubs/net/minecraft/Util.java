// Stand-in for net.minecraft.Util: the host type the mod compiles and runs against.
package net.minecraft;

public class Util {
}
