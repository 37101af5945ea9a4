// Stand-in for net.minecraft.client.renderer.texture.TextureAtlasSprite: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
