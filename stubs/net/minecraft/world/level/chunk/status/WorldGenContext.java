// Stand-in for net.minecraft.world.level.chunk.status.WorldGenContext: the host type the mod compiles and runs against.
package net.minecraft.world.level.chunk.status;

public record WorldGenContext() {
}
