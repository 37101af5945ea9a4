// Stand-in for net.minecraft.world.entity.OwnableEntity: the host type the mod compiles and runs against.
package net.minecraft.world.entity;

public interface OwnableEntity {
}
