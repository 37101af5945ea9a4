// Stand-in for net.minecraft.client.renderer.MultiBufferSource: the host type the mod compiles and runs against.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
