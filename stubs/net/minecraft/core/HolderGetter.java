// Stand-in for net.minecraft.core.HolderGetter: the host type the mod compiles and runs against.
package net.minecraft.core;

public interface HolderGetter<T> {
}
