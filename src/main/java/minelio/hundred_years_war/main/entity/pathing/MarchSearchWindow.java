/*
 * Keeps loading tickets on the chunks that a march path search will read, so the search can wait
 * until its area is loaded. ready computes a box around the next stretch of route and requests the
 * chunks nearest the start first, adding at most eight new tickets per tick. It returns true only
 * when all of them are loaded. expand enlarges the box's padding for detours, and retainMembers
 * keeps the area around members loaded. A ticket is kept while its chunk is in the current
 * request, the last fully ready request or the member area; otherwise it is released, and close
 * releases all of them.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

// Holds chunk tickets for the area a march path search reads,
// and reports ready only once those chunks are loaded.
final class MarchSearchWindow implements AutoCloseable {
    /**
     * Tickets are keyed by this window's owner UUID, so separate windows never release each
     * other's tickets.
     */
    private static final TicketType<UUID> TYPE =
            TicketType.create(
                    "hyw_march_search",
                    Comparator.naturalOrder()
            );
    /**
     * The box covers at most this many blocks of route ahead of the start.
     */
    static final int SEGMENT_LENGTH = 32;
    private static final int INITIAL_PADDING = 16;
    private final ServerLevel level;
    private final UUID owner = UUID.randomUUID();
    /**
     * Chunks this window holds a ticket on. A removal must use the same type, level 0 and owner
     * that were used to add the ticket.
     */
    private final Set<ChunkPos> held = new LinkedHashSet<>();
    /**
     * The last request that was fully loaded, kept so a search can continue there while a new area
     * loads.
     */
    private Set<ChunkPos> previousReady = Set.of();
    /**
     * Chunks around the members, set by retainMembers.
     */
    private Set<ChunkPos> occupied = Set.of();
    private int padding = INITIAL_PADDING;
    /**
     * Anchors for padding: if the start or destination drifts too far from them, padding resets to
     * INITIAL_PADDING.
     */
    private Vec3 expansionOrigin;
    private Vec3 expansionDestination;
    private long lastRequestTick = Long.MIN_VALUE;
    private int requestsThisTick;
    private Vec3 requestedFrom;
    private Vec3 requestedDestination;
    private int requestedFootprint;
    /**
     * null forces ready to recompute the chunk set on its next call.
     */
    private Set<ChunkPos> requestedChunks;
    private List<ChunkPos> requestedOrder = List.of();

    MarchSearchWindow(ServerLevel level) {
        this.level = level;
    }

    boolean ready(Vec3 from, Vec3 destination, int footprint) {
        // The thresholds are squared: a move of more than 16 blocks for the start, or more than 32
        // for the destination.
        if (expansionOrigin == null
                || from.distanceToSqr(expansionOrigin) > 256.0
                || destination.distanceToSqr(expansionDestination) > 1024.0) {
            padding = INITIAL_PADDING;
            expansionOrigin = from;
            expansionDestination = destination;
            requestedChunks = null;
        }

        // Any change of start, destination or footprint rebuilds the set, even while padding is
        // kept.
        if (requestedChunks == null
                || !from.equals(requestedFrom)
                || !destination.equals(requestedDestination)
                || footprint != requestedFootprint) {
            requestedChunks = requiredChunks(from, destination, footprint, padding);
            requestedFrom = from;
            requestedDestination = destination;
            requestedFootprint = footprint;
            requestedOrder = new ArrayList<>(requestedChunks);
            // Sorted by squared distance from the start to each chunk's centre, so under the
            // eight-per-tick limit the nearest chunks get tickets first.
            requestedOrder.sort(Comparator.comparingDouble(
                    chunk -> {
                        double x = chunk.x * 16 + 8 - from.x;
                        double z = chunk.z * 16 + 8 - from.z;
                        return x * x + z * z;
                    }
            ));
        }

        Set<ChunkPos> wanted = requestedChunks;
        boolean ready = true;
        for (ChunkPos chunk : requestedOrder) {
            // A throttled request makes the result not ready, but the loop goes on, so loaded
            // chunks that are already held still count.
            if (!request(chunk)) ready = false;
            if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null) {
                ready = false;
            }
        }
        if (ready) {
            previousReady = Set.copyOf(wanted);
        }

        // Releases tickets on chunks that are in none of the wanted, previously ready or member
        // sets.
        Iterator<ChunkPos> it = held.iterator();
        while (it.hasNext()) {
            ChunkPos chunk = it.next();
            if (!wanted.contains(chunk)
                    && !previousReady.contains(chunk)
                    && !occupied.contains(chunk)) {
                level.getChunkSource().removeRegionTicket(
                        TYPE,
                        chunk,
                        0,
                        owner
                );
                it.remove();
            }
        }
        return ready;
    }

    /**
     * Returns true if the chunk is now held and false only when this tick's limit was hit. The
     * counter resets whenever the game time changes.
     */
    private boolean request(ChunkPos chunk) {
        if (held.contains(chunk)) return true;
        long now = level.getGameTime();
        if (lastRequestTick != now) {
            lastRequestTick = now;
            requestsThisTick = 0;
        }
        if (requestsThisTick >= 8) return false;

        level.getChunkSource().addRegionTicket(
                TYPE,
                chunk,
                0,
                owner
        );
        held.add(chunk);
        requestsThisTick++;
        return true;
    }

    int padding() {
        return padding;
    }

    /**
     * Doubles the padding up to 160 until the larger area contains an unloaded chunk, then adopts
     * that padding and forces a recompute. Example: 16, 32, 64, 128, 160. It returns false when
     * padding is already 160 or every larger area is already loaded. With no request yet it takes
     * the next step at once.
     */
    boolean expand() {
        int next = padding;
        while (next < 160) {
            next = expandedPadding(next);
            if (requestedFrom == null
                    || requiredChunks(
                            requestedFrom,
                            requestedDestination,
                            requestedFootprint,
                            next
                    ).stream().anyMatch(
                            chunk -> level.getChunkSource()
                                    .getChunkNow(
                                            chunk.x,
                                            chunk.z
                                    ) == null
                    )) {
                padding = next;
                requestedChunks = null;
                return true;
            }
        }
        return false;
    }

    static int expandedPadding(int current) {
        return Math.min(
                160,
                current * 2
        );
    }

    /**
     * Keeps a square around each member loaded. Example: footprint 3 gives a radius of 1.5 + 16 =
     * 17.5 blocks. Throttled requests are simply tried again on a later call.
     */
    void retainMembers(List<Vec3> positions, int footprint) {
        Set<ChunkPos> next = new LinkedHashSet<>();
        double radius = Math.max(1, footprint) * 0.5
                + INITIAL_PADDING;
        for (Vec3 position : positions) {
            BlockPos min = BlockPos.containing(
                    position.x - radius,
                    0.0,
                    position.z - radius
            );
            BlockPos max = BlockPos.containing(
                    position.x + radius,
                    0.0,
                    position.z + radius
            );
            for (int x = min.getX() >> 4; x <= max.getX() >> 4; x++) {
                for (int z = min.getZ() >> 4; z <= max.getZ() >> 4; z++) {
                    next.add(new ChunkPos(x, z));
                }
            }
        }
        occupied = next;
        for (ChunkPos chunk : occupied) {
            request(chunk);
        }
        Iterator<ChunkPos> it = held.iterator();
        while (it.hasNext()) {
            ChunkPos chunk = it.next();
            // While requestedChunks is null, for instance right after a reset in ready, nothing is
            // released here.
            boolean stillNeeded = occupied.contains(chunk)
                    || previousReady.contains(chunk)
                    || requestedChunks == null
                    || requestedChunks.contains(chunk);
            if (!stillNeeded) {
                level.getChunkSource().removeRegionTicket(
                        TYPE,
                        chunk,
                        0,
                        owner
                );
                it.remove();
            }
        }
    }

    /**
     * Once the head is more than 16 blocks from the last request's start, forgets the search area
     * entirely and resets padding, keeping only the member tickets.
     */
    void releaseDistantSearchArea(Vec3 head) {
        if (requestedFrom == null
                || head.distanceToSqr(requestedFrom)
                <= 256.0) {
            return;
        }
        previousReady = Set.of();
        requestedChunks = Set.of();
        requestedOrder = List.of();
        expansionDestination = null;
        expansionOrigin = null;
        requestedDestination = null;
        requestedFrom = null;
        padding = INITIAL_PADDING;
        Iterator<ChunkPos> it = held.iterator();
        while (it.hasNext()) {
            ChunkPos chunk = it.next();
            if (occupied.contains(chunk)) continue;
            level.getChunkSource().removeRegionTicket(
                    TYPE,
                    chunk,
                    0,
                    owner
            );
            it.remove();
        }
    }

    static Set<ChunkPos> requiredChunks(Vec3 from, Vec3 destination, int footprint) {
        return requiredChunks(from, destination, footprint, INITIAL_PADDING);
    }

    /**
     * Clamps the route to SEGMENT_LENGTH blocks from the start, then pads a horizontal box. A
     * zero-length route gives end equal to start. Example: from (0,0), destination (100,0),
     * footprint 2, padding 16: end is (32,0), total padding 21, x runs -21..53, which is chunks
     * -2..3, and z runs -21..21, which is chunks -2..1, so 24 chunks.
     */
    static Set<ChunkPos> requiredChunks(
            Vec3 from,
            Vec3 destination,
            int footprint,
            int detourPadding
    ) {
        Vec3 delta = destination.subtract(from);
        Vec3 end = from.add(delta.scale(
                Math.min(1.0, SEGMENT_LENGTH / Math.max(1.0, delta.length()))
        ));
        int padding = detourPadding + Math.max(1, footprint) + 3;
        BlockPos min = BlockPos.containing(
                Math.min(from.x, end.x) - padding,
                0,
                Math.min(from.z, end.z) - padding
        );
        BlockPos max = BlockPos.containing(
                Math.max(from.x, end.x) + padding,
                0,
                Math.max(from.z, end.z) + padding
        );
        Set<ChunkPos> wanted = new LinkedHashSet<>();
        // The shift by 4 rounds toward negative infinity, so negative block coordinates map to the
        // correct chunk.
        for (int x = min.getX() >> 4; x <= max.getX() >> 4; x++) {
            for (int z = min.getZ() >> 4; z <= max.getZ() >> 4; z++) {
                wanted.add(new ChunkPos(x, z));
            }
        }
        return wanted;
    }

    @Override
    public void close() {
        for (ChunkPos chunk : held) {
            level.getChunkSource().removeRegionTicket(TYPE, chunk, 0, owner);
        }
        held.clear();
        previousReady = Set.of();
        occupied = Set.of();
        requestedChunks = null;
        requestedDestination = null;
        requestedFrom = null;
        requestedOrder = List.of();
    }
}
