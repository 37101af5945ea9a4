// Stand-in for net.minecraft.world.level.chunk.status.ChunkStep: the host type the mod compiles and runs against.
package net.minecraft.world.level.chunk.status;

public record ChunkStep() {
}
