/*
 * Server half of the transfer of player-uploaded ("synced") skins. A synced skin id names the
 * player who provides the image and the SHA-256 of its PNG bytes. When a player gives a unit such
 * a skin and the server does not hold the image yet, requestUploadIfMissing asks that player's
 * client for it (EntitySkinUploadRequestPacket, with the unit's reference pixel size). The chunks
 * that come back are put together per transfer, and the image is kept only if it is a PNG of the
 * expected size whose hash matches the id; it is then stored under the world folder
 * (hyw_synced_skins/<hash>.png). Clients that need the image ask with handleSyncRequest; requests
 * for images still on their way wait for the upload. Downloads are streamed as
 * EntitySkinDownloadChunkPackets a few chunks per tick, and unfinished uploads expire.
 */
package minelio.hundred_years_war.main.entity.skin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.EntitySkinDownloadChunkPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUploadChunkPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUploadRequestPacket;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class EntitySkinSyncServerManager {
    private static final String STORE_FOLDER = "hyw_synced_skins";
    /** Same cap as the client's download assembler. */
    private static final int MAX_CHUNKS = 64;
    private static final int UPLOAD_TIMEOUT_TICKS = 20 * 60;
    /** Download chunks sent per tick, over all players. */
    private static final int CHUNKS_PER_TICK = 8;
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();
    /** Players waiting for an image, by content hash. */
    private static final Map<String, Set<Waiter>> WAITING = new HashMap<>();
    private static final ArrayDeque<PendingChunk> OUTGOING = new ArrayDeque<>();
    private static MinecraftServer server;
    private static long ticks;

    private EntitySkinSyncServerManager() {
    }

    private record Waiter(UUID playerId, String skinId) {
    }

    private record PendingChunk(UUID playerId, EntitySkinDownloadChunkPacket packet) {
    }

    private static final class Upload {
        final UUID playerId;
        final String hash;
        final int width;
        final int height;
        final long startTick;
        byte[][] chunks;
        int received;

        Upload(UUID playerId, String hash, int width, int height, long startTick) {
            this.playerId = playerId;
            this.hash = hash;
            this.width = width;
            this.height = height;
            this.startTick = startTick;
        }
    }

    /**
     * Asks the player for the image when the id is theirs, the server lacks it and no upload of it
     * is running.
     */
    public static synchronized void requestUploadIfMissing(ServerPlayer player, BaseCombatEntity entity, String skinId) {
        server = player.getServer();
        UUID provider = EntitySkinCatalog.resolveSyncedProviderUuid(skinId);
        String hash = EntitySkinCatalog.resolveSyncedContentHash(skinId);
        if (provider == null || hash == null || !provider.equals(player.getUUID()) || Files.isRegularFile(imagePath(hash))) {
            return;
        }
        for (Upload upload : UPLOADS.values()) {
            if (upload.hash.equals(hash)) {
                return;
            }
        }
        EntitySkinCatalog.ImageSize size = EntitySkinCatalog.getReferenceImageSize(entity);
        if (size == null) {
            return;
        }
        UUID transferId = UUID.randomUUID();
        UPLOADS.put(transferId, new Upload(player.getUUID(), hash, size.width(), size.height(), ticks));
        ServerPacketHandler.sendEntitySkinUploadRequest(player,
                new EntitySkinUploadRequestPacket(transferId, entity.getId(), skinId, size.width(), size.height()));
    }

    /** Chunks from anyone but the asked player, or out of range, drop the transfer. */
    public static synchronized void handleUploadChunk(ServerPlayer player, EntitySkinUploadChunkPacket packet) {
        server = player.getServer();
        Upload upload = UPLOADS.get(packet.getTransferId());
        if (upload == null) {
            return;
        }
        int count = packet.getChunkCount();
        int index = packet.getChunkIndex();
        if (!upload.playerId.equals(player.getUUID()) || count <= 0 || count > MAX_CHUNKS || index < 0 || index >= count
                || upload.chunks != null && upload.chunks.length != count) {
            UPLOADS.remove(packet.getTransferId());
            return;
        }
        if (upload.chunks == null) {
            upload.chunks = new byte[count][];
        }
        if (upload.chunks[index] == null) {
            upload.chunks[index] = packet.getData();
            upload.received++;
        }
        if (upload.received < count) {
            return;
        }
        UPLOADS.remove(packet.getTransferId());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : upload.chunks) {
            out.writeBytes(chunk);
        }
        byte[] image = out.toByteArray();
        if (!isPngOfSize(image, upload.width, upload.height) || !upload.hash.equals(sha256(image))) {
            HywLogger.LOGGER.warn("Rejected skin upload {} from {}: not a {}x{} PNG with the announced hash",
                    upload.hash, player.getGameProfile().getName(), upload.width, upload.height);
            WAITING.remove(upload.hash);
            return;
        }
        try {
            Path path = imagePath(upload.hash);
            Files.createDirectories(path.getParent());
            Files.write(path, image);
        } catch (IOException e) {
            HywLogger.LOGGER.error("Failed to store synced skin {}", upload.hash, e);
            return;
        }
        Set<Waiter> waiters = WAITING.remove(upload.hash);
        if (waiters != null) {
            for (Waiter waiter : waiters) {
                queueDownload(waiter.playerId(), waiter.skinId(), image);
            }
        }
    }

    /**
     * Serves a synced skin that the named unit in the player's level actually wears; an image not
     * stored yet is sent once its upload completes.
     */
    public static synchronized void handleSyncRequest(ServerPlayer player, int entityId, String skinId) {
        server = player.getServer();
        String hash = EntitySkinCatalog.resolveSyncedContentHash(skinId);
        Entity entity = player.level().getEntity(entityId);
        if (hash == null || !(entity instanceof BaseCombatEntity combatEntity) || !skinId.equals(combatEntity.getCustomSkinId())) {
            return;
        }
        Path path = imagePath(hash);
        if (Files.isRegularFile(path)) {
            try {
                queueDownload(player.getUUID(), skinId, Files.readAllBytes(path));
            } catch (IOException e) {
                HywLogger.LOGGER.error("Failed to read synced skin {}", path, e);
            }
            return;
        }
        WAITING.computeIfAbsent(hash, key -> new LinkedHashSet<>()).add(new Waiter(player.getUUID(), skinId));
        ServerPlayer provider = player.getServer().getPlayerList().getPlayer(EntitySkinCatalog.resolveSyncedProviderUuid(skinId));
        if (provider != null) {
            requestUploadIfMissing(provider, combatEntity, skinId);
        }
    }

    public static synchronized void tick(MinecraftServer currentServer) {
        server = currentServer;
        ticks++;
        UPLOADS.values().removeIf(upload -> ticks - upload.startTick > UPLOAD_TIMEOUT_TICKS);
        for (int sent = 0; sent < CHUNKS_PER_TICK && !OUTGOING.isEmpty(); ) {
            PendingChunk chunk = OUTGOING.poll();
            ServerPlayer player = currentServer.getPlayerList().getPlayer(chunk.playerId());
            if (player != null) {
                ServerPacketHandler.sendEntitySkinDownloadChunk(player, chunk.packet());
                sent++;
            }
        }
        // Waiters for players who left are dropped, and so are waits nobody can serve any more.
        for (Iterator<Map.Entry<String, Set<Waiter>>> it = WAITING.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Set<Waiter>> entry = it.next();
            entry.getValue().removeIf(waiter -> currentServer.getPlayerList().getPlayer(waiter.playerId()) == null);
            boolean uploading = UPLOADS.values().stream().anyMatch(upload -> upload.hash.equals(entry.getKey()));
            if (entry.getValue().isEmpty() || !uploading && ticks % 200 == 0) {
                it.remove();
            }
        }
    }

    private static void queueDownload(UUID playerId, String skinId, byte[] image) {
        int size = EntitySkinDownloadChunkPacket.MAX_CHUNK_BYTES;
        int count = Math.max(1, (image.length + size - 1) / size);
        if (count > MAX_CHUNKS) {
            return;
        }
        UUID transferId = UUID.randomUUID();
        for (int i = 0; i < count; i++) {
            byte[] part = Arrays.copyOfRange(image, i * size, Math.min(image.length, (i + 1) * size));
            OUTGOING.add(new PendingChunk(playerId, new EntitySkinDownloadChunkPacket(transferId, skinId, i, count, part)));
        }
    }

    private static Path imagePath(String hash) {
        return server.getWorldPath(LevelResource.ROOT).resolve(STORE_FOLDER).resolve(hash + ".png");
    }

    /** Checks the PNG signature and the width and height in the IHDR chunk that must follow it. */
    private static boolean isPngOfSize(byte[] image, int width, int height) {
        if (image.length < 24 || !Arrays.equals(Arrays.copyOf(image, 8), PNG_SIGNATURE)
                || image[12] != 'I' || image[13] != 'H' || image[14] != 'D' || image[15] != 'R') {
            return false;
        }
        return readInt(image, 16) == width && readInt(image, 20) == height;
    }

    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
                | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF;
    }

    /** The content hash a synced skin id names: the SHA-256 of the PNG bytes, in lower-case hex. */
    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
