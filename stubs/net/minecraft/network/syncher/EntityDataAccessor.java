// Stand-in for net.minecraft.network.syncher.EntityDataAccessor: the host type the mod compiles and runs against.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>() {
}
