// Stand-in for net.minecraft.client.renderer.texture.TextureAtlas: a sprite atlas; with no stitched textures every lookup gives its missing sprite.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The missing sprite covers the whole atlas, u and v from 0 to 1, rather than one stitched slot.
 */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        this.missing = new TextureAtlasSprite(location, MissingTextureAtlasSprite.getLocation(), 0.0F, 1.0F, 0.0F, 1.0F);
    }

    @Override
    public void load(ResourceManager manager) {
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return texturesByName.getOrDefault(name, missing);
    }

    public ResourceLocation location() {
        return location;
    }
}
