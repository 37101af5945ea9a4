// Stand-in for net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter: the host type the mod compiles and runs against.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

public interface VertexBufferWriter {
}
