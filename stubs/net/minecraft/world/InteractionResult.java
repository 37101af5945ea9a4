// Stand-in for net.minecraft.world.InteractionResult: the host type the mod compiles and runs against.
package net.minecraft.world;

public enum InteractionResult {
}
