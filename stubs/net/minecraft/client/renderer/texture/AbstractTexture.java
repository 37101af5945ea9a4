// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
