// Stand-in for net.minecraft.client.renderer.RenderType: the host type the mod compiles and runs against.
package net.minecraft.client.renderer;

public abstract class RenderType {
}
