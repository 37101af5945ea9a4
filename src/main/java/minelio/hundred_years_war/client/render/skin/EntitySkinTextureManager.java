/*
 * Turns skin ids that have no bundled resource into live textures. Custom skins are read from the
 * local custom texture folder; synced skins (uploaded by another player and kept by the server)
 * come in through EntitySkinSyncClientManager and are asked for once per id when a unit needs one
 * and remote skin downloads are enabled. Each loaded image becomes a DynamicTexture registered with
 * the texture manager. Built-in ids return null, so callers use the bundled resource location.
 * invalidateAll releases every texture, for example on a resource reload.
 */
package minelio.hundred_years_war.client.render.skin;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.client.config.EntitySkinSyncClientConfig;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class EntitySkinTextureManager {
    /**
     * Registered texture per skin id. A skin whose file could not be read is remembered in
     * FAILED so it is not re-read every frame until the next invalidateAll.
     */
    private static final Map<String, ResourceLocation> LOADED = new ConcurrentHashMap<>();
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    /**
     * Synced image bytes received from the server, kept until the texture is built from them.
     */
    private static final Map<String, byte[]> SYNCED_IMAGES = new ConcurrentHashMap<>();
    /**
     * Synced ids already asked for, so each one is requested only once.
     */
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();

    private EntitySkinTextureManager() {
    }

    public static void invalidateAll() {
        Minecraft minecraft = Minecraft.getInstance();
        for (ResourceLocation location : LOADED.values()) {
            minecraft.getTextureManager().release(location);
        }
        LOADED.clear();
        FAILED.clear();
        REQUESTED.clear();
    }

    @Nullable
    public static ResourceLocation resolveTexture(String skinId) {
        return resolveTexture(skinId, null);
    }

    /**
     * With an entity, a synced skin that is not here yet is requested from the server on behalf of
     * that entity; null is returned until its bytes arrive.
     */
    @Nullable
    public static ResourceLocation resolveTexture(String skinId, @Nullable Entity entity) {
        if (skinId == null || skinId.isEmpty()) {
            return null;
        }
        String id = EntitySkinCatalog.migrateLegacySkinId(skinId);
        ResourceLocation loaded = LOADED.get(id);
        if (loaded != null) {
            return loaded;
        }
        if (FAILED.contains(id)) {
            return null;
        }
        EntitySkinCatalog.ParsedSkinId parsed = EntitySkinCatalog.parseSkinId(id).orElse(null);
        if (parsed == null || parsed.source() == EntitySkinCatalog.SkinSource.BUILTIN) {
            return null;
        }
        if (parsed.source() == EntitySkinCatalog.SkinSource.CUSTOM) {
            Path path = EntitySkinCatalog.resolveCustomPathFromSkinId(id);
            if (path == null || !Files.isRegularFile(path)) {
                FAILED.add(id);
                return null;
            }
            try (InputStream stream = Files.newInputStream(path)) {
                return register(id, stream);
            } catch (IOException exception) {
                HywLogger.LOGGER.warn("Could not read custom skin {}: {}", path, exception.toString());
                FAILED.add(id);
                return null;
            }
        }
        byte[] bytes = SYNCED_IMAGES.remove(id);
        if (bytes != null) {
            try (InputStream stream = new ByteArrayInputStream(bytes)) {
                return register(id, stream);
            } catch (IOException exception) {
                HywLogger.LOGGER.warn("Could not decode synced skin {}: {}", id, exception.toString());
                FAILED.add(id);
                return null;
            }
        }
        if (entity != null && EntitySkinSyncClientConfig.isRemoteSkinDownloadEnabled() && REQUESTED.add(id)) {
            ClientPacketHandler.sendEntitySkinSyncRequestPacket(entity.getId(), id);
        }
        return null;
    }

    /**
     * Called by EntitySkinSyncClientManager once every chunk of a synced image has arrived; any
     * texture already built for the id is replaced on the next lookup.
     */
    static void acceptSyncedImage(String skinId, byte[] bytes) {
        String id = EntitySkinCatalog.migrateLegacySkinId(skinId);
        ResourceLocation previous = LOADED.remove(id);
        if (previous != null) {
            Minecraft.getInstance().getTextureManager().release(previous);
        }
        FAILED.remove(id);
        SYNCED_IMAGES.put(id, bytes);
    }

    private static ResourceLocation register(String skinId, InputStream stream) throws IOException {
        NativeImage image = NativeImage.read(stream);
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(EntitySkinCatalog.MOD_ID,
                "dynamic_skin/" + Integer.toHexString(skinId.hashCode()).toLowerCase(Locale.ROOT));
        Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(image));
        LOADED.put(skinId, location);
        return location;
    }
}
