/*
 * Client-side debug overlay that draws a group's route nodes as boxes, the node-by-node history of
 * live path searches, yellow outlines of the chunks each search covers, and naval route lines.
 * Packets enter through update, which replaces route and naval data or feeds one search's queue,
 * node and info streams, checking offsets so gaps are flagged. Each frame after entities, render
 * rebuilds the route cache when it was invalidated or every 20 ticks, lazily uploads search and
 * bounds geometry to static vertex buffers, then draws naval lines through the immediate buffer.
 * GPU buffers are freed on the render thread directly or deferred there with recordRenderCall, and
 * a level change or disable clears all shared static state.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.pathing.PathNodeSurfaceHelper;
import minelio.hundred_years_war.main.entity.pathing.PathSearchFootprint;
import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.network.packets.GroupPathDebugPacket;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * All state is static and shared by the packet handler, the client tick and the render event, so
 * every entry point first checks that the level still matches debugLevel.
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class GroupPathDebugRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathDebugRenderer.class);

    /**
     * Replaced wholesale by each non-search packet, and emptied whenever debugging is off.
     */
    private static List<GroupPathDebugPacket.NavalRoute> navalRoutes = List.of();
    /**
     * Block positions of the world-anchored naval points, merged into the route boxes by
     * routeNodes.
     */
    private static List<BlockPos> navalGroundNodes = List.of();
    /**
     * Game time of the last route packet; expireNaval drops the naval data once more than 40 ticks
     * have passed.
     */
    private static long navalUpdated;

    private static final RenderType PATH_RENDER_TYPE = RenderType.lines();
    /**
     * Positions are grouped into cells this many blocks wide so each batch stores small float
     * offsets from its own origin; for example x = 5000 falls in cell 1 with origin 4096.
     */
    private static final int SPATIAL_BATCH_SIZE = 4096;
    private static final float BOX_HALF_SIZE = 0.5f;
    /**
     * Style ids choose the box colour and shape: route boxes are one block tall, search boxes half
     * a block, bounds are flat squares.
     */
    private static final int ROUTE = 0;
    private static final int MAIN_SEARCH = 1;
    private static final int SEARCH_BOUNDS = 3;
    private static final float COLOR_R = 1.0f;
    private static final float COLOR_G = 0.55f;
    private static final float COLOR_B = 0.2f;
    private static final float COLOR_A = 1.0f;

    private static boolean enabled;
    private static List<BlockPos> nodes = Collections.emptyList();
    /**
     * Null means the route geometry must be rebuilt on the next frame; volatile because
     * invalidateCache may clear it off the render thread.
     */
    private static volatile RenderCache renderCache;
    private static long nextSurfaceRefresh;
    private static ClientLevel debugLevel;
    /**
     * Keyed by search id; entries are created on first expanded-node or info packet and closed
     * once the id leaves the packet's active set.
     */
    private static final Map<Long, SearchGeometry> searches = new HashMap<>();
    /**
     * Number of searches whose bounds include each chunk, so a chunk's outline stays until its
     * last search releases it.
     */
    private static final Map<Long, Integer> boundsReferences = new HashMap<>();
    /**
     * Keyed by a tile of 8 by 8 chunks, so each tile's outlines share one vertex buffer.
     */
    private static final Map<Long, BoundsBucket> boundsBuckets = new HashMap<>();

    public static void tick(Minecraft client) {
        // A new or absent level resets everything, including closing search buffers, before any
        // per-level work.
        if (debugLevel != client.level) {
            updateNodes(false, List.of());
            debugLevel = client.level;
        }
        if (!enabled || client.level == null) return;
        expireNaval(client.level);
        // Re-logs every search so a throttled change is still printed once its 5 second wait ends.
        searches.forEach(GroupPathDebugRenderer::logSearchStatus);
    }

    public static void update(GroupPathDebugPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (debugLevel != level) {
            updateNodes(false, List.of());
            debugLevel = level;
        }
        // A non-search packet replaces the route nodes and naval routes; only world anchors with
        // finite positions become ground boxes, deduplicated in arrival order.
        if (!packet.isSearchUpdate()) {
            updateNodes(packet.isEnabled(), packet.getNodes());
            navalRoutes = packet.isEnabled() ? packet.getNavalRoutes() : List.of();
            navalUpdated = level == null ? 0L : level.getGameTime();
            LinkedHashSet<BlockPos> ground = new LinkedHashSet<>();
            for (GroupPathDebugPacket.NavalRoute route : navalRoutes) for (NavyAnchor anchor : route.points()) if (anchor.isWorld() && anchor.finite()) ground.add(BlockPos.containing(anchor.local()));
            List<BlockPos> updatedGround = List.copyOf(ground);
            // The route cache is rebuilt only when the ground set actually changed, since routes
            // are resent often.
            if (!navalGroundNodes.equals(updatedGround)) {
                navalGroundNodes = updatedGround;
                invalidateCache();
            }
            return;
        }
        if (!enabled || level == null) return;
        // Searches missing from the active set are closed, which frees their buffers and releases
        // their chunk outlines.
        searches.entrySet().removeIf(entry -> {
            if (packet.getActiveSearches().contains(entry.getKey())) return false;
            entry.getValue().close();
            return true;
        });
        // Data for a search that is not active is dropped, so a late packet cannot revive a closed
        // search.
        if (!packet.getActiveSearches().contains(packet.getSearchId())) return;
        SearchGeometry geometry = searches.computeIfAbsent(packet.getSearchId(), ignored -> new SearchGeometry());
        // Kind 2 carries search info, kind 1 queue events, anything else expanded nodes
        if (packet.getKind() == 2) {
            geometry.info = packet.getSearchInfo();
            logSearchStatus(packet.getSearchId(), geometry);
            return;
        }
        if (packet.getKind() == 1) {
            // Queue events are only counted: offset 0 restarts the count, and any other offset
            // must equal the count so far; for example a count of 10 accepts offset 10 with 5
            // entries and becomes 15, while offset 20 sets syncError and is dropped.
            if (packet.getSearchOffset() == 0) geometry.queueOffset = 0;
            if (packet.getSearchOffset() != geometry.queueOffset) {
                geometry.syncError = true;
                return;
            }
            geometry.queueOffset += packet.getNodes().size();
            return;
        }
        // Offset 0 starts a fresh node history, freeing earlier chunks and releasing their bounds
        // references.
        if (packet.getSearchOffset() == 0) {
            geometry.clearHistory();
        }
        // A gap leaves the count unchanged, so every later packet also fails until a new offset 0
        // arrives.
        if (packet.getSearchOffset() != geometry.nodeCount) {
            geometry.syncError = true;
            return;
        }
        // Bounds are recorded even for rejected packets, so the covered area still shows.
        geometry.addBounds(packet.getSearchBounds());
        // Rejected or empty batches are not drawn, but the count below still advances so later
        // offsets keep lining up.
        if (packet.getRejectionReason() == 0 && !packet.getNodes().isEmpty()) {
            geometry.chunks.add(new SearchChunk(packet.getNodes(), MAIN_SEARCH, packet.getFootprint()));
        }
        geometry.nodeCount += packet.getNodes().size();
    }

    /**
     * Per-search state: drawable node batches, the chunks this search holds a bounds reference on,
     * the latest info, and the stream counters checked against packet offsets.
     */
    private static final class SearchGeometry implements AutoCloseable {
        private final List<SearchChunk> chunks = new ArrayList<>();
        private final Set<Long> boundChunks = new HashSet<>();
        private GroupPathDebugPacket.SearchInfo info;
        private int nodeCount;
        private int queueOffset;
        private boolean syncError;
        private String loggedState;
        /**
         * Last values written to the log, starting at -1 so the first info always counts as a
         * change.
         */
        private int loggedSync = -1, loggedExpanded = -1, loggedFrontier = -1;
        private long lastLogTime;

        /**
         * Bounds arrive as min/max pairs with max exclusive, so chunk range runs from min >> 4 to
         * (max - 1) >> 4; min x 0 and max x 32 cover chunks 0 and 1. A trailing unpaired entry is
         * ignored.
         */
        private void addBounds(List<BlockPos> bounds) {
            for (int i = 0; i + 1 < bounds.size(); i += 2) {
                BlockPos min = bounds.get(i), max = bounds.get(i + 1);
                for (int x = min.getX() >> 4; x <= (max.getX() - 1) >> 4; ++x)
                    for (int z = min.getZ() >> 4; z <= (max.getZ() - 1) >> 4; ++z) {
                        long chunk = ChunkPos.asLong(x, z);
                        // The set makes each search retain a chunk once however many packets
                        // repeat it; min's Y becomes the outline height only if no other search
                        // already holds that chunk.
                        if (boundChunks.add(chunk)) retainBounds(chunk, min.getY());
                    }
            }
        }

        /**
         * Keeps queueOffset and info, so only the node stream restarts.
         */
        private void clearHistory() {
            for (SearchChunk chunk : chunks) chunk.close();
            chunks.clear();
            boundChunks.forEach(GroupPathDebugRenderer::releaseBounds);
            boundChunks.clear();
            nodeCount = 0;
        }

        /**
         * Also resets the queue counter, info and error flag; used when the search is removed or
         * debugging is disabled.
         */
        @Override
        public void close() {
            clearHistory();
            queueOffset = 0;
            info = null;
            syncError = false;
        }
    }

    /**
     * The first reference creates the chunk's outline origin in its tile and discards the tile's
     * built geometry; later ones only increment the count. Chunk (17, -3) lands in tile (2, -1)
     * with origin (272, y, -48).
     */
    private static void retainBounds(long chunk, int y) {
        Integer references = boundsReferences.get(chunk);
        if (references != null) {
            boundsReferences.put(chunk, references + 1);
            return;
        }
        boundsReferences.put(chunk, 1);
        int x = ChunkPos.getX(chunk), z = ChunkPos.getZ(chunk);
        long tile = ChunkPos.asLong(x >> 3, z >> 3);
        BoundsBucket bucket = boundsBuckets.computeIfAbsent(tile, ignored -> new BoundsBucket());
        bucket.origins.put(chunk, new BlockPos(x << 4, y, z << 4));
        bucket.invalidate();
    }

    /**
     * Unknown chunks are ignored; the last release removes the origin, forces a rebuild and drops
     * an emptied tile.
     */
    private static void releaseBounds(long chunk) {
        Integer references = boundsReferences.get(chunk);
        if (references == null) return;
        if (references > 1) boundsReferences.put(chunk, references - 1);
        else {
            boundsReferences.remove(chunk);
            int x = ChunkPos.getX(chunk), z = ChunkPos.getZ(chunk);
            long tile = ChunkPos.asLong(x >> 3, z >> 3);
            BoundsBucket bucket = boundsBuckets.get(tile);
            if (bucket == null) return;
            bucket.origins.remove(chunk);
            bucket.invalidate();
            if (bucket.origins.isEmpty()) boundsBuckets.remove(tile);
        }
    }

    /**
     * Outline origins of one tile, keyed by chunk, with their geometry built on first draw and
     * discarded on any change.
     */
    private static final class BoundsBucket {
        private final Map<Long, BlockPos> origins = new HashMap<>();
        private SearchChunk geometry;

        private void invalidate() {
            if (geometry != null) geometry.close();
            geometry = null;
        }

        /**
         * Each origin becomes a min/max pair 16 blocks apart in X and Z, so every square traces a
         * whole chunk.
         */
        private SearchChunk get() {
            if (geometry == null) {
                List<BlockPos> bounds = new ArrayList<>(origins.size() * 2);
                for (BlockPos origin : origins.values()) {
                    bounds.add(origin);
                    bounds.add(origin.offset(16, 0, 16));
                }
                geometry = new SearchChunk(bounds, SEARCH_BOUNDS);
            }
            return geometry;
        }
    }

    /**
     * One batch of search nodes held as positions until first drawn, then as uploaded GPU
     * geometry.
     */
    private static final class SearchChunk implements AutoCloseable {
        private List<BlockPos> pending;
        private RenderCache cache;
        private final int style;
        private final PathSearchFootprint footprint;

        private SearchChunk(List<BlockPos> nodes, int style) {
            this(nodes, style, PathSearchFootprint.CELL);
        }

        private SearchChunk(List<BlockPos> nodes, int style, PathSearchFootprint footprint) {
            this.footprint = footprint;
            this.pending = List.copyOf(nodes);
            this.style = style;
        }

        /**
         * Must run on the render thread since building uploads vertex buffers; the position list
         * is dropped after the build so it is not kept twice.
         */
        private RenderCache get(ClientLevel level) {
            if (cache == null) {
                cache = RenderCache.build(level, pending, style, footprint);
                pending = List.of();
            }
            return cache;
        }

        /**
         * Vertex buffers must be freed on the render thread, so a call from elsewhere queues the
         * close there.
         */
        @Override
        public void close() {
            RenderCache old = cache;
            cache = null;
            pending = List.of();
            if (old == null) return;
            if (RenderSystem.isOnRenderThread()) old.close();
            else RenderSystem.recordRenderCall(old::close);
        }
    }

    /**
     * Logs a search line when its state, sync status, expanded or frontier count changes; state
     * changes, and sync changes while in error or not running, print at once, other changes at
     * most every 5 seconds.
     */
    private static void logSearchStatus(long id, SearchGeometry geometry) {
        GroupPathDebugPacket.SearchInfo info = geometry.info;
        if (info == null) return;
        // Syncing means fewer queue events or nodes have arrived than the info reports, or a
        // listed history search is missing or behind; an error in any history search counts as an
        // error here too.
        boolean syncing = geometry.queueOffset < info.queueEvents() || geometry.nodeCount < info.recordedNodes();
        boolean syncError = geometry.syncError;
        for (GroupPathDebugPacket.HistoryProgress progress : info.history()) {
            SearchGeometry history = searches.get(progress.id());
            syncing |= history == null || history.nodeCount < progress.count();
            syncError |= history != null && history.syncError;
        }
        // Sync code: 2 for a gap, 1 while catching up, 0 when complete.
        int sync = syncError ? 2 : syncing ? 1 : 0;
        boolean transition = !info.state().equals(geometry.loggedState) || sync != geometry.loggedSync && (syncError || !"running".equals(info.state()));
        boolean changed = transition || sync != geometry.loggedSync || info.expanded() != geometry.loggedExpanded || info.frontier() != geometry.loggedFrontier;
        long now = System.nanoTime();
        // Nothing prints without a change, and a non-transition change also waits until 5 seconds
        // after the last printed line.
        if (!changed || !transition && now - geometry.lastLogTime < 5_000_000_000L) return;
        Component type = Component.translatable("debug.hundred_years_war.search." + info.kind());
        Component state = Component.translatable("debug.hundred_years_war.search.state." + info.state());
        Component syncText = Component.translatable(syncError ? "debug.hundred_years_war.search.gap" : syncing ? "debug.hundred_years_war.search.syncing" : "debug.hundred_years_war.search.synced");
        // The row uses a unit layout for kinds starting with "ground-", and shows the first 8
        // characters of the member, or of the formation when there is no member.
        LOGGER.info("[PathSearchDebug] {} | {} -> {} | formation={} member={}",
            Component.translatable(info.kind().startsWith("ground-") ? "debug.hundred_years_war.search.unit_row" : "debug.hundred_years_war.search.row",
                id, type, (info.member() == null ? info.formation() : info.member()).toString().substring(0, 8),
                state, info.expanded(), info.frontier(), syncText).getString(),
            info.origin().toShortString(), info.target().toShortString(), info.formation(), info.member());
        // Recorded only after printing, so suppressed changes are still compared against the last
        // printed values.
        geometry.loggedState = info.state(); geometry.loggedSync = sync; geometry.loggedExpanded = info.expanded();
        geometry.loggedFrontier = info.frontier(); geometry.lastLogTime = now;
    }

    private GroupPathDebugRenderer() {
    }

    public static void register() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawn after entities so depth-tested boxes sit correctly against terrain and mobs.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        render(event.getPoseStack(), event.getCamera(), event.getModelViewMatrix(), event.getProjectionMatrix());
    }

    /**
     * Null or empty input becomes an empty list; the route cache is invalidated only when the flag
     * or the list differs.
     */
    public static void updateNodes(boolean enabled, List<BlockPos> newNodes) {
        List<BlockPos> updatedNodes = newNodes == null || newNodes.isEmpty() ? Collections.<BlockPos>emptyList() : List.copyOf(newNodes);
        boolean changed = GroupPathDebugRenderer.enabled != enabled || !nodes.equals(updatedNodes);
        GroupPathDebugRenderer.enabled = enabled;
        // Disabling closes every search, which releases all bounds and so empties the bounds
        // tiles, and clears naval data.
        if (!enabled) {
            searches.values().forEach(SearchGeometry::close);
            searches.clear();
            navalRoutes = List.of();
            navalGroundNodes = List.of();
        }
        nodes = updatedNodes;
        if (changed) invalidateCache();
    }

    /**
     * Route nodes first, then naval ground nodes not already present; the plain node list is
     * returned when there is no naval data.
     */
    private static List<BlockPos> routeNodes() {
        if (navalGroundNodes.isEmpty()) return nodes;
        LinkedHashSet<BlockPos> merged = new LinkedHashSet<>(nodes); merged.addAll(navalGroundNodes);
        return List.copyOf(merged);
    }

    private static void expireNaval(ClientLevel level) {
        // Expires only after more than 40 ticks: with navalUpdated 100, tick 140 keeps the routes
        // and tick 141 clears them.
        if (navalRoutes.isEmpty() || level.getGameTime() - navalUpdated <= 40) return;
        navalRoutes = List.of();
        if (!navalGroundNodes.isEmpty()) { navalGroundNodes = List.of(); invalidateCache(); }
    }

    private static void render(PoseStack poseStack, Camera camera, Matrix4f viewMatrix, Matrix4f projectionMatrix) {
        if (!enabled || nodes.isEmpty() && searches.isEmpty() && navalRoutes.isEmpty() || camera == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Rendering against a different level than the data came from switches debugging off
        // instead of drawing stale positions.
        if (minecraft.player == null || level == null || level != debugLevel) {
            updateNodes(false, List.of());
            return;
        }
        expireNaval(level);
        RenderCache cache = renderCache;
        // Rebuilt when invalidated, when the level changed, or every 20 ticks so floor heights
        // follow block and water changes.
        if (cache == null || cache.level != level || level.getGameTime() >= nextSurfaceRefresh) {
            RenderCache newCache = RenderCache.build(level, routeNodes());
            renderCache = newCache;
            nextSurfaceRefresh = level.getGameTime() + 20L;
            // The old cache is closed after the new one is published, directly since this runs on
            // the render thread.
            closeCache(cache);
            cache = newCache;
        }
        if (cache.isEmpty() && searches.isEmpty() && navalRoutes.isEmpty()) return;
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        // Flushes pending line vertices before render state is changed for the vertex buffers.
        bufferSource.endBatch(RenderType.lines());
        RenderSystem.enableDepthTest();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        PATH_RENDER_TYPE.setupRenderState();
        float previousFogStart = RenderSystem.getShaderFogStart();
        try {
            // Pushing fog start to the maximum keeps distant debug lines from fading.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            for (SearchGeometry geometry : searches.values()) for (SearchChunk chunk : geometry.chunks)
                chunk.get(level).render(poseStack, camera.getPosition(), SableEntityRotationCompat.getClientPartialTick(), viewMatrix, projectionMatrix);
            cache.render(poseStack, camera.getPosition(), SableEntityRotationCompat.getClientPartialTick(), viewMatrix, projectionMatrix);
            RenderSystem.lineWidth(1f);
            for (BoundsBucket bucket : boundsBuckets.values())
                bucket.get().get(level).render(poseStack, camera.getPosition(), SableEntityRotationCompat.getClientPartialTick(), viewMatrix, projectionMatrix);
        } finally {
            // Restored in finally so a draw failure cannot leave fog, the bound buffer or line
            // state altered for the rest of the frame.
            RenderSystem.setShaderFogStart(previousFogStart);
            VertexBuffer.unbind();
            PATH_RENDER_TYPE.clearRenderState();
            RenderSystem.enableDepthTest();
        }
        // Naval vertices are already camera-relative, so the model-view is set to the bare view
        // matrix for that pass and restored afterwards.
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.set(viewMatrix);
        RenderSystem.applyModelViewMatrix();
        try { renderNaval(poseStack, camera.getPosition(), bufferSource, level); }
        finally { modelView.popMatrix(); RenderSystem.applyModelViewMatrix(); }
    }

    /**
     * Draws each route as a chain lifted 0.12 blocks, skipping segments between two world anchors
     * and breaking at anchors without a world position; non-world anchors get a small cross.
     */
    private static void renderNaval(PoseStack pose, Vec3 camera, MultiBufferSource.BufferSource buffers, ClientLevel level) {
        if (navalRoutes.isEmpty()) return;
        VertexConsumer vertices = buffers.getBuffer(RenderType.lines());
        float partial = SableEntityRotationCompat.getClientPartialTick();
        for (GroupPathDebugPacket.NavalRoute route : navalRoutes) {
            Vec3 previous = null; NavyAnchor previousAnchor = null;
            for (NavyAnchor anchor : route.points()) {
                Vec3 world = anchor.world(level, partial);
                if (world == null) { previous = null; previousAnchor = null; continue; }
                Vec3 at = world.add(0D, 0.12D, 0D).subtract(camera);
                boolean bridge = anchor.isWorld() == false && !anchor.surface().equals(anchor.ship());
                boolean join = previousAnchor != null && previousAnchor.isWorld() != anchor.isWorld();
                // Colours: a segment switching between world and non-world anchors is (1, 0.25,
                // 1), a non-world anchor whose surface differs from its ship is (1, 0.7, 0.15),
                // any other is (0.25, 1, 0.15).
                float r = join || bridge ? 1f : 0.25f, g = join ? 0.25f : bridge ? 0.7f : 1f, b = join ? 1f : 0.15f;
                if (previous != null && (!anchor.isWorld() || !previousAnchor.isWorld())) NavyDebugRenderer.line(pose, vertices, previous, at, r, g, b);
                if (!anchor.isWorld()) { NavyDebugRenderer.line(pose, vertices, at.add(-.09,0,0), at.add(.09,0,0), r, g, b); NavyDebugRenderer.line(pose, vertices, at.add(0,0,-.09), at.add(0,0,.09), r, g, b); }
                previous = at; previousAnchor = anchor;
            }
        }
        // Flushed here so the lines are drawn while the temporary model-view is still applied.
        buffers.endBatch(RenderType.lines());
    }

    /**
     * Floor height a node box sits on: water top first, then supported floor, then the vanilla
     * walk floor, then the block's own Y if that throws.
     */
    private static double resolveFloorLevel(ClientLevel level, BlockPos pos) {
        double waterFloor = PathNodeSurfaceHelper.waterFloorLevel(level, pos);
        if (Double.isFinite(waterFloor)) {
            BlockPos surface = pos;
            // A node just above water steps down one block, then climbs at most 32 blocks of water
            // without passing build height, so the box sits 0.08 above the top surface.
            if (!level.getFluidState(surface).is(FluidTags.WATER)) surface = surface.below();
            for (int i = 0; i < 32 && surface.getY() + 1 < level.getMaxBuildHeight() && level.getFluidState(surface.above()).is(FluidTags.WATER); ++i) surface = surface.above();
            return surface.getY() + level.getFluidState(surface).getHeight(level, surface) + .08D;
        }
        double supportedFloor = PathSurfaceSupport.getSupportedFloorLevel(level, pos);
        // NaN means no supported floor, so the lookup falls through to the walk evaluator.
        if (!Double.isNaN(supportedFloor)) {
            return supportedFloor;
        }
        try {
            return WalkNodeEvaluator.getFloorLevel(level, pos);
        } catch (RuntimeException | LinkageError ignored) {
            return pos.getY();
        }
    }

    /**
     * Clearing the field makes the next frame rebuild; the old buffers are closed here only on the
     * render thread and queued otherwise.
     */
    private static void invalidateCache() {
        RenderCache cache = renderCache;
        renderCache = null;
        if (cache == null) return;
        if (RenderSystem.isOnRenderThread()) cache.close();
        else RenderSystem.recordRenderCall(cache::close);
    }

    private static void closeCache(RenderCache cache) {
        if (cache != null) {
            cache.close();
        }
    }

    /**
     * Route boxes are (1, 0.55, 0.2), bounds (1, 1, 0) and search nodes (0, 1, 0).
     */
    private static float colorRed(int style) {
        return style == ROUTE ? COLOR_R : style == SEARCH_BOUNDS ? 1.0f : 0.0f;
    }

    private static float colorGreen(int style) {
        return style == ROUTE ? COLOR_G : 1.0f;
    }

    private static float colorBlue(int style) {
        return style == ROUTE ? COLOR_B : 0.0f;
    }

    private static void appendLineBox(PoseStack poseStack, BufferBuilder buffer, NodeBox box, int style) {
        // Bounds are a flat square at minY built edge by edge, not a full box.
        if (style == SEARCH_BOUNDS) {
            appendFlatLine(poseStack, buffer, box.minX, box.minY, box.minZ, box.maxX, box.minZ);
            appendFlatLine(poseStack, buffer, box.maxX, box.minY, box.minZ, box.maxX, box.maxZ);
            appendFlatLine(poseStack, buffer, box.maxX, box.minY, box.maxZ, box.minX, box.maxZ);
            appendFlatLine(poseStack, buffer, box.minX, box.minY, box.maxZ, box.minX, box.minZ);
            return;
        }
        LevelRenderer.renderLineBox(
            poseStack,
            buffer,
            box.minX,
            box.minY,
            box.minZ,
            box.maxX,
            box.maxY,
            box.maxZ,
            colorRed(style),
            colorGreen(style),
            colorBlue(style),
            COLOR_A
        );
    }

    private static void appendFlatLine(PoseStack poseStack, BufferBuilder buffer, float fromX, float y, float fromZ, float toX, float toZ) {
        float dx = toX - fromX;
        float dz = toZ - fromZ;
        float length = (float) Math.sqrt(dx * dx + dz * dz);
        // Zero-length edges are skipped since the normal divides by the length.
        if (length <= 0.0f) return;
        // Line vertices take the edge's unit direction in XZ as normal, and bounds are always
        // yellow whatever colour the style would give.
        buffer.addVertex(poseStack.last().pose(), fromX, y, fromZ).setColor(1.0f, 1.0f, 0.0f, 1.0f).setNormal(poseStack.last(), dx / length, 0.0f, dz / length);
        buffer.addVertex(poseStack.last().pose(), toX, y, toZ).setColor(1.0f, 1.0f, 0.0f, 1.0f).setNormal(poseStack.last(), dx / length, 0.0f, dz / length);
    }

    private record NodeBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

    /**
     * Uploaded geometry for one level; render compares that level to decide on a rebuild.
     */
    private static final class RenderCache implements AutoCloseable {
        private final ClientLevel level;
        private final List<CoordinateSpaceBatch> batches;

        private RenderCache(ClientLevel level, List<CoordinateSpaceBatch> batches) {
            this.level = level;
            this.batches = batches;
        }

        private static RenderCache build(ClientLevel level, List<BlockPos> nodes) {
            return build(level, nodes, ROUTE);
        }

        private static RenderCache build(ClientLevel level, List<BlockPos> nodes, int style) {
            return build(level, nodes, style, PathSearchFootprint.CELL);
        }

        private static RenderCache build(ClientLevel level, List<BlockPos> nodes, int style, PathSearchFootprint footprint) {
            // Identity map, so nodes share a batch only when the coordinate-space object returned
            // is the same instance.
            Map<Object, Map<String, GroupGeometry>> groupedGeometry = new IdentityHashMap<>();
            // Bounds come as consecutive min/max pairs, other styles as single nodes
            for (int index = 0; index < nodes.size(); index += style == SEARCH_BOUNDS ? 2 : 1) {
                BlockPos pos = nodes.get(index);
                BlockPos end = style == SEARCH_BOUNDS ? nodes.get(index + 1) : pos;
                // Nodes centre on the block plus the footprint offset; bounds centre between min
                // and max, and their Y is min's Y without a floor lookup.
                double centerX = style == SEARCH_BOUNDS ? ((double) pos.getX() + end.getX()) * 0.5D : pos.getX() + footprint.offsetX();
                double floorY = style == SEARCH_BOUNDS ? pos.getY() : resolveFloorLevel(level, pos);
                double centerY = floorY + BOX_HALF_SIZE;
                double centerZ = style == SEARCH_BOUNDS ? ((double) pos.getZ() + end.getZ()) * 0.5D : pos.getZ() + footprint.offsetZ();
                Vec3 center = new Vec3(centerX, centerY, centerZ);
                Object coordinateSpace = SableEntityRotationCompat.getSableCoordinateSpace(level, center);
                int batchX = Math.floorDiv(pos.getX(), SPATIAL_BATCH_SIZE);
                int batchZ = Math.floorDiv(pos.getZ(), SPATIAL_BATCH_SIZE);
                // Bounds always count as water, so they draw with depth test off and show through
                // terrain.
                boolean water = style == SEARCH_BOUNDS || Double.isFinite(PathNodeSurfaceHelper.waterFloorLevel(level, pos));
                // Key is the 4096-block cell plus the water flag; a node at (5000, 64, -10) gets
                // key 1:-1 and origin (4096, y, -4096).
                String batchKey = batchX + ":" + batchZ + ":" + water;
                Map<String, GroupGeometry> spatialGroups = groupedGeometry.computeIfAbsent(coordinateSpace, ignored -> new HashMap<>());
                GroupGeometry geometry = spatialGroups.computeIfAbsent(
                    batchKey,
                    ignored -> new GroupGeometry(coordinateSpace, new Vec3(batchX * (double) SPATIAL_BATCH_SIZE, centerY, batchZ * (double) SPATIAL_BATCH_SIZE), water, style)
                );
                if (style == SEARCH_BOUNDS) geometry.addBounds(pos, end);
                else geometry.addBox(centerX, floorY, centerZ, footprint.width() * 0.5D, footprint.depth() * 0.5D);
            }
            List<CoordinateSpaceBatch> batches = new ArrayList<>();
            for (Map<String, GroupGeometry> spatialGroups : groupedGeometry.values()) {
                for (GroupGeometry geometry : spatialGroups.values()) {
                    CoordinateSpaceBatch batch = CoordinateSpaceBatch.build(geometry);
                    // A group that produced no vertices yields null and is skipped.
                    if (batch != null) {
                        batches.add(batch);
                    }
                }
            }
            return new RenderCache(level, batches);
        }

        private boolean isEmpty() {
            return batches.isEmpty();
        }

        private void render(PoseStack poseStack, Vec3 cameraPos, float partialTick, Matrix4f viewMatrix, Matrix4f projectionMatrix) {
            for (CoordinateSpaceBatch batch : batches) {
                batch.render(level, poseStack, cameraPos, partialTick, viewMatrix, projectionMatrix);
            }
        }

        @Override
        public void close() {
            for (CoordinateSpaceBatch batch : batches) {
                batch.close();
            }
            // Cleared so a closed cache draws nothing if still referenced.
            batches.clear();
        }
    }

    /**
     * Boxes of one batch, stored as float offsets from localOrigin to keep precision far from
     * world zero.
     */
    private static final class GroupGeometry {
        private final Object coordinateSpace;
        private final Vec3 localOrigin;
        private final List<NodeBox> boxes = new ArrayList<>();
        private final boolean water;
        private final int style;

        private GroupGeometry(Object coordinateSpace, Vec3 localOrigin, boolean water, int style) {
            this.style = style;
            this.water = water;
            this.coordinateSpace = coordinateSpace;
            this.localOrigin = localOrigin;
        }

        /**
         * Both Y values use min, giving a zero-height square.
         */
        private void addBounds(BlockPos min, BlockPos max) {
            boxes.add(new NodeBox((float) (min.getX() - localOrigin.x), (float) (min.getY() - localOrigin.y), (float) (min.getZ() - localOrigin.z), (float) (max.getX() - localOrigin.x), (float) (min.getY() - localOrigin.y), (float) (max.getZ() - localOrigin.z)));
        }

        /**
         * Route boxes are one block tall, search boxes half a block; width and depth come from the
         * footprint halves around the centre.
         */
        private void addBox(double centerX, double floorY, double centerZ, double halfWidth, double halfDepth) {
            boxes.add(
                new NodeBox(
                    (float) (centerX - halfWidth - localOrigin.x),
                    (float) (floorY - localOrigin.y),
                    (float) (centerZ - halfDepth - localOrigin.z),
                    (float) (centerX + halfWidth - localOrigin.x),
                    (float) (floorY + (style == ROUTE ? BOX_HALF_SIZE * 2.0f : BOX_HALF_SIZE) - localOrigin.y),
                    (float) (centerZ + halfDepth - localOrigin.z)
                )
            );
        }
    }

    private static final class CoordinateSpaceBatch implements AutoCloseable {
        private final Object coordinateSpace;
        private final Vec3 localOrigin;
        private VertexBuffer vertexBuffer;
        private final boolean water;

        private CoordinateSpaceBatch(Object coordinateSpace, Vec3 localOrigin, VertexBuffer vertexBuffer, boolean water) {
            this.water = water;
            this.coordinateSpace = coordinateSpace;
            this.localOrigin = localOrigin;
            this.vertexBuffer = vertexBuffer;
        }

        /**
         * Needs the render thread, since it uploads to a new static vertex buffer.
         */
        private static CoordinateSpaceBatch build(GroupGeometry geometry) {
            BufferBuilder buffer = Tesselator.getInstance().begin(PATH_RENDER_TYPE.mode(), PATH_RENDER_TYPE.format());

            PoseStack linePose = new PoseStack();
            for (NodeBox box : geometry.boxes) {
                appendLineBox(linePose, buffer, box, geometry.style);
            }

            MeshData meshData = buffer.build();
            // build returns null when no vertices were added, and the caller then skips the batch.
            if (meshData == null) {
                return null;
            }

            VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vertexBuffer.bind();
            try {
                vertexBuffer.upload(meshData);
            } finally {
                VertexBuffer.unbind();
            }
            return new CoordinateSpaceBatch(geometry.coordinateSpace, geometry.localOrigin, vertexBuffer, geometry.water);
        }

        /**
         * The model-view is view times pose times the origin-minus-camera offset times the
         * coordinate-space rotation; subtracting the camera in doubles keeps large coordinates
         * precise.
         */
        private void render(ClientLevel level, PoseStack poseStack, Vec3 cameraPos, float partialTick, Matrix4f viewMatrix, Matrix4f projectionMatrix) {
            if (vertexBuffer == null) {
                return;
            }

            Vec3 worldOrigin = localOrigin;
            Matrix4f coordinateTransform = new Matrix4f();
            // With a coordinate space and a projection, the origin moves to the projected world
            // origin and its axes rotate the boxes; otherwise the rotation stays identity.
            if (coordinateSpace != null) {
                SableEntityRotationCompat.CoordinateSpaceProjection projection =
                    SableEntityRotationCompat.getCoordinateSpaceProjection(level, coordinateSpace, localOrigin, partialTick);
                if (projection != null) {
                    worldOrigin = projection.worldOrigin();
                    setAxes(coordinateTransform, projection);
                }
            }

            Matrix4f modelView = new Matrix4f(viewMatrix)
                .mul(poseStack.last().pose())
                .translate((float) (worldOrigin.x - cameraPos.x), (float) (worldOrigin.y - cameraPos.y), (float) (worldOrigin.z - cameraPos.z))
                .mul(coordinateTransform);

            // Water batches ignore depth so boxes under the surface stay visible.
            if (water) RenderSystem.disableDepthTest(); else RenderSystem.enableDepthTest();
            vertexBuffer.bind();
            vertexBuffer.drawWithShader(modelView, projectionMatrix, RenderSystem.getShader());
        }

        /**
         * In JOML the first index names the column, so each axis becomes a column and local X, Y
         * and Z map onto those directions; translation is left unset.
         */
        private static void setAxes(Matrix4f matrix, SableEntityRotationCompat.CoordinateSpaceProjection projection) {
            Vec3 xAxis = projection.xAxis();
            Vec3 yAxis = projection.yAxis();
            Vec3 zAxis = projection.zAxis();

            matrix.m00((float) xAxis.x).m01((float) xAxis.y).m02((float) xAxis.z);
            matrix.m10((float) yAxis.x).m11((float) yAxis.y).m12((float) yAxis.z);
            matrix.m20((float) zAxis.x).m21((float) zAxis.y).m22((float) zAxis.z);
        }

        @Override
        public void close() {
            // Repeated closes are harmless, since the buffer reference is cleared after the first.
            if (vertexBuffer == null) {
                return;
            }
            vertexBuffer.close();
            vertexBuffer = null;
        }
    }
}
