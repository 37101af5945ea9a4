// Stand-in for net.minecraft.world.InteractionHand: the host type the mod compiles and runs against.
package net.minecraft.world;

public enum InteractionHand {
}
