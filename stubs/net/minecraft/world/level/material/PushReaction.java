// Stand-in for net.minecraft.world.level.material.PushReaction: the host type the mod compiles and runs against.
package net.minecraft.world.level.material;

public enum PushReaction {
}
