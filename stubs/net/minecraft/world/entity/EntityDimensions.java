// Stand-in for net.minecraft.world.entity.EntityDimensions: the host type the mod compiles and runs against.
package net.minecraft.world.entity;

public record EntityDimensions() {
}
