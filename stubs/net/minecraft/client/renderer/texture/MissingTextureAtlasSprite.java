// Stand-in for net.minecraft.client.renderer.texture.MissingTextureAtlasSprite: the id of the missing texture.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = ResourceLocation.withDefaultNamespace("missingno");

    public static ResourceLocation getLocation() {
        return MISSING_TEXTURE_LOCATION;
    }
}
