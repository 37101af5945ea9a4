// Stand-in for net.minecraft.client.renderer.texture.SimpleTexture: a texture loaded from one resource file.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * load only opens and closes the resource; no image is read or uploaded.
 */
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void load(ResourceManager manager) throws IOException {
        manager.getResourceOrThrow(location).open().close();
    }
}
