/*
 * Records debug traces of march path searches for each level and streams them to opted-in players
 * in packets, limited by a per-tick budget. A level has state only while some player is viewing
 * it, so every recording call does nothing otherwise. A search calls begin to open a trace keyed
 * by formation and member. After that, queue, record, recordRejection and status add to the trace
 * only while the token they pass is the same object given to begin. finish marks the trace to
 * expire two ticks later. Each tick sends every viewer the unsent slices of each live trace and
 * remembers, per viewer, how far each trace has been sent.
 */
package minelio.hundred_years_war.main.entity.pathing;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.GroupPathDebugPacket;

final class MarchSearchDebug {
    /**
     * Keyed by object identity; a level has an entry exactly while at least one viewer is
     * registered, which is what isEnabled reports.
     */
    private static final Map<ServerLevel, State> STATES = new IdentityHashMap<>();
    /**
     * One counter shared by all levels, pre-incremented, so trace ids start at 1 and never repeat
     * within a run; tick uses id 0 for the packet that carries no trace.
     */
    private static long nextId;
    /**
     * Largest number of positions put in one frontier or search packet.
     */
    private static final int CHUNK_SIZE = 2048;
    /**
     * Per viewer per tick, each status packet costs one unit and each position costs one unit;
     * bounds sent with a first search packet also count.
     */
    private static final int NODES_PER_VIEWER_TICK = 8192;
    /**
     * A finished trace lives this many more ticks, so a final status can still reach viewers.
     */
    private static final int FINISH_SYNC_TICKS = 2;

    /**
     * Enabling creates the level state on demand; disabling removes the player and, when the last
     * viewer goes, discards the state with all its traces.
     */
    static void setViewer(
            ServerLevel level,
            ServerPlayer player,
            boolean enabled
    ) {
        if (enabled) {
            // putIfAbsent keeps an existing viewer's send offsets when the same player enables
            // twice, so already sent data is not sent again.
            STATES.computeIfAbsent(
                    level,
                    ignored -> new State()
            ).viewers.putIfAbsent(
                    player.getUUID(),
                    new Viewer()
            );
            return;
        }

        State state = STATES.get(level);
        if (state == null) return;
        state.viewers.remove(
                player.getUUID()
        );
        if (state.viewers.isEmpty()) {
            STATES.remove(level);
        }
    }

    static boolean isEnabled(ServerLevel level) {
        return STATES.containsKey(level);
    }

    /**
     * join defaults to true for member searches and false for the formation's main search, where
     * member is null.
     */
    static void begin(
            ServerLevel level,
            UUID formation,
            UUID member,
            Object token,
            List<BlockPos> bounds,
            PathSearchFootprint footprint
    ) {
        begin(
                level,
                formation,
                member,
                token,
                bounds,
                footprint,
                member != null
        );
    }

    /**
     * Does nothing unless someone is viewing the level. The new trace is stored under reason NONE,
     * which marks it as the main trace that the other methods look up.
     */
    static void begin(
            ServerLevel level,
            UUID formation,
            UUID member,
            Object token,
            List<BlockPos> bounds,
            PathSearchFootprint footprint,
            boolean join
    ) {
        State state = STATES.get(level);
        if (state == null) return;
        // Starting a search discards every earlier trace of the same formation and member,
        // rejection traces included, so the viewers' lists only show the current attempt.
        state.traces.keySet().removeIf(
                key -> key.formation().equals(
                        formation
                ) && Objects.equals(
                        key.member(),
                        member
                )
        );
        state.traces.put(
                new Key(
                        formation,
                        member,
                        PathSearchRejection.NONE
                ),
                new Trace(
                        ++nextId,
                        token,
                        join,
                        bounds,
                        PathSearchRejection.NONE,
                        footprint
                )
        );
    }

    /**
     * The token is compared by reference, so only the exact object passed to begin matches.
     */
    static boolean hasTrace(
            ServerLevel level,
            UUID formation,
            UUID member,
            Object token
    ) {
        State state = STATES.get(level);
        Trace trace = state == null
                ? null
                : state.traces.get(
                        new Key(
                                formation,
                                member,
                                PathSearchRejection.NONE
                        )
                );
        return trace != null
                && trace.token == token;
    }

    /**
     * Appends one frontier event to the main trace. queueNodes and queueOperations grow together
     * and share an index, with 1 for an added position and 0 otherwise.
     */
    static void queue(
            ServerLevel level,
            UUID formation,
            UUID member,
            Object token,
            BlockPos pos,
            boolean added
    ) {
        State state = STATES.get(level);
        Trace trace = state == null
                ? null
                : state.traces.get(
                        new Key(
                                formation,
                                member,
                                PathSearchRejection.NONE
                        )
                );
        if (trace == null
                || trace.token != token) {
            return;
        }
        trace.queueNodes.add(pos.asLong());
        trace.queueOperations.add((byte) (added ? 1 : 0));
    }

    /**
     * kind defaults to "main" for the formation search and "entry" for a member search.
     */
    static void status(
            ServerLevel level,
            UUID formation,
            UUID member,
            Object token,
            Vec3 origin,
            Vec3 target,
            String status,
            int expanded,
            int frontier
    ) {
        status(
                level,
                formation,
                member,
                token,
                origin,
                target,
                status,
                expanded,
                frontier,
                member == null
                        ? "main"
                        : "entry"
        );
    }

    /**
     * Builds a new SearchInfo snapshot for the main trace. Its history lists the id and node count
     * of every trace with the same formation, member and token, meaning the main trace plus any
     * rejection traces.
     */
    static void status(
            ServerLevel level,
            UUID formation,
            UUID member,
            Object token,
            Vec3 origin,
            Vec3 target,
            String status,
            int expanded,
            int frontier,
            String kind
    ) {
        State state = STATES.get(level);
        Trace trace = state == null
                ? null
                : state.traces.get(
                        new Key(
                                formation,
                                member,
                                PathSearchRejection.NONE
                        )
                );
        if (trace == null
                || trace.token != token) {
            return;
        }

        List<GroupPathDebugPacket.HistoryProgress> history =
                new ArrayList<>();
        for (Map.Entry<Key, Trace> entry
                : state.traces.entrySet()) {
            if (!entry.getKey().formation().equals(formation)
                    || !Objects.equals(
                            entry.getKey().member(),
                            member
                    )
                    || entry.getValue().token != token) {
                continue;
            }
            history.add(
                    new GroupPathDebugPacket.HistoryProgress(
                            entry.getValue().id,
                            entry.getValue().nodes.size()
                    )
            );
        }
        // The frontier and node counts come from the main trace only; rejection traces show up
        // just in history.
        trace.info =
                new GroupPathDebugPacket.SearchInfo(
                        formation,
                        member,
                        BlockPos.containing(origin),
                        BlockPos.containing(target),
                        status,
                        expanded,
                        frontier,
                        trace.queueNodes.size(),
                        trace.nodes.size(),
                        history,
                        kind
                );
    }

    /**
     * Records a visited position in the main trace.
     */
    static void record(
            ServerLevel level,
            UUID formation,
            UUID member,
            Object token,
            List<BlockPos> bounds,
            BlockPos pos
    ) {
        recordEvent(
                level,
                formation,
                member,
                token,
                bounds,
                pos,
                PathSearchRejection.NONE
        );
    }

    /**
     * Records a rejected position in a separate trace for that reason.
     */
    static void recordRejection(
            ServerLevel level,
            UUID formation,
            UUID member,
            Object token,
            List<BlockPos> bounds,
            BlockPos pos,
            PathSearchRejection reason
    ) {
        recordEvent(
                level,
                formation,
                member,
                token,
                bounds,
                pos,
                reason
        );
    }

    /**
     * Events are accepted only while the main trace exists, has the same token and has not been
     * finished. After finish sets expires, later events are dropped.
     */
    private static void recordEvent(
            ServerLevel level,
            UUID formation,
            UUID member,
            Object token,
            List<BlockPos> bounds,
            BlockPos pos,
            PathSearchRejection reason
    ) {
        if (formation == null) return;
        State state = STATES.get(level);
        if (state == null) return;
        Trace main = state.traces.get(
                new Key(
                        formation,
                        member,
                        PathSearchRejection.NONE
                )
        );
        if (main == null
                || main.token != token
                || main.expires != Long.MAX_VALUE) {
            return;
        }

        // Each rejection reason gets its own trace, created on first use. It takes join and
        // footprint from the main trace and has no bounds.
        Key key = new Key(
                formation,
                member,
                reason
        );
        Trace trace =
                state.traces.computeIfAbsent(
                        key,
                        ignored -> new Trace(
                                ++nextId,
                                token,
                                main.join,
                                List.of(),
                                reason,
                                main.footprint
                        )
                );
        // seen removes duplicates, so nodes holds each position once, in the order it was first
        // recorded.
        if (trace.seen.add(pos.asLong())) {
            trace.nodes.add(pos.asLong());
        }
    }

    /**
     * Drops the traces of the formation's main search and all its members at once, with no expiry
     * delay.
     */
    static void remove(
            ServerLevel level,
            UUID formation
    ) {
        State state = STATES.get(level);
        if (state != null) {
            state.traces.keySet().removeIf(key -> key.formation()
                    .equals(formation));
        }
    }

    /**
     * Expires every trace of this search, main and rejection, FINISH_SYNC_TICKS from now. For
     * example, finish at game time 100 sets 102, and tick removes them once the time reaches 102.
     * min keeps the earlier expiry if finish is called again.
     */
    static void finish(
            ServerLevel level,
            UUID formation,
            UUID member,
            Object token
    ) {
        State state = STATES.get(level);
        if (state != null) {
            state.traces.forEach((key, trace) -> {
                if (key.formation().equals(formation)
                        && Objects.equals(key.member(), member)
                        && trace.token == token) {
                    trace.expires = Math.min(
                            trace.expires,
                            level.getGameTime()
                                    + FINISH_SYNC_TICKS
                    );
                }
            });
        }
    }

    static void clear(ServerLevel level) {
        STATES.remove(level);
    }

    /**
     * Removes viewers that went offline or moved to another level, removes expired traces, then
     * spends each remaining viewer's budget on status, frontier and search slices across all live
     * traces.
     */
    static void tick(ServerLevel level) {
        State state = STATES.get(level);
        if (state == null) return;
        state.viewers.keySet().removeIf(id -> {
            var player = level.getServer()
                    .getPlayerList()
                    .getPlayer(id);
            return player == null
                    || player.serverLevel() != level;
        });
        if (state.viewers.isEmpty()) {
            STATES.remove(level);
            return;
        }

        // Traces still running have expires at Long.MAX_VALUE, so only finished ones can pass this
        // check.
        state.traces.values().removeIf(
                trace -> level.getGameTime()
                        >= trace.expires
        );
        // Snapshot taken in the map's insertion order. active goes into every packet, so the
        // client can discard traces not listed.
        List<Trace> traces =
                new ArrayList<>(
                        state.traces.values()
                );
        List<Long> active = traces.stream()
                .map(trace -> trace.id)
                .toList();

        for (Map.Entry<UUID, Viewer> entry
                : state.viewers.entrySet()) {
            var player = level.getServer()
                    .getPlayerList()
                    .getPlayer(entry.getKey());
            Viewer viewer = entry.getValue();
            // Forgets per-trace progress for ids that are no longer live, so these maps do not
            // grow without limit.
            viewer.offsets.keySet()
                    .retainAll(active);
            viewer.queueOffsets.keySet()
                    .retainAll(active);
            viewer.statuses.keySet()
                    .retainAll(active);
            boolean changed = !active.equals(
                    viewer.active
            );
            boolean sent = false;
            int budget = NODES_PER_VIEWER_TICK;
            // The starting trace rotates by one each tick, so when the budget runs out the same
            // traces are not always the ones skipped. floorMod keeps the index non-negative if
            // rotation overflows.
            int start = traces.isEmpty()
                    ? 0
                    : Math.floorMod(
                            viewer.rotation++,
                            traces.size()
                    );
            for (int i = 0;
                 i < traces.size() && budget > 0;
                 i++) {
                Trace trace = traces.get(
                        (start + i) % traces.size()
                );
                GroupPathDebugPacket.SearchInfo
                        previous = viewer.statuses.get(
                                trace.id
                        );
                // A changed status is sent at once when there is no earlier status or when state()
                // differs. A change in counters alone waits for a game time divisible by 10, which
                // limits progress updates to one every 10 ticks.
                if (trace.info != null
                        && !trace.info.equals(previous)
                        && (previous == null
                                || !trace.info.state()
                                        .equals(
                                                previous.state()
                                        )
                                || level.getGameTime()
                                        % 10L == 0L)) {
                    ServerPacketHandler
                            .sendGroupPathDebug(
                                    player,
                                    GroupPathDebugPacket.state(
                                            active,
                                            trace.id,
                                            trace.info
                                    )
                            );
                    viewer.statuses.put(
                            trace.id,
                            trace.info
                    );
                    sent = true;
                    // A status costs one unit; if that spends the last unit, this trace sends no
                    // frontier or node data this tick.
                    if (--budget <= 0) {
                        continue;
                    }
                }
                // Traces in their finishing window only send status, never more positions.
                if (trace.expires != Long.MAX_VALUE) {
                    continue;
                }
                int queueOffset =
                        viewer.queueOffsets.getOrDefault(
                                trace.id,
                                0
                        );
                // Takes at most half the budget, at least 1, so search nodes keep some budget.
                // Example: with 8191 left, half is 4095, CHUNK_SIZE caps it at 2048, and if 300
                // queue entries are unsent the count is 300. It is 0 when nothing is pending.
                int queueCount = Math.min(
                        Math.max(1, budget / 2),
                        Math.min(
                                CHUNK_SIZE,
                                trace.queueNodes.size()
                                        - queueOffset
                        )
                );
                if (queueCount > 0) {
                    List<BlockPos> queueNodes =
                            new ArrayList<>(queueCount);
                    byte[] operations =
                            new byte[queueCount];
                    for (int j = 0; j < queueCount; j++) {
                        queueNodes.add(
                                BlockPos.of(
                                        trace.queueNodes
                                                .getLong(
                                                        queueOffset
                                                                + j
                                                )
                                )
                        );
                        operations[j] =
                                trace.queueOperations
                                        .getByte(
                                                queueOffset
                                                        + j
                                        );
                    }
                    ServerPacketHandler
                            .sendGroupPathDebug(
                                    player,
                                    GroupPathDebugPacket.frontier(
                                            active,
                                            trace.id,
                                            queueOffset,
                                            queueNodes,
                                            operations,
                                            trace.join
                                    )
                            );
                    viewer.queueOffsets.put(
                            trace.id,
                            queueOffset + queueCount
                    );
                    budget -= queueCount;
                    sent = true;
                }
                if (budget <= 0) {
                    continue;
                }
                int offset =
                        viewer.offsets.getOrDefault(
                                trace.id,
                                0
                        );
                int remaining =
                        trace.nodes.size() - offset;
                // A trace this viewer has never received gets a search packet at once, even with
                // no nodes, so the client learns its bounds.
                boolean first = !viewer.offsets
                        .containsKey(trace.id);
                // After the first packet, a full CHUNK_SIZE of unsent nodes goes out at once. A
                // smaller remainder waits for a game time divisible by 10, and nothing is sent
                // when none remain.
                if (!first && (remaining <= 0
                        || remaining < CHUNK_SIZE
                                && level.getGameTime() % 10L
                                        != 0L)) {
                    continue;
                }
                // Limited by the budget left after status and frontier packets, so count can be
                // smaller than a full chunk.
                int count = Math.min(
                        budget,
                        Math.min(
                                CHUNK_SIZE,
                                remaining
                        )
                );
                List<BlockPos> nodes =
                        new ArrayList<>(count);
                for (int j = 0; j < count; j++) {
                    nodes.add(
                            BlockPos.of(
                                    trace.nodes
                                            .getLong(
                                                    offset + j
                                            )
                            )
                    );
                }
                // Bounds go only with the slice that starts at offset 0, since the client needs
                // them just once per trace.
                ServerPacketHandler
                        .sendGroupPathDebug(
                                player,
                                GroupPathDebugPacket.search(
                                        active,
                                        trace.id,
                                        offset,
                                        nodes,
                                        trace.join,
                                        offset == 0
                                                ? trace.bounds
                                                : List.of(),
                                        trace.reason.ordinal(),
                                        trace.footprint
                                )
                        );
                viewer.offsets.put(
                        trace.id,
                        offset + count
                );
                // Charges the nodes plus any bounds sent, and at least one unit, so an empty first
                // packet still uses budget.
                budget -= Math.max(
                        1,
                        count
                                + (offset == 0
                                ? trace.bounds.size()
                                : 0)
                );
                sent = true;
            }
            if (changed && !sent) {
                // An empty search packet still carries
                // the new set of active trace ids.
                ServerPacketHandler
                        .sendGroupPathDebug(
                                player,
                                GroupPathDebugPacket.search(
                                        active,
                                        0L,
                                        0,
                                        List.of(),
                                        false,
                                        List.of(),
                                        0
                                )
                        );
            }
            // Stored so the next tick can tell whether the set of live ids changed.
            viewer.active = active;
        }
    }

    /**
     * reason NONE marks the main trace of a search; other values mark the rejection trace for that
     * reason.
     */
    private record Key(
            UUID formation,
            UUID member,
            PathSearchRejection reason
    ) {}

    /**
     * Collects everything recorded for one search, or for one rejection reason within it. Viewers
     * read its lists by index, so the lists are only appended to.
     */
    private static final class Trace {
        private final long id;
        /**
         * Long.MAX_VALUE means still running; finish sets a game time after which tick removes the
         * trace.
         */
        private long expires =
                Long.MAX_VALUE;
        private final Object token;
        /**
         * Recorded positions as packed longs, in first-seen order; viewer offsets index into this
         * list.
         */
        private final LongArrayList nodes =
                new LongArrayList();
        /**
         * Frontier positions, each with an operation byte in queueOperations at the same index.
         */
        private final LongArrayList queueNodes =
                new LongArrayList();
        private final ByteArrayList queueOperations =
                new ByteArrayList();
        /**
         * Latest snapshot from status; null until status is first called, and tick sends no status
         * for it while null.
         */
        private GroupPathDebugPacket.SearchInfo
                info;
        private final LongOpenHashSet seen =
                new LongOpenHashSet();
        private final boolean join;
        private final List<BlockPos> bounds;
        private final PathSearchRejection reason;
        private final PathSearchFootprint
                footprint;

        private Trace(
                long id,
                Object token,
                boolean join,
                List<BlockPos> bounds,
                PathSearchRejection reason,
                PathSearchFootprint footprint
        ) {
            this.footprint = footprint;
            this.reason = reason;
            this.id = id;
            this.token = token;
            this.join = join;
            // Copied into an unmodifiable list, so later changes by the caller do not affect what
            // viewers receive.
            this.bounds =
                    List.copyOf(bounds);
        }
    }

    /**
     * LinkedHashMap keeps traces in insertion order, which gives tick a stable order to rotate
     * through.
     */
    private static final class State {
        private final Map<Key, Trace>
                traces =
                        new LinkedHashMap<>();
        private final Map<UUID, Viewer>
                viewers = new HashMap<>();
    }

    /**
     * Per-player send progress, keyed by trace id.
     */
    private static final class Viewer {
        /**
         * Index of the next unsent entry in a trace's nodes. No entry means the first search
         * packet has not been sent yet.
         */
        private final Map<Long, Integer>
                offsets = new HashMap<>();
        /**
         * Index of the next unsent entry in a trace's queueNodes.
         */
        private final Map<Long, Integer>
                queueOffsets =
                        new HashMap<>();
        /**
         * The last SearchInfo sent for each trace, used to skip unchanged status.
         */
        private final Map<
                Long,
                GroupPathDebugPacket.SearchInfo
        > statuses = new HashMap<>();
        /**
         * The list of live ids this viewer received last tick.
         */
        private List<Long> active = List.of();
        /**
         * Counts up once per tick and picks which trace is served first.
         */
        private int rotation;
    }
}
