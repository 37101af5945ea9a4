// Stand-in for net.minecraft.world.level.entity.EntityInLevelCallback: the host type the mod compiles and runs against.
package net.minecraft.world.level.entity;

public interface EntityInLevelCallback {
}
