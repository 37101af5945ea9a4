/*
 * Carries path-search debug data to the client in one of two forms. When searchUpdate is false, it
 * holds a plain node list plus naval routes. When it is true, it holds one of three search updates
 * chosen by kind: 0 for nodes with a search footprint, 1 for frontier nodes that each carry a
 * queue-added flag, and 2 for a SearchInfo summary with no nodes. The static factories fix kind
 * and searchUpdate, and encode writes fields in an order driven by those two values. decode reads
 * them back in exactly the same order and bounds every count against fixed limits and the bytes
 * left in the buffer. handle queues the decoded packet for ClientPacketHandler, which runs only on
 * the client dist.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.pathing.PathSearchFootprint;
import minelio.hundred_years_war.main.entity.pathing.PathSearchRejection;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class GroupPathDebugPacket {
    /**
     * Channel id under which this packet is registered.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "group_path_debug");

    /**
     * One progress entry: a long id and a count. decode rejects a negative count and accepts at
     * most PathSearchRejection.values().length entries.
     */
    public record HistoryProgress(long id, int count) {}

    /**
     * Sent only when kind is 2. member may be null and goes on the wire behind a presence flag.
     * state and kind are written and read with a 32-character limit, and decode throws if any of
     * the four counters is negative.
     */
    public record SearchInfo(UUID formation, UUID member, BlockPos origin, BlockPos target,
                             String state, int expanded, int frontier, int queueEvents,
                             int recordedNodes, List<HistoryProgress> history, String kind) {
        public SearchInfo {
            // Stores history as an unmodifiable copy; List.copyOf throws if the list or any entry
            // is null.
            history = List.copyOf(history);
        }
    }

    public List<NavalRoute> getNavalRoutes() { return navalRoutes; }

    /**
     * Mutates the otherwise fixed packet and returns it for chaining. encode writes routes only
     * when searchUpdate is false, so routes attached to a search packet never reach the client.
     */
    public GroupPathDebugPacket withNavalRoutes(List<NavalRoute> routes) {
        navalRoutes = List.copyOf(routes);
        return this;
    }

    public int getKind() { return kind; }

    /**
     * Meaningful only for kind 1, where queueOperations has one entry per node. For the other
     * kinds the array is empty, so any index throws.
     */
    public boolean queueAdded(int index) { return queueOperations[index] != 0; }

    public SearchInfo getSearchInfo() { return searchInfo; }

    public PathSearchFootprint getFootprint() { return footprint; }

    /**
     * A unit id and its ordered anchor points, stored as an unmodifiable copy.
     */
    public record NavalRoute(UUID unit, List<NavyAnchor> points) {
        public NavalRoute { points = List.copyOf(points); }
    }

    private final boolean enabled;
    private final List<BlockPos> nodes;
    private final boolean searchUpdate;
    /**
     * Ids of the searches currently running, sent as a varint count followed by one long each.
     */
    private final List<Long> activeSearches;
    private final long searchId;
    /**
     * decode rejects negative offsets.
     */
    private final int searchOffset;
    private final boolean joinSearch;
    /**
     * Index into PathSearchRejection.values(); decode throws unless 0 <= value < values().length.
     */
    private final int rejectionReason;
    /**
     * decode accepts only an even count, so positions arrive in pairs.
     */
    private final List<BlockPos> searchBounds;
    private final PathSearchFootprint footprint;
    /**
     * 0, 1 or 2, as set by search, frontier and state; only sent when searchUpdate is true.
     */
    private final int kind;
    /**
     * One byte per node for kind 1, where nonzero means the node was added to the queue.
     */
    private final byte[] queueOperations;
    private final SearchInfo searchInfo;
    /**
     * Not final so that decode and withNavalRoutes can attach routes after construction; starts
     * empty.
     */
    private List<NavalRoute> navalRoutes = List.of();

    /**
     * Builds the non-search form: searchUpdate is false, kind is 0, and nodes may be null.
     */
    public GroupPathDebugPacket(boolean enabled, List<BlockPos> nodes) {
        this(enabled, nodes, false, List.of(), 0L, 0, false, List.of(), 0);
    }

    private GroupPathDebugPacket(boolean enabled, List<BlockPos> nodes, boolean searchUpdate,
            List<Long> activeSearches, long searchId, int searchOffset, boolean joinSearch,
            List<BlockPos> searchBounds, int rejectionReason) {
        // Fills the search-only parts with defaults: kind 0, no queue flags, no SearchInfo and the
        // CELL footprint.
        this(enabled, nodes, searchUpdate, activeSearches, searchId, searchOffset, joinSearch,
                searchBounds, rejectionReason, 0, new byte[0], null, PathSearchFootprint.CELL);
    }

    private GroupPathDebugPacket(boolean enabled, List<BlockPos> nodes, boolean searchUpdate,
            List<Long> activeSearches, long searchId, int searchOffset, boolean joinSearch,
            List<BlockPos> searchBounds, int rejectionReason, int kind, byte[] queueOperations,
            SearchInfo searchInfo, PathSearchFootprint footprint) {
        this.footprint = footprint;
        this.kind = kind;
        // Cloned so that later writes to the caller's array cannot change the packet. A null array
        // throws here.
        this.queueOperations = queueOperations.clone();
        this.searchInfo = searchInfo;
        this.enabled = enabled;
        // Only nodes tolerates null and becomes empty. activeSearches and searchBounds go straight
        // through List.copyOf, which throws on null.
        this.nodes = nodes == null ? List.of() : List.copyOf(nodes);
        this.searchUpdate = searchUpdate;
        this.activeSearches = List.copyOf(activeSearches);
        this.searchId = searchId;
        this.searchOffset = searchOffset;
        this.joinSearch = joinSearch;
        this.rejectionReason = rejectionReason;
        this.searchBounds = List.copyOf(searchBounds);
    }

    /**
     * Same as the footprint overload, using PathSearchFootprint.CELL.
     */
    public static GroupPathDebugPacket search(List<Long> activeSearches, long searchId, int offset,
            List<BlockPos> nodes, boolean joinSearch, List<BlockPos> searchBounds, int rejectionReason) {
        return search(activeSearches, searchId, offset, nodes, joinSearch, searchBounds, rejectionReason,
                PathSearchFootprint.CELL);
    }

    /**
     * Kind 0 search update; only this kind puts the footprint on the wire.
     */
    public static GroupPathDebugPacket search(List<Long> activeSearches, long searchId, int offset,
            List<BlockPos> nodes, boolean joinSearch, List<BlockPos> searchBounds, int rejectionReason,
            PathSearchFootprint footprint) {
        return new GroupPathDebugPacket(true, nodes, true, activeSearches, searchId, offset, joinSearch, searchBounds,
                rejectionReason, 0, new byte[0], null, footprint);
    }

    /**
     * Kind 1 frontier update with no bounds. encode reads one queue flag per node, so queue needs
     * at least nodes.size() entries.
     */
    public static GroupPathDebugPacket frontier(List<Long> active, long searchId, int offset,
            List<BlockPos> nodes, byte[] queue, boolean join) {
        return new GroupPathDebugPacket(true, nodes, true, active, searchId, offset, join, List.of(),
                0, 1, queue, null, PathSearchFootprint.CELL);
    }

    /**
     * Kind 2 update with no nodes. joinSearch is true exactly when the SearchInfo names a member,
     * and s must not be null because encode reads its fields.
     */
    public static GroupPathDebugPacket state(List<Long> activeIds, long focused, SearchInfo s) {
        return new GroupPathDebugPacket(true, List.of(), true, activeIds, focused,
                0, s.member() != null, List.of(), 0, 2, new byte[0], s, PathSearchFootprint.CELL);
    }

    public int getRejectionReason() {
        return rejectionReason;
    }

    public boolean isJoinSearch() { return joinSearch; }

    public List<BlockPos> getSearchBounds() { return searchBounds; }

    public boolean isSearchUpdate() { return searchUpdate; }

    public List<Long> getActiveSearches() { return activeSearches; }

    public long getSearchId() { return searchId; }

    public int getSearchOffset() { return searchOffset; }

    public boolean isEnabled() { return enabled; }

    public List<BlockPos> getNodes() {
        return nodes;
    }

    /**
     * Field order must stay in step with decode: the two flags, then the search header if
     * searchUpdate is set, then the nodes, then the naval routes if searchUpdate is not set.
     */
    public static void encode(GroupPathDebugPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.enabled);
        buf.writeBoolean(packet.searchUpdate);
        if (packet.searchUpdate) {
            buf.writeByte(packet.kind);
            // The SearchInfo block comes right after the kind byte, before the fields shared by
            // all kinds, matching where decode reads it.
            if (packet.kind == 2) {
                var s = packet.searchInfo; 
                buf.writeUUID(s.formation());
                buf.writeBoolean(s.member() != null);
                if (s.member() != null) buf.writeUUID(s.member());
                buf.writeBlockPos(s.origin()); buf.writeBlockPos(s.target());
                buf.writeUtf(s.state(), 32); buf.writeUtf(s.kind(), 32);
                buf.writeVarInt(s.expanded()); buf.writeVarInt(s.frontier());
                buf.writeVarInt(s.queueEvents()); buf.writeVarInt(s.recordedNodes());
                // Length prefix lets decode bound the loop before reading the entries.
                buf.writeVarInt(s.history().size());
                for (HistoryProgress h : s.history()) { buf.writeLong(h.id()); buf.writeVarInt(h.count()); }
            }
            buf.writeVarInt(packet.activeSearches.size());
            for (long id : packet.activeSearches) buf.writeLong(id);
            buf.writeLong(packet.searchId);
            buf.writeVarInt(packet.searchOffset);
            buf.writeBoolean(packet.joinSearch);
            buf.writeVarInt(packet.rejectionReason);
            // Only kind 0 carries the footprint; decode leaves the other kinds at
            // PathSearchFootprint.CELL.
            if (packet.kind == 0) {
                buf.writeFloat(packet.footprint.width()); buf.writeFloat(packet.footprint.depth());
                buf.writeFloat(packet.footprint.offsetX()); buf.writeFloat(packet.footprint.offsetZ());
            }
            buf.writeVarInt(packet.searchBounds.size());
            for (BlockPos node : packet.searchBounds) {
                buf.writeBlockPos(node);
            }
        }
        // Node positions are always written. For kind 1 a flag follows each position, so two nodes
        // go out as pos, flag, pos, flag.
        buf.writeVarInt(packet.nodes.size());
        for (int i = 0; i < packet.nodes.size(); i++) {
            buf.writeBlockPos(packet.nodes.get(i));
            if (packet.kind == 1) buf.writeBoolean(packet.queueOperations[i] != 0);
        }
        // Routes only travel on non-search packets.
        if (!packet.searchUpdate) {
            buf.writeVarInt(packet.navalRoutes.size());
            for (NavalRoute route : packet.navalRoutes) {
                buf.writeUUID(route.unit()); buf.writeVarInt(route.points().size());
                for (NavyAnchor point : route.points()) point.encode(buf);
            }
        }
    }

    /**
     * Mirrors encode step for step. Every count is checked before its loop, and any inconsistency
     * throws IllegalArgumentException instead of returning a partial packet.
     */
    public static GroupPathDebugPacket decode(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        boolean searchUpdate = buf.readBoolean();
        List<Long> activeSearches = new ArrayList<>();
        long searchId = 0L;
        int searchOffset = 0;
        int kind = 0;
        SearchInfo searchInfo = null;
        boolean joinSearch = false;
        int rejectionReason = 0;
        List<BlockPos> searchBounds = new ArrayList<>();
        PathSearchFootprint footprint = PathSearchFootprint.CELL;
        if (searchUpdate) {
            // Read unsigned, so the value is 0 to 255, and anything above 2 is refused.
            kind = buf.readUnsignedByte();
            if (kind > 2) throw new IllegalArgumentException("Invalid debug update kind");
            if (kind == 2) {
                UUID formation = buf.readUUID(); UUID member = buf.readBoolean() ? buf.readUUID() : null;
                BlockPos origin = buf.readBlockPos(), target = buf.readBlockPos();
                String state = buf.readUtf(32), searchKind = buf.readUtf(32);
                int expanded = buf.readVarInt(), frontier = buf.readVarInt();
                int queueEvents = buf.readVarInt(), recorded = buf.readVarInt();
                if (expanded < 0 || frontier < 0 || queueEvents < 0 || recorded < 0) throw new IllegalArgumentException("Invalid search counters");
                // The history length may not exceed the number of PathSearchRejection values, so
                // with 5 values a count of 6 throws.
                int count = buf.readVarInt(); if (count < 0 || count > PathSearchRejection.values().length) throw new IllegalArgumentException("Invalid history progress count");
                List<HistoryProgress> history = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    long id = buf.readLong(); int progress = buf.readVarInt();
                    if (progress < 0) throw new IllegalArgumentException("Invalid history progress");
                    history.add(new HistoryProgress(id, progress));
                }
                searchInfo = new SearchInfo(formation, member, origin, target, state, expanded, frontier,
                        queueEvents, recorded, history, searchKind);
            }
            int activeSearchCount = buf.readVarInt();
            // Each id needs Long.BYTES (8) bytes, so with 40 readable bytes at most 5 ids are
            // accepted. This catches an oversized count before the loop starts.
            if (activeSearchCount < 0 || activeSearchCount > buf.readableBytes() / Long.BYTES) {
                throw new IllegalArgumentException("Invalid search count");
            }
            for (int i = 0; i < activeSearchCount; i++) {
                activeSearches.add(buf.readLong());
            }
            searchId = buf.readLong();
            searchOffset = buf.readVarInt();
            if (searchOffset < 0) throw new IllegalArgumentException("Invalid search offset");
            joinSearch = buf.readBoolean();
            rejectionReason = buf.readVarInt();
            // Same range that getRejectionReason callers can rely on as a PathSearchRejection
            // index.
            if (rejectionReason < 0 || rejectionReason >= PathSearchRejection.values().length) {
                throw new IllegalArgumentException("Invalid rejection reason");
            }
            if (kind == 0) {
                footprint = new PathSearchFootprint(buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat());
            }
            int boundCount = buf.readVarInt();
            // The count must be even and at most 8192, and it must fit in the remaining bytes at 8
            // bytes per position. For example, 3 or 8194 throws.
            if (boundCount < 0 || boundCount > 8192 || (boundCount & 1) != 0
                    || boundCount > buf.readableBytes() / 8) {
                throw new IllegalArgumentException("Invalid search bounds");
            }
            for (int i = 0; i < boundCount; i++) {
                searchBounds.add(buf.readBlockPos());
            }
        }
        int count = buf.readVarInt();
        // Applies to both forms. The count must fit in the remaining bytes at 8 per position, and
        // search updates are further capped at 2048 nodes.
        if (count < 0 || count > buf.readableBytes() / 8 || (searchUpdate && count > 2048)) {
            throw new IllegalArgumentException("Invalid debug node count");
        }
        List<BlockPos> nodes = new ArrayList<>(count);
        // The flag array exists only for kind 1; the other kinds keep an empty array, matching
        // what the factories build.
        byte[] queueOperations = kind == 1 ? new byte[count] : new byte[0];
        for (int i = 0; i < count; i++) {
            nodes.add(buf.readBlockPos());
            if (kind == 1) queueOperations[i] = (byte) (buf.readBoolean() ? 1 : 0);
        }
        List<NavalRoute> navalRoutes = new ArrayList<>();
        if (!searchUpdate) {
            // At most 32 routes. totalPoints adds up points across all routes and is checked
            // against 8192, so eight routes of 1024 points pass and a ninth route with any points
            // throws.
            int routeCount = buf.readVarInt(), totalPoints = 0;
            if (routeCount < 0 || routeCount > 32) throw new IllegalArgumentException("Invalid naval route count");
            for (int i = 0; i < routeCount; i++) {
                UUID unit = buf.readUUID(); int pointCount = buf.readVarInt(); totalPoints += pointCount;
                // Each route holds at most 1024 points, and each point is treated as needing at
                // least 56 readable bytes.
                if (pointCount < 0 || pointCount > 1024 || totalPoints > 8192
                        || pointCount > buf.readableBytes() / 56) {
                    throw new IllegalArgumentException("Invalid naval route size");
                }
                List<NavyAnchor> points = new ArrayList<>();
                for (int j = 0; j < pointCount; j++) {
                    NavyAnchor point = NavyAnchor.decode(buf);
                    // Anchors that are not finite make the whole packet fail rather than being
                    // skipped.
                    if (!point.finite()) throw new IllegalArgumentException("Invalid naval route point");
                    points.add(point);
                }
                navalRoutes.add(new NavalRoute(unit, points));
            }
        }
        // Routes are attached after construction through withNavalRoutes, since the full
        // constructor has no parameter for them.
        return new GroupPathDebugPacket(enabled, nodes, searchUpdate, activeSearches, searchId,
                searchOffset, joinSearch, searchBounds, rejectionReason, kind, queueOperations, searchInfo,
                footprint).withNavalRoutes(navalRoutes);
    }

    private static void handlePacket(GroupPathDebugPacket packet) {
        ClientPacketHandler.onGroupPathDebug(packet);
    }

    /**
     * Queues the work and then marks the packet handled straight away. The nested lambda lets
     * NeoForgeDistExecutor run handlePacket only on the client dist.
     */
    public static void handle(GroupPathDebugPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> handlePacket(packet)));
        context.setPacketHandled(true);
    }
}
