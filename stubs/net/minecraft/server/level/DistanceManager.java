// Stand-in for net.minecraft.server.level.DistanceManager: keeps chunk tickets; a ticket makes the chunks it covers load.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.world.level.ChunkPos;

public abstract class DistanceManager {
    private final Long2ObjectOpenHashMap<List<Ticket<?>>> tickets = new Long2ObjectOpenHashMap<>();

    /** Called when a ticket covers a chunk: the owner loads it. */
    protected abstract void loadChunk(int x, int z);

    public <T> void addTicket(TicketType<T> type, ChunkPos pos, int level, T value) {
        tickets.computeIfAbsent(pos.toLong(), k -> new ArrayList<>()).add(new Ticket<>(type, level, value));
        // The covered square loads at once here, while the game queues ticket changes and applies
        // them on its next update.
        int radius = Math.max(0, ChunkLevel.FULL_CHUNK_LEVEL - level);
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) loadChunk(pos.x + dx, pos.z + dz);
    }

    /**
     * No chunk is unloaded here, unlike the game, which unloads chunks that no ticket covers any
     * more.
     */
    public <T> void removeTicket(TicketType<T> type, ChunkPos pos, int level, T value) {
        List<Ticket<?>> list = tickets.get(pos.toLong());
        if (list == null) return;
        list.remove(new Ticket<>(type, level, value));
        if (list.isEmpty()) tickets.remove(pos.toLong());
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        addTicket(type, pos, ChunkLevel.FULL_CHUNK_LEVEL - radius, value);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        removeTicket(type, pos, ChunkLevel.FULL_CHUNK_LEVEL - radius, value);
    }

    record Ticket<T>(TicketType<T> type, int level, T value) {}
}
