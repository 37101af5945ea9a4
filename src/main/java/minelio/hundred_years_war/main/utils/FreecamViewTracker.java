/*
 * Streams the world around an RTS freecam camera to its player. Vanilla only sends the chunks
 * around the player's body, so while freecam is on this tracker moves the client's chunk cache
 * center to the camera's chunk, holds a region ticket that keeps the camera's view loaded, and
 * sends the loaded chunks of that view nearest first, a few per tick. Chunks leaving the view are
 * forgotten on the client. Turning freecam off moves the center back to the body and sends the
 * body's view again, because the client dropped it while the center was away; then the player's
 * entry is removed. Block, light and block-entity updates that the building code sends through the
 * chunk map are forwarded here to freecam players who hold the chunk only through this tracker.
 * Everything runs on the server thread; the map is concurrent only so readers elsewhere are safe.
 */
package minelio.hundred_years_war.main.utils;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public final class FreecamViewTracker {
    private static final TicketType<UUID> TICKET = TicketType.create("hyw_freecam_view", UUID::compareTo);
    /** Full chunk packets sent to one player per tick. */
    private static final int CHUNKS_PER_TICK = 8;
    private static final Map<UUID, View> VIEWS = new ConcurrentHashMap<>();

    private FreecamViewTracker() {
    }

    private static final class View {
        /** Also the ticket value, so each player's ticket stays apart from the others'. */
        final UUID owner;
        final ResourceKey<Level> dimension;
        volatile Vec3 camera;
        volatile boolean active = true;
        /** Last center sent to the client; null before the first tick. */
        ChunkPos center;
        ServerLevel ticketLevel;
        ChunkPos ticketCenter;
        int ticketRadius;
        /** While active: chunks this tracker sent. While restoring: body chunks sent again. */
        final LongOpenHashSet sent = new LongOpenHashSet();

        View(UUID owner, ResourceKey<Level> dimension, Vec3 camera) {
            this.owner = owner;
            this.dimension = dimension;
            this.camera = camera;
        }
    }

    public static void enable(ServerPlayer player, Vec3 position) {
        View previous = VIEWS.put(player.getUUID(), new View(player.getUUID(), player.level().dimension(), position));
        if (previous != null) {
            releaseTicket(previous);
        }
    }

    public static void update(ServerPlayer player, Vec3 position) {
        View view = VIEWS.get(player.getUUID());
        if (view != null && view.active) {
            view.camera = position;
        }
    }

    /** Starts the hand-back to the body's view; tick finishes it. */
    public static void disable(ServerPlayer player) {
        View view = VIEWS.get(player.getUUID());
        if (view == null || !view.active) {
            return;
        }
        view.active = false;
        releaseTicket(view);
        view.center = null;
    }

    /** Lets the chunk map re-evaluate which entities the player should see. */
    public static void refreshEntityTracking(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            level.getChunkSource().move(player);
        }
    }

    /** The camera's chunk while freecam is on, else the body's chunk. */
    public static ChunkPos getClientViewCenter(ServerPlayer player) {
        View view = VIEWS.get(player.getUUID());
        if (view != null && view.active && view.camera != null && view.dimension.equals(player.level().dimension())) {
            return chunkOf(view.camera);
        }
        return player.chunkPosition();
    }

    /** The server's view distance, which bounds every client's view. */
    public static int getClientViewDistance(ServerPlayer player) {
        return Math.max(2, player.getServer().getPlayerList().getViewDistance());
    }

    public static void tick(ServerLevel level) {
        for (Iterator<Map.Entry<UUID, View>> iterator = VIEWS.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<UUID, View> entry = iterator.next();
            View view = entry.getValue();
            if (!view.dimension.equals(level.dimension())) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            // A player who left or changed dimension gets a fresh view from vanilla.
            if (player == null || player.level() != level) {
                releaseTicket(view);
                iterator.remove();
                continue;
            }
            int radius = getClientViewDistance(player);
            if (view.active) {
                tickActive(level, player, view, radius);
            } else if (tickRestore(level, player, view, radius)) {
                iterator.remove();
            }
        }
    }

    private static void tickActive(ServerLevel level, ServerPlayer player, View view, int radius) {
        if (view.camera == null) {
            return;
        }
        ChunkPos center = chunkOf(view.camera);
        if (!center.equals(view.center)) {
            view.center = center;
            player.connection.send(new ClientboundSetChunkCacheCenterPacket(center.x, center.z));
            moveTicket(level, view, center, radius);
            for (LongIterator it = view.sent.iterator(); it.hasNext(); ) {
                ChunkPos pos = new ChunkPos(it.nextLong());
                if (pos.getChessboardDistance(center) > radius) {
                    player.connection.send(new ClientboundForgetLevelChunkPacket(pos));
                    it.remove();
                }
            }
        }
        sendNearest(level, player, view, center, radius);
    }

    /**
     * Returns true once every loaded chunk of the body's view went out again; chunks still
     * unloaded are left to vanilla, which sends them when they load.
     */
    private static boolean tickRestore(ServerLevel level, ServerPlayer player, View view, int radius) {
        ChunkPos body = player.chunkPosition();
        if (!body.equals(view.center)) {
            if (view.center == null) {
                // First restore tick: drop what only the camera view had.
                for (LongIterator it = view.sent.iterator(); it.hasNext(); ) {
                    ChunkPos pos = new ChunkPos(it.nextLong());
                    if (pos.getChessboardDistance(body) > radius) {
                        player.connection.send(new ClientboundForgetLevelChunkPacket(pos));
                    }
                }
            }
            view.sent.clear();
            view.center = body;
            player.connection.send(new ClientboundSetChunkCacheCenterPacket(body.x, body.z));
        }
        return sendNearest(level, player, view, body, radius) == 0;
    }

    /** Sends up to CHUNKS_PER_TICK loaded chunks not sent yet, by ring; returns how many it sent. */
    private static int sendNearest(ServerLevel level, ServerPlayer player, View view, ChunkPos center, int radius) {
        int sent = 0;
        for (int ring = 0; ring <= radius && sent < CHUNKS_PER_TICK; ring++) {
            for (int dx = -ring; dx <= ring && sent < CHUNKS_PER_TICK; dx++) {
                for (int dz = -ring; dz <= ring && sent < CHUNKS_PER_TICK; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    long key = ChunkPos.asLong(center.x + dx, center.z + dz);
                    if (view.sent.contains(key)) {
                        continue;
                    }
                    LevelChunk chunk = level.getChunkSource().getChunkNow(center.x + dx, center.z + dz);
                    if (chunk == null) {
                        continue;
                    }
                    player.connection.send(new ClientboundLevelChunkWithLightPacket(
                            chunk, level.getChunkSource().getLightEngine(), null, null));
                    view.sent.add(key);
                    sent++;
                }
            }
        }
        return sent;
    }

    public static void sendFullChunkUpdate(ServerLevel level, ChunkPos chunkPos, ClientboundLevelChunkWithLightPacket packet) {
        forward(level, chunkPos, packet);
    }

    public static void sendSectionBlockUpdates(ServerLevel level, ChunkPos chunkPos, ClientboundSectionBlocksUpdatePacket packet) {
        forward(level, chunkPos, packet);
    }

    public static void sendLightUpdate(ServerLevel level, ChunkPos chunkPos, ClientboundLightUpdatePacket packet) {
        forward(level, chunkPos, packet);
    }

    public static void sendBlockEntityUpdate(ServerLevel level, BlockPos pos, Packet<?> packet) {
        forward(level, new ChunkPos(pos), packet);
    }

    /**
     * Only to freecam players holding the chunk through this tracker and not through their body's
     * view, since the callers already sent the packet to the chunk map's players.
     */
    private static void forward(ServerLevel level, ChunkPos chunkPos, Packet<?> packet) {
        if (VIEWS.isEmpty() || packet == null) {
            return;
        }
        long key = chunkPos.toLong();
        for (Map.Entry<UUID, View> entry : VIEWS.entrySet()) {
            View view = entry.getValue();
            if (!view.active || !view.dimension.equals(level.dimension()) || !view.sent.contains(key)) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null || player.level() != level
                    || level.getChunkSource().chunkMap.getPlayers(chunkPos, false).contains(player)) {
                continue;
            }
            player.connection.send(packet);
        }
    }

    public static void removePlayer(ServerPlayer player) {
        View view = VIEWS.remove(player.getUUID());
        if (view != null) {
            releaseTicket(view);
        }
    }

    public static void clearAll() {
        for (View view : VIEWS.values()) {
            releaseTicket(view);
        }
        VIEWS.clear();
    }

    private static void moveTicket(ServerLevel level, View view, ChunkPos center, int radius) {
        releaseTicket(view);
        level.getChunkSource().addRegionTicket(TICKET, center, radius, view.owner);
        view.ticketLevel = level;
        view.ticketCenter = center;
        view.ticketRadius = radius;
    }

    private static void releaseTicket(View view) {
        if (view.ticketLevel != null && view.ticketCenter != null) {
            view.ticketLevel.getChunkSource().removeRegionTicket(TICKET, view.ticketCenter, view.ticketRadius, view.owner);
        }
        view.ticketLevel = null;
        view.ticketCenter = null;
    }

    private static ChunkPos chunkOf(Vec3 position) {
        return new ChunkPos(Mth.floor(position.x) >> 4, Mth.floor(position.z) >> 4);
    }
}
