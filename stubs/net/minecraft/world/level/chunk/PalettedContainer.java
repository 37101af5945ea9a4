// Stand-in for net.minecraft.world.level.chunk.PalettedContainer: the host type the mod compiles and runs against.
package net.minecraft.world.level.chunk;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
}
