/*
 * Wraps an already decoded image as a texture the texture manager can register, uploading that
 * image instead of reading a file through the resource manager. The location given to the
 * superclass names a material texture. On first construction the class registers itself by
 * reflection with a PBR texture loader registry, if one is present, reusing the loader that
 * registry holds for plain simple textures.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.logging.LogUtils;

import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

final class ShipMaterialTexture extends SimpleTexture {
    private static boolean registered;
    private NativeImage image;

    ShipMaterialTexture(ResourceLocation materialLocation, NativeImage image) {
        super(materialLocation);
        this.image = image;
        registerPbrLoader();
    }

    @Override
    public void load(ResourceManager manager) {
        // After close the image is gone, so a later load uploads nothing.
        if (image == null) return;
        TextureUtil.prepareImage(getId(), image.getWidth(), image.getHeight());
        image.upload(0, 0, 0, false);
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
        // The texture id is freed even when the image was already closed.
        releaseId();
    }

    private static void registerPbrLoader() {
        // The flag is set before any attempt, so the lookup runs once per process even if every
        // package root fails.
        if (registered) return;
        registered = true;
        String[] roots = {"net.irisshaders.iris.pbr.loader.", "net.irisshaders.iris.texture.pbr.loader.",
                "net.coderbot.iris.texture.pbr.loader.", "net.coderbot.iris.pbr.loader."};
        for (String root : roots) {
            try {
                Class<?> registryClass = Class.forName(root + "PBRTextureLoaderRegistry");
                Class<?> loaderClass = Class.forName(root + "PBRTextureLoader");
                Object registry = registryClass.getField("INSTANCE").get(null);
                Object loader = registryClass.getMethod("getLoader", Class.class).invoke(registry, SimpleTexture.class);
                // With no loader for SimpleTexture under this root there is nothing to copy, so
                // the next root is tried.
                if (loader == null) continue;
                registryClass.getMethod("register", Class.class, loaderClass).invoke(registry, ShipMaterialTexture.class, loader);
                return;
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException | LinkageError exception) {
                // Other reflection failures are logged and the loop moves on to the next root,
                // while a missing class moves on silently.
                LogUtils.getLogger().warn("Ship PBR integration unavailable for {}", root, exception);
            }
        }
    }
}
