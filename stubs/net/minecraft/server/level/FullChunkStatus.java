// Stand-in for net.minecraft.server.level.FullChunkStatus: the host type the mod compiles and runs against.
package net.minecraft.server.level;

public enum FullChunkStatus {
}
