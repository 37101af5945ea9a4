// Stand-in for net.minecraft.nbt.visitors.FieldSelector: the host type the mod compiles and runs against.
package net.minecraft.nbt.visitors;

public record FieldSelector() {
}
