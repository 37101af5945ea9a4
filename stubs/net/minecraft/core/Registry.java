// Stand-in for net.minecraft.core.Registry: the host type the mod compiles and runs against.
package net.minecraft.core;

public interface Registry<T> extends Iterable<T> {
}
