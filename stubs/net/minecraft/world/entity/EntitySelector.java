// Stand-in for net.minecraft.world.entity.EntitySelector: the host type the mod compiles and runs against.
package net.minecraft.world.entity;

public class EntitySelector {
}
