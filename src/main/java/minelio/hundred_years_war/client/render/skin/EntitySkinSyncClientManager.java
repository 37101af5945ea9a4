/*
 * Client half of the skin transfer. A custom skin the player picks is sent as a synced id naming
 * the player and the hash of the file (toSyncedSkinId), which remembers the file. When the server
 * asks for the image of such a skin (EntitySkinUploadRequestPacket), that file is read,
 * checked against the expected pixel size, and sent back in chunks. Chunks of a synced skin the
 * server streams down (EntitySkinDownloadChunkPacket) are collected per transfer id and, once all
 * have arrived, handed to EntitySkinTextureManager as one image.
 */
package minelio.hundred_years_war.client.render.skin;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.skin.EntitySkinSyncServerManager;
import minelio.hundred_years_war.main.network.packets.EntitySkinDownloadChunkPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUploadChunkPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUploadRequestPacket;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class EntitySkinSyncClientManager {
    /**
     * Largest image accepted from a download, in chunks; anything claiming more is dropped.
     */
    private static final int MAX_DOWNLOAD_CHUNKS = 64;
    private static final Map<UUID, Download> DOWNLOADS = new ConcurrentHashMap<>();
    /** The custom skin file of each synced id this client made. */
    private static final Map<String, Path> LOCAL_FILES = new ConcurrentHashMap<>();

    private EntitySkinSyncClientManager() {
    }

    /**
     * The id a chosen skin is sent under: a custom skin becomes the synced id of this player and the
     * file's hash, so the server can ask for the image and other clients can download it; any other
     * id, or a custom file that cannot be read, stays as it is.
     */
    public static String toSyncedSkinId(String skinId) {
        Path path = EntitySkinCatalog.resolveCustomPathFromSkinId(skinId);
        Minecraft minecraft = Minecraft.getInstance();
        if (path == null || minecraft.player == null) {
            return skinId;
        }
        try {
            String syncedId = EntitySkinCatalog.serializeSyncedSkinId(minecraft.player.getUUID(), EntitySkinSyncServerManager.sha256(Files.readAllBytes(path)));
            LOCAL_FILES.put(syncedId, path);
            return syncedId;
        } catch (IOException exception) {
            HywLogger.LOGGER.warn("Could not read custom skin {}: {}", path, exception.toString());
            return skinId;
        }
    }

    public static void handleUploadRequest(EntitySkinUploadRequestPacket packet) {
        Path path = LOCAL_FILES.get(packet.getSkinId());
        if (path == null || !Files.isRegularFile(path)) {
            HywLogger.LOGGER.warn("Skin upload requested for {}, but no local custom skin exists", packet.getSkinId());
            return;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(path);
            try (NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes))) {
                if (image.getWidth() != packet.getExpectedWidth() || image.getHeight() != packet.getExpectedHeight()) {
                    HywLogger.LOGGER.warn("Skin {} is {}x{}, expected {}x{}; not uploaded", packet.getSkinId(),
                            image.getWidth(), image.getHeight(), packet.getExpectedWidth(), packet.getExpectedHeight());
                    return;
                }
            }
        } catch (IOException exception) {
            HywLogger.LOGGER.warn("Could not read skin {} for upload: {}", path, exception.toString());
            return;
        }
        int chunkSize = EntitySkinUploadChunkPacket.MAX_CHUNK_BYTES;
        int chunkCount = Math.max(1, (bytes.length + chunkSize - 1) / chunkSize);
        for (int i = 0; i < chunkCount; i++) {
            byte[] chunk = Arrays.copyOfRange(bytes, i * chunkSize, Math.min(bytes.length, (i + 1) * chunkSize));
            ClientPacketHandler.sendEntitySkinUploadChunkPacket(new EntitySkinUploadChunkPacket(packet.getTransferId(), i, chunkCount, chunk));
        }
    }

    public static void handleDownloadChunk(EntitySkinDownloadChunkPacket packet) {
        int count = packet.getChunkCount();
        int index = packet.getChunkIndex();
        if (count <= 0 || count > MAX_DOWNLOAD_CHUNKS || index < 0 || index >= count || packet.getData() == null) {
            DOWNLOADS.remove(packet.getTransferId());
            return;
        }
        Download download = DOWNLOADS.computeIfAbsent(packet.getTransferId(), id -> new Download(packet.getSkinId(), count));
        if (download.chunks.length != count) {
            DOWNLOADS.remove(packet.getTransferId());
            return;
        }
        if (download.chunks[index] == null) {
            download.chunks[index] = packet.getData();
            download.received++;
        }
        if (download.received < count) {
            return;
        }
        DOWNLOADS.remove(packet.getTransferId());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : download.chunks) {
            out.writeBytes(chunk);
        }
        EntitySkinTextureManager.acceptSyncedImage(download.skinId, out.toByteArray());
    }

    private static final class Download {
        private final String skinId;
        private final byte[][] chunks;
        private int received;

        private Download(String skinId, int chunkCount) {
            this.skinId = skinId;
            this.chunks = new byte[chunkCount][];
        }
    }
}
