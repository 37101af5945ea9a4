// Stand-in for net.minecraft.world.level.chunk.PalettedContainerRO: the host type the mod compiles and runs against.
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
}
