// Stand-in for net.minecraft.server.level.ChunkTrackingView: the host type the mod compiles and runs against.
package net.minecraft.server.level;

public interface ChunkTrackingView {
}
