// Stand-in for net.minecraft.tags.TagKey: the host type the mod compiles and runs against.
package net.minecraft.tags;

public record TagKey<T>() {
}
