// Stand-in for net.minecraft.server.level.ServerChunkCache: the host type the mod compiles and runs against.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
}
