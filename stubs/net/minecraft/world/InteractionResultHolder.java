// Stand-in for net.minecraft.world.InteractionResultHolder: the host type the mod compiles and runs against.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
