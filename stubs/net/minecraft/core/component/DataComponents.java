// Stand-in for net.minecraft.core.component.DataComponents: the host type the mod compiles and runs against.
package net.minecraft.core.component;

public class DataComponents {
}
