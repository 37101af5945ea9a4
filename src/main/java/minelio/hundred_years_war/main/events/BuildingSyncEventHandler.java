/*
 * Sends building data to each server player for the square of chunks around them, so each chunk
 * goes out once while it stays in that player's tracked set. Two static maps keyed by player UUID
 * hold state shared by all handlers: the last chunk where the player was seen, and the chunks
 * already sent. Login, forceResync and the periodic tick fill these maps through syncNearbyChunks,
 * and logout removes both entries. On a chunk change the tick path sends only chunks newly in
 * range, then prunes far entries so the set stays bounded.
 */
package minelio.hundred_years_war.main.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.network.ServerPacketHandler;

/**
 * Server-side event handler for building synchronization.
 * Automatically syncs building data to players based on their position,
 * sending data for chunks within a fixed radius around them.
 *
 * Strategy:
 * - When a player joins, sync buildings in surrounding chunks
 * - When a player moves to a new chunk, sync buildings in newly covered chunks
 * - Only sync chunks within SYNC_RADIUS of the player's chunk
 */
@EventBusSubscriber(modid = "hundred_years_war")
public class BuildingSyncEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildingSyncEventHandler.class);

    // Track what chunks have been synced to each player
    // Map<PlayerUUID, Set<ChunkPos>>
    private static final Map<UUID, Set<ChunkPos>> playerSyncedChunks = new HashMap<>();

    // Track player's last chunk position
    // Map<PlayerUUID, ChunkPos>
    private static final Map<UUID, ChunkPos> playerLastChunkPos = new HashMap<>();

    // Building sync radius in chunks (16 chunks = 256 blocks)
    private static final int SYNC_RADIUS = 16;

    // Tick counter for periodic checks
    private static int tickCounter = 0;
    /**
     * The counter goes back to 0 once it reaches 40, so the player scan runs on every 40th server
     * tick.
     */
    private static final int CHECK_INTERVAL = 40; // Check every 2 seconds (40 ticks)

    public static void init() {
        // Force initialization of event handler
    }

    /**
     * When a player logs in, initialize their tracking data and sync nearby buildings.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer entities are tracked; any other entity type leaves both maps
        // untouched.
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerId = player.getUUID();

            // Reset tracking data
            playerSyncedChunks.remove(playerId);
            // Dropping any old entries means a relog starts from an empty set, so every chunk in
            // range is sent again.
            playerLastChunkPos.remove(playerId);

            // Initialize tracking
            ChunkPos playerChunk = new ChunkPos(player.blockPosition());
            // The position is stored before syncing, so the next tick check compares against this
            // chunk and does nothing until the player crosses a chunk border.
            playerLastChunkPos.put(playerId, playerChunk);
            Set<ChunkPos> syncedChunks = new HashSet<>();
            playerSyncedChunks.put(playerId, syncedChunks);

            // Sync buildings in surrounding chunks
            syncNearbyChunks(player, playerChunk, syncedChunks);

            LOGGER.debug("Initialized building sync for player {}", player.getName().getString());
        }
    }

    /**
     * When a player logs out, clean up their tracking data.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerId = player.getUUID();
            playerSyncedChunks.remove(playerId);
            playerLastChunkPos.remove(playerId);
            LOGGER.debug("Cleaned up building sync for player {}", player.getName().getString());
        }
    }

    /**
     * Periodically check if players have moved to new chunks and sync those buildings.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;

        // Only check periodically
        if (tickCounter < CHECK_INTERVAL) {
            return;
        }
        // Resetting here, before the null check, keeps the 40-tick spacing even when no server is
        // available.
        tickCounter = 0;

        if (event.getServer() != null) {
            // Check each player's position
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                checkPlayerChunkChange(player);
            }
        }
    }

    /**
     * Check if a player has moved to a new chunk and sync buildings in newly covered chunks.
     */
    private static void checkPlayerChunkChange(ServerPlayer player) {
        UUID playerId = player.getUUID();
        ChunkPos currentChunk = new ChunkPos(player.blockPosition());
        // Null means this player has no entry in the map, so the branch below does a full fresh
        // sync, the same as a login.
        ChunkPos lastChunk = playerLastChunkPos.get(playerId);

        // First time tracking this player (shouldn't happen if onPlayerLoggedIn works correctly)
        if (lastChunk == null) {
            playerLastChunkPos.put(playerId, currentChunk);
            Set<ChunkPos> syncedChunks = new HashSet<>();
            playerSyncedChunks.put(playerId, syncedChunks);
            syncNearbyChunks(player, currentChunk, syncedChunks);
            return;
        }

        // Player moved to a new chunk
        if (!currentChunk.equals(lastChunk)) {
            playerLastChunkPos.put(playerId, currentChunk);

            Set<ChunkPos> syncedChunks = playerSyncedChunks.get(playerId);
            if (syncedChunks == null) {
                syncedChunks = new HashSet<>();
                playerSyncedChunks.put(playerId, syncedChunks);
            }

            // Calculate chunks that should be synced
            int beforeSize = syncedChunks.size();
            syncNearbyChunks(player, currentChunk, syncedChunks);
            // Only chunks missing from the set are added. Moving from chunk (0,0) to (1,0) adds
            // just the column x=17, z from -16 to 16, so newChunks is 33.
            int newChunks = syncedChunks.size() - beforeSize;

            if (newChunks > 0) {
                LOGGER.debug("Synced {} new chunks of building data for player {} at chunk ({}, {})",
                    newChunks, player.getName().getString(), currentChunk.x, currentChunk.z);
            }

            // Clean up distant chunks (outside 2x radius)
            cleanupDistantChunks(currentChunk, syncedChunks);
        }
    }

    /**
     * Sync buildings in chunks within SYNC_RADIUS of the player.
     */
    private static void syncNearbyChunks(ServerPlayer player, ChunkPos centerChunk, Set<ChunkPos> syncedChunks) {
        // Each of the 33 by 33 offsets is checked, which is 1089 chunks for an empty set.
        List<ChunkPos> chunksToSync = new ArrayList<>();

        for (int dx = -SYNC_RADIUS; dx <= SYNC_RADIUS; dx++) {
            for (int dz = -SYNC_RADIUS; dz <= SYNC_RADIUS; dz++) {
                ChunkPos chunkPos = new ChunkPos(centerChunk.x + dx, centerChunk.z + dz);
                if (!syncedChunks.contains(chunkPos)) {
                    chunksToSync.add(chunkPos);
                    // A chunk is marked as synced while it is collected, before any packet is
                    // sent, so it is not sent again while it stays in the set.
                    syncedChunks.add(chunkPos);
                }
            }
        }

        // Send chunk data in batches of 8
        int batchSize = 8;
        // Every batch is sent within this one call, one sendChunkBuildings call per chunk, in the
        // order of the dx then dz loops. For 1089 chunks this gives 137 batches, the last holding
        // a single chunk.
        for (int i = 0; i < chunksToSync.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, chunksToSync.size());
            List<ChunkPos> batch = chunksToSync.subList(i, endIndex);

            for (ChunkPos chunkPos : batch) {
                ServerPacketHandler.sendChunkBuildings(player, chunkPos);
            }
        }
    }

    /**
     * Clean up chunk tracking data for chunks outside 2x SYNC_RADIUS to save memory.
     */
    private static void cleanupDistantChunks(ChunkPos centerChunk, Set<ChunkPos> syncedChunks) {
        // The test is per axis, so the kept area is a square of radius 32. Chunks 17 to 32 away
        // stay marked and are not re-sent if the player walks back. A chunk 33 away is dropped and
        // is sent again if it comes back into the 16-chunk radius.
        int cleanupRadius = SYNC_RADIUS * 2;

        syncedChunks.removeIf(chunk -> {
            int dx = Math.abs(chunk.x - centerChunk.x);
            int dz = Math.abs(chunk.z - centerChunk.z);
            return dx > cleanupRadius || dz > cleanupRadius;
        });
    }

    /**
     * Force resync of a player's buildings.
     */
    public static void forceResync(ServerPlayer player) {
        // Unlike login, this is meant to be called directly and logs at info level. Clearing the
        // set makes every chunk in range, 1089 of them, go out again.
        UUID playerId = player.getUUID();

        // Clear all tracking
        playerSyncedChunks.remove(playerId);
        playerLastChunkPos.remove(playerId);

        // Re-initialize
        ChunkPos playerChunk = new ChunkPos(player.blockPosition());
        playerLastChunkPos.put(playerId, playerChunk);
        Set<ChunkPos> syncedChunks = new HashSet<>();
        playerSyncedChunks.put(playerId, syncedChunks);

        // Sync all nearby buildings
        syncNearbyChunks(player, playerChunk, syncedChunks);

        LOGGER.info("Force resynced buildings for player {}", player.getName().getString());
    }
}
