// Stand-in for net.minecraft.resources.ResourceKey: the host type the mod compiles and runs against.
package net.minecraft.resources;

public class ResourceKey<T> {
}
