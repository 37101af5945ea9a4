// Stand-in for net.minecraft.client.renderer.texture.SimpleTexture: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.texture;

public class SimpleTexture extends AbstractTexture {
}
