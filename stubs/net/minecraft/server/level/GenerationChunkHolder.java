// Stand-in for net.minecraft.server.level.GenerationChunkHolder: the host type the mod compiles and runs against.
package net.minecraft.server.level;

public abstract class GenerationChunkHolder {
}
