// Stand-in for net.minecraft.SharedConstants: the host type the mod compiles and runs against.
package net.minecraft;

public class SharedConstants {
}
