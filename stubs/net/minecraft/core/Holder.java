// Stand-in for net.minecraft.core.Holder: the host type the mod compiles and runs against.
package net.minecraft.core;

public interface Holder<T> {
}
