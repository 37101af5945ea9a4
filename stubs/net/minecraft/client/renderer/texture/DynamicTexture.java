// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends AbstractTexture {
}
