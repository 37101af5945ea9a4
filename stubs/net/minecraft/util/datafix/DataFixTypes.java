// Stand-in for net.minecraft.util.datafix.DataFixTypes: the host type the mod compiles and runs against.
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
