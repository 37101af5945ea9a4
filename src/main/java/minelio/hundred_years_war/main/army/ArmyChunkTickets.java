/*
 * Keeps chunk region tickets in step with the set of chunks that armies ask to keep loaded. Each
 * cycle, callers clear the request set with begin, fill it with request or requestArea, then call
 * tick. tick adds tickets for new requests and releases those no longer requested, at most eight
 * of each per call. The held set records which tickets are actually registered, so close can
 * release all of them.
 */
package minelio.hundred_years_war.main.army;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Holds region tickets for the chunks armies currently request, adding and removing at most eight per tick.
 */
final class ArmyChunkTickets {
    static final int LEADER_RADIUS = 10;
    /**
     * Tickets of this type are ordered by the chunk's packed long, and every ticket passes its own
     * chunk as the ticket value.
     */
    private static final TicketType<ChunkPos> TYPE = TicketType.create(
            "hyw_army",
            Comparator.comparingLong(ChunkPos::toLong)
    );

    /**
     * As a record, two requests for the same dimension, chunk and radius are equal, so each set
     * holds them only once; a plain request is stored with radius 0.
     */
    private record Key(String dimension, long chunk, int radius) {
        TicketType<ChunkPos> type() {
            return TYPE;
        }

        /**
         * The ticket level passed to the chunk source is the radius plus two, so a plain request
         * uses distance 2 and radius 3 uses 5.
         */
        int distance() {
            return radius + 2;
        }
    }

    /**
     * held lists tickets that have been registered, in the order they were added; wanted is
     * rebuilt each cycle and is only compared against held.
     */
    private final Set<Key> held = new LinkedHashSet<>();
    private final Set<Key> wanted = new LinkedHashSet<>();

    void begin() {
        wanted.clear();
    }

    void request(String dimension, BlockPos position) {
        wanted.add(new Key(dimension, new ChunkPos(position).toLong(), 0));
    }

    void requestArea(String dimension, BlockPos position, int radius) {
        wanted.add(new Key(dimension, new ChunkPos(position).toLong(), Math.max(0, radius)));
    }

    void tick(MinecraftServer server) {
        wanted.stream()
                .map(Key::dimension)
                .distinct()
                .forEach(dimension -> {
                    ServerLevel level = level(server, dimension);
                    // Every dimension with at least one request has its empty-time counter reset
                    // each tick, even if its tickets are still waiting behind the per-tick limit.
                    if (level != null) level.resetEmptyTime();
                });

        int changes = 0;
        for (Key key : wanted) {
            if (held.contains(key)) continue;
            ServerLevel level = level(server, key.dimension);
            // An unparseable or unknown dimension is not added to held, so it is tried again on
            // every tick while it is still requested.
            if (level == null) continue;
            ChunkPos chunk = new ChunkPos(key.chunk);
            level.getChunkSource().addRegionTicket(key.type(), chunk, key.distance(), chunk);
            held.add(key);
            // After eight additions the loop stops; the remaining new requests are handled on
            // later ticks in insertion order.
            if (++changes >= 8) break;
        }

        Iterator<Key> iterator = held.iterator();
        int removed = 0;
        while (iterator.hasNext()) {
            Key key = iterator.next();
            if (wanted.contains(key)) continue;
            ServerLevel level = level(server, key.dimension);
            if (level != null) {
                ChunkPos chunk = new ChunkPos(key.chunk);
                level.getChunkSource().removeRegionTicket(key.type(), chunk, key.distance(), chunk);
            }
            // The key leaves held even when its level can no longer be found, so a vanished
            // dimension does not block removal forever.
            iterator.remove();
            if (++removed >= 8) break;
        }
    }

    /**
     * Releases every registered ticket and clears both sets; keys whose level is gone are simply
     * dropped.
     */
    void close(MinecraftServer server) {
        for (Key key : held) {
            ServerLevel level = level(server, key.dimension);
            if (level == null) continue;
            ChunkPos chunk = new ChunkPos(key.chunk);
            level.getChunkSource().removeRegionTicket(key.type(), chunk, key.distance(), chunk);
        }
        held.clear();
        wanted.clear();
    }

    static ServerLevel level(MinecraftServer server, String dimension) {
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        // Returns null for a malformed id or a dimension the server does not have.
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    static boolean ready(ServerLevel level, BlockPos position) {
        // getChunkNow does not load anything, so this is true only when the chunk is already
        // loaded and its entities are loaded as well.
        return level != null && level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null
                && level.areEntitiesLoaded(new ChunkPos(position).toLong());
    }
}
