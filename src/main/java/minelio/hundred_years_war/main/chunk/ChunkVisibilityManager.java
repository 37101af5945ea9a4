/*
 * Tracks which chunks of one server level are hidden and turns that into one ChunkVisibilityBounds
 * per player, which is sent to that player's client in a HywHiddenChunkSyncPacket. Hidden state is
 * a per-chunk reference count fed by named regions and by plain hide/show calls, with per-chunk
 * debug toggles applied on top. Every change bumps version counters, and refreshPlayerProjection
 * compares them, together with the player's view center, view distance, physical chunk and
 * creative flag, against the cached PlayerProjection to decide whether to recompute. A recompute
 * takes a cached list of obstacle rectangles, drops those a creative player has revealed, and
 * passes them with nearby discovery results to a per-player clip planner. The immediate variants
 * refresh every player at once, while the Deferred variants only bump versions so the next
 * tickPlayerProjections pass picks the change up. With natural-generation debug logging on, each
 * player's wall is also logged as a start/update/end session.
 */
package minelio.hundred_years_war.main.chunk;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.generation.GenerationScope;
import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.HywHiddenChunkSyncPacket;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * Per-level authority for natural-terrain visibility.
 *
 * <p>Hidden chunks are reference-counted per region and projected into one set of
 * visibility bounds per player, which is synced to that player's client.</p>
 */
public final class ChunkVisibilityManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkVisibilityManager.class);

    /**
     * One manager per ServerLevel, compared by identity; get creates entries lazily, and both
     * setEnabled(false) and clearAll empty the map.
     */
    private static final Map<ServerLevel, ChunkVisibilityManager> INSTANCES = new IdentityHashMap<>();
    /**
     * Volatile so a change made by setEnabled is seen by any thread that later calls isEnabled or
     * isChunkHidden.
     */
    private static volatile boolean ENABLED = true;

    private final ServerLevel level;
    /**
     * Number of outstanding hide requests per packed chunk key (ChunkPos.toLong). Missing keys
     * read as 0 because of the default return value set in the constructor, so a chunk is
     * base-hidden exactly when its count is positive.
     */
    private final Long2IntOpenHashMap hiddenCounts = new Long2IntOpenHashMap();
    /**
     * Chunk keys each region currently contributes to hiddenCounts, stored unmodifiable. A new
     * desired set is diffed against this one so only the keys that changed touch the counts.
     */
    private final Map<UUID, Set<Long>> hiddenChunksByRegion = new LinkedHashMap<>();
    /**
     * Bounding rectangles for each non-empty part of a region, set only by the parts-based hide
     * path. When present, they replace the single rectangle that would otherwise be built from the
     * region's whole key set in the obstacle snapshot.
     */
    private final Map<UUID, List<ChunkVisibilityObstacle>> regionParts = new LinkedHashMap<>();
    /**
     * Member label for each rectangle in regionParts, index-aligned with it.
     */
    private final Map<UUID, List<String>> regionPartMembers = new LinkedHashMap<>();
    /**
     * Member label for regions that have no parts, recorded when reveals are inherited under a
     * member name.
     */
    private final Map<UUID, String> inheritedMembers = new LinkedHashMap<>();
    private final HiddenChunkDebugOverrides debugOverrides = new HiddenChunkDebugOverrides();
    /**
     * Last computed projection per player. It serves both as the cache the refresh checks against
     * and as the source for every bounds query.
     */
    private final Map<UUID, PlayerProjection> playerProjections = new LinkedHashMap<>();
    /**
     * Per-player clip planner that keeps discovery progress across refreshes; created on first
     * projection and kept until runtime state is cleared.
     */
    private final Map<UUID, PlayerVisibilityClipPlanner> frontiers = new LinkedHashMap<>();
    /**
     * Obstacles each creative player has walked into or through; these stay excluded from that
     * player's walls.
     */
    private final Map<UUID, CreativeVisibilityReveals> creativeReveals = new LinkedHashMap<>();
    /**
     * Open debug wall session per player; filled only while natural-generation debug logging is
     * on.
     */
    private final Map<UUID, WallLifecycle> wallLifecycles = new LinkedHashMap<>();
    /**
     * Cached obstacle sources, valid only while obstacleSnapshotVersion equals obstacleVersion.
     */
    private List<VisibilityObstacleSource> obstacleSnapshot = List.of();
    /**
     * Starts at Long.MIN_VALUE so the first lookup never matches obstacleVersion and always builds
     * the list.
     */
    private long obstacleSnapshotVersion = Long.MIN_VALUE;

    /**
     * Bumped by any change that can alter a projection. A cached PlayerProjection whose
     * sourceVersion differs from this value is recomputed.
     */
    private long snapshotVersion = 0L;
    /**
     * Bumped only when obstacle sources change; a change here invalidates obstacleSnapshot.
     */
    private long obstacleVersion = 0L;
    /**
     * Source of increasing ids for debug wall sessions, starting at 1 and never reset by
     * clearRuntimeState.
     */
    private long nextWallSessionId = 1L;

    private ChunkVisibilityManager(ServerLevel level) {
        this.level = level;
        hiddenCounts.defaultReturnValue(0);
    }

    public static ChunkVisibilityManager get(ServerLevel level) {
        // Creates the manager the first time a level is requested and returns the same instance
        // for as long as it stays in the map.
        return INSTANCES.computeIfAbsent(level, ChunkVisibilityManager::new);
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static void setEnabled(boolean enabled) {
        // Setting the same value again is a no-op, so repeated disables do not send extra clearing
        // packets.
        if (ENABLED == enabled) {
            return;
        }
        if (!enabled) {
            // Iterates over a copy of the values. clearRuntimeState sends an UNBOUNDED packet to
            // every player in each level so clients stop clipping, and the map is emptied
            // afterwards so re-enabling starts with fresh managers.
            for (ChunkVisibilityManager manager : List.copyOf(INSTANCES.values())) {
                manager.clearRuntimeState();
            }
            INSTANCES.clear();
        }
        ENABLED = enabled;
    }

    public static boolean isChunkHidden(ServerLevel level, ChunkPos pos) {
        // A disabled feature or an out-of-scope chunk always reads as visible.
        if (!ENABLED || !GenerationScope.shouldAffectWorldChunk(level, pos)) {
            return false;
        }
        // Uses INSTANCES.get instead of get, so a query never creates a manager; a level without
        // one has nothing hidden.
        ChunkVisibilityManager manager = INSTANCES.get(level);
        return manager != null && manager.isHidden(pos.toLong());
    }

    /**
     * Drops the player's cached projection in every level, so the next ensurePlayerSynced call
     * forces a full packet.
     */
    public static void clearPlayerSyncAll(ServerPlayer player) {
        if (player == null) {
            return;
        }
        for (ChunkVisibilityManager manager : INSTANCES.values()) {
            manager.clearPlayerSync(player);
        }
    }

    /**
     * Unlike setEnabled(false), this wipes state without sending clearing packets to players and
     * without writing END entries for open wall sessions; snapshotVersion and nextWallSessionId
     * are left as they are.
     */
    public static void clearAll() {
        for (ChunkVisibilityManager manager : List.copyOf(INSTANCES.values())) {
            manager.hiddenCounts.clear();
            manager.hiddenChunksByRegion.clear();
            manager.regionParts.clear();
            manager.regionPartMembers.clear();
            manager.inheritedMembers.clear();
            manager.debugOverrides.clear();
            manager.playerProjections.clear();
            manager.creativeReveals.clear();
            manager.frontiers.clear();
            manager.wallLifecycles.clear();
            manager.obstacleSnapshot = List.of();
            manager.obstacleSnapshotVersion = Long.MIN_VALUE;
            manager.obstacleVersion = 0L;
        }
        INSTANCES.clear();
    }

    public boolean isHidden(long chunkKey) {
        // Out-of-scope chunks are never hidden. For the rest, the debug overrides decide, given
        // the count-based answer.
        if (!GenerationScope.shouldAffectWorldChunk(level, chunkKey)) {
            return false;
        }
        return debugOverrides.isHidden(chunkKey, isBaseHidden(chunkKey));
    }

    /**
     * Collects every chunk that is currently hidden: counted keys that survive their override,
     * plus keys hidden only by an override. Example: key A with count 2 toggled visible is skipped
     * in the first loop, while key B with count 0 toggled hidden is added in the second.
     */
    public Set<Long> snapshotHiddenChunks() {
        // Returns the shared empty set when there are neither counts nor overrides.
        if (hiddenCounts.isEmpty() && debugOverrides.snapshotOverrideKeys().isEmpty()) {
            return Set.of();
        }
        Set<Long> snapshot = new LinkedHashSet<>();
        Iterator<Long> iterator = hiddenCounts.keySet().iterator();
        while (iterator.hasNext()) {
            long chunkKey = iterator.next();
            if (isHidden(chunkKey)) {
                snapshot.add(chunkKey);
            }
        }
        // Overrides can hide keys that are absent from hiddenCounts, so they are checked
        // separately; the set collapses keys that appear in both passes.
        for (long chunkKey : debugOverrides.snapshotOverrideKeys()) {
            if (isHidden(chunkKey)) {
                snapshot.add(chunkKey);
            } else {
                snapshot.remove(chunkKey);
            }
        }
        return snapshot;
    }

    public void tickPlayerProjections() {
        // Refreshes only in generation levels. Each refresh returns early while its cache is still
        // valid, so calling this every pass stays cheap.
        if (!GenerationScope.isGenerationLevel(level)) {
            return;
        }

        Set<UUID> onlinePlayers = new LinkedHashSet<>();
        for (ServerPlayer player : level.players()) {
            onlinePlayers.add(player.getUUID());
            refreshPlayerProjection(player, false);
        }
        // Iterates over a copy because entries are removed inside the loop. Players no longer in
        // the level lose their projection and debug wall session, but their planner and creative
        // reveals are kept.
        for (UUID playerId : List.copyOf(playerProjections.keySet())) {
            if (!onlinePlayers.contains(playerId)) {
                endWallLifecycle(playerId, "PLAYER_LEFT");
                playerProjections.remove(playerId);
            }
        }
    }

    /**
     * Anonymous hide: each call bumps each chunk's count once and records no region, so only a
     * matching showChunks call undoes it. Players are refreshed only when at least one chunk
     * actually went from visible to hidden.
     */
    public void hideChunks(Collection<ChunkPos> chunks) {
        if (!ENABLED || !GenerationScope.isGenerationLevel(level) || chunks == null || chunks.isEmpty()) {
            return;
        }

        Set<Long> addedChunks = new LinkedHashSet<>();
        for (ChunkPos chunkPos : chunks) {
            if (!GenerationScope.shouldAffectWorldChunk(level, chunkPos)) {
                continue;
            }
            // True only for a visible-to-hidden transition, e.g. a count going from 0 to 1 with no
            // override forcing the chunk visible.
            if (incrementHiddenChunk(chunkPos.toLong())) {
                addedChunks.add(chunkPos.toLong());
            }
        }
        broadcastAdded(addedChunks);
    }

    /**
     * Does not check the generation level or scope. Decrementing a key whose count is 0 does
     * nothing, so a show without a matching hide is ignored.
     */
    public void showChunks(Collection<ChunkPos> chunks) {
        if (!ENABLED || chunks == null || chunks.isEmpty()) {
            return;
        }

        Set<Long> removedChunks = new LinkedHashSet<>();
        for (ChunkPos chunkPos : chunks) {
            if (chunkPos == null) {
                continue;
            }
            // True only for a hidden-to-visible transition, e.g. a count going from 1 to 0 with no
            // override forcing the chunk hidden.
            if (decrementHiddenChunk(chunkPos.toLong())) {
                removedChunks.add(chunkPos.toLong());
            }
        }
        broadcastRemoved(removedChunks);
    }

    /**
     * Flips the chunk's debug override and returns its resulting effective hidden state. Players
     * are refreshed only if that state actually changed.
     */
    public boolean toggleChunkVisibility(ChunkPos chunkPos) {
        if (!ENABLED || !GenerationScope.shouldAffectWorldChunk(level, chunkPos)) {
            return false;
        }
        long chunkKey = chunkPos.toLong();
        boolean beforeHidden = isHidden(chunkKey);
        // Passes the count-based state to toggle, which returns the new effective state so it can
        // be compared with the value read just before.
        boolean afterHidden = debugOverrides.toggle(chunkKey, isBaseHidden(chunkKey));
        if (beforeHidden == afterHidden) {
            return afterHidden;
        }
        if (afterHidden) {
            // Both branches go through onVisibilitySourceChanged, which bumps obstacleVersion so
            // the override's 1x1 obstacle enters or leaves the snapshot.
            broadcastAdded(Set.of(chunkKey));
        } else {
            broadcastRemoved(Set.of(chunkKey));
        }
        return afterHidden;
    }

    /**
     * Returns how many chunks changed their effective state, counting both directions. Example: an
     * override hiding X plus another showing Y (count 1) yields 2 once cleared, because X becomes
     * visible and Y becomes hidden.
     */
    public int clearDebugOverrides() {
        Set<Long> before = snapshotHiddenChunks();
        debugOverrides.clear();
        return broadcastVisibilityDiff(before, snapshotHiddenChunks());
    }

    /**
     * Returns the number of chunks hidden before the wipe; the manager stays registered in
     * INSTANCES.
     */
    public int clearAllVisibilityStateForDebug() {
        int clearedChunks = snapshotHiddenChunks().size();
        clearRuntimeState();
        return clearedChunks;
    }

    /**
     * Replaces the region's whole chunk set rather than adding to it, and refreshes players
     * immediately; the deferred variant only bumps versions.
     */
    public void hideRegion(UUID regionId, Collection<ChunkPos> chunks) {
        updateRegion(regionId, chunks, true);
    }

    public void hideRegionDeferred(UUID regionId, Collection<ChunkPos> chunks) {
        updateRegion(regionId, chunks, false);
    }

    public record MemberPart(String member, List<ChunkPos> chunks) {}

    public void hideMemberPartsDeferred(UUID regionId, List<MemberPart> parts) {
        hideRegionPartsDeferred(regionId,
                parts.stream().map(MemberPart::chunks).toList(),
                parts.stream().map(MemberPart::member).toList());
    }

    /**
     * Every part gets an empty member label.
     */
    public void hideRegionPartsDeferred(UUID regionId, List<List<ChunkPos>> parts) {
        hideRegionPartsDeferred(regionId, parts, Collections.nCopies(parts.size(), ""));
    }

    /**
     * Turns each part into one axis-aligned rectangle covering its in-scope chunks, and the union
     * of all parts' keys becomes the region's hidden set. If the rectangles and labels equal the
     * stored ones, nothing happens, even when the exact keys inside those rectangles differ.
     */
    private void hideRegionPartsDeferred(UUID regionId, List<List<ChunkPos>> parts, List<String> members) {
        if (!ENABLED || !GenerationScope.isGenerationLevel(level) || regionId == null) {
            return;
        }
        List<ChunkVisibilityObstacle> obstacles = new ArrayList<>();
        List<String> partMembers = new ArrayList<>();
        for (int index = 0; index < parts.size(); index++) {
            List<ChunkPos> part = parts.get(index);
            // Sentinel values: if a part has no in-scope chunk, minX stays above maxX and the part
            // is dropped together with its label, which keeps labels index-aligned. Example:
            // {(2,5),(4,3)} gives x 2..4 and z 3..5.
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (ChunkPos chunk : part) {
                if (!GenerationScope.shouldAffectWorldChunk(level, chunk)) {
                    continue;
                }
                minX = Math.min(minX, chunk.x);
                maxX = Math.max(maxX, chunk.x);
                minZ = Math.min(minZ, chunk.z);
                maxZ = Math.max(maxZ, chunk.z);
            }
            if (minX <= maxX) {
                obstacles.add(new ChunkVisibilityObstacle(minX, maxX, minZ, maxZ));
                partMembers.add(members.get(index));
            }
        }
        List<ChunkVisibilityObstacle> snapshot = List.copyOf(obstacles);
        if (snapshot.equals(regionParts.get(regionId))
                && partMembers.equals(regionPartMembers.get(regionId))) {
            return;
        }
        Set<Long> keys = new LongOpenHashSet();
        for (List<ChunkPos> part : parts) {
            for (ChunkPos chunk : part) {
                if (GenerationScope.shouldAffectWorldChunk(level, chunk)) {
                    keys.add(chunk.toLong());
                }
            }
        }
        // updateRegionKeys removes the region's stored parts and labels, so the new ones must be
        // stored after this call. Passing false means players are not refreshed here.
        updateRegionKeys(regionId, keys, false);
        regionParts.put(regionId, snapshot);
        regionPartMembers.put(regionId, List.copyOf(partMembers));
        // Still needed when the key set is unchanged and updateRegionKeys returned early, because
        // the rectangles alone may have changed.
        markObstacleSourcesChangedDeferred();
    }

    private boolean updateRegion(UUID regionId, Collection<ChunkPos> chunks, boolean refreshPlayers) {
        if (!ENABLED || !GenerationScope.isGenerationLevel(level) || regionId == null) {
            return false;
        }
        // Returns whether the region's key set changed.
        return updateRegionKeys(regionId, toChunkKeySet(chunks), refreshPlayers);
    }

    /**
     * Diffs the desired keys against the previous ones: removed keys are decremented, new keys
     * incremented, and shared keys left alone, so each region holds at most one count per chunk.
     * Example: previous {A,B} and desired {B,C} give A −1 and C +1, with B untouched.
     */
    private boolean updateRegionKeys(UUID regionId, Set<Long> desiredChunkKeys, boolean refreshPlayers) {
        // A plain key update drops any parts-based rectangles, so the region falls back to a
        // single bounding rectangle in the snapshot.
        regionPartMembers.remove(regionId);
        if (regionParts.remove(regionId) != null) {
            markObstacleSourcesChangedDeferred();
        }
        Set<Long> previousChunkKeys = hiddenChunksByRegion.get(regionId);
        // Set.equals against null is false, so a region's first update always goes through.
        if (desiredChunkKeys.equals(previousChunkKeys)) {
            return false;
        }

        if (previousChunkKeys != null) {
            for (long chunkKey : previousChunkKeys) {
                if (!desiredChunkKeys.contains(chunkKey)) {
                    decrementHiddenChunk(chunkKey);
                }
            }
        }

        for (long chunkKey : desiredChunkKeys) {
            if (previousChunkKeys != null && previousChunkKeys.contains(chunkKey)) {
                continue;
            }
            incrementHiddenChunk(chunkKey);
        }

        // An empty result removes the entry instead of storing an empty set, the same state
        // removeRegion leaves.
        if (desiredChunkKeys.isEmpty()) {
            hiddenChunksByRegion.remove(regionId);
        } else {
            // Wraps the given set without copying it; both internal callers pass a set they have
            // just built.
            hiddenChunksByRegion.put(regionId, Collections.unmodifiableSet(desiredChunkKeys));
        }
        if (!desiredChunkKeys.equals(previousChunkKeys)) {
            // The immediate path refreshes players now; the deferred path only bumps versions so
            // the next tick pass catches up.
            if (refreshPlayers) {
                onVisibilitySourceChanged();
            } else {
                markObstacleSourcesChangedDeferred();
            }
            return true;
        }
        return false;
    }

    public void showRegion(UUID regionId) {
        removeRegion(regionId, true);
    }

    public void showRegionDeferred(UUID regionId) {
        removeRegion(regionId, false);
    }

    /**
     * Region records are dropped even when the feature is disabled or the region is empty; only
     * the count changes are skipped then. Returns true when at least one chunk became visible, but
     * players are refreshed whenever the region had any keys.
     */
    private boolean removeRegion(UUID regionId, boolean refreshPlayers) {
        if (regionId == null) {
            return false;
        }
        regionParts.remove(regionId);
        regionPartMembers.remove(regionId);
        Set<Long> chunkKeys = hiddenChunksByRegion.remove(regionId);
        if (!ENABLED || chunkKeys == null || chunkKeys.isEmpty()) {
            return false;
        }
        Set<Long> removedChunks = new LinkedHashSet<>();
        for (long chunkKey : chunkKeys) {
            if (decrementHiddenChunk(chunkKey)) {
                removedChunks.add(chunkKey);
            }
        }
        if (refreshPlayers) {
            onVisibilitySourceChanged();
        } else {
            markObstacleSourcesChangedDeferred();
        }
        return !removedChunks.isEmpty();
    }

    /**
     * Forces a full packet the first time a player is seen, meaning no cached projection exists.
     * Otherwise it behaves like a tick refresh. Returns whether a packet was sent.
     */
    public boolean ensurePlayerSynced(ServerPlayer player) {
        if (player == null
                || player.level() == null
                || !player.level().dimension().equals(level.dimension())
                || !GenerationScope.isGenerationLevel(level)) {
            return false;
        }
        return refreshPlayerProjection(player,
                !playerProjections.containsKey(player.getUUID()));
    }

    /**
     * Reads the player's last computed bounds, not the live counts; a player with no projection is
     * reported as seeing nothing.
     */
    public boolean isChunkVisibleToPlayer(ServerPlayer player, ChunkPos chunkPos) {
        if (player == null || chunkPos == null) {
            return false;
        }
        PlayerProjection projection = playerProjections.get(player.getUUID());
        return projection != null && !projection.bounds().isHidden(chunkPos.x, chunkPos.z);
    }

    public void clearPlayerSync(ServerPlayer player) {
        if (player != null) {
            // With the projection gone, the next ensurePlayerSynced call force-sends fresh bounds.
            endWallLifecycle(player.getUUID(), "PLAYER_SYNC_CLEARED");
            playerProjections.remove(player.getUUID());
        }
    }

    /**
     * Compares the effective state before and after, so a chunk already hidden by another region
     * or by an override reports no change. Example: a count going from 1 to 2 returns false.
     */
    private boolean incrementHiddenChunk(long chunkKey) {
        boolean beforeHidden = isHidden(chunkKey);
        int current = hiddenCounts.get(chunkKey);
        hiddenCounts.put(chunkKey, current + 1);
        return !beforeHidden && isHidden(chunkKey);
    }

    private boolean decrementHiddenChunk(long chunkKey) {
        boolean beforeHidden = isHidden(chunkKey);
        int current = hiddenCounts.get(chunkKey);
        // Counts never go below zero; decrements with no matching increment are ignored.
        if (current <= 0) {
            return false;
        }
        // Removing the key instead of storing 0 keeps hiddenCounts' keys equal to the base-hidden
        // chunks, which snapshotHiddenChunks iterates.
        if (current == 1) {
            hiddenCounts.remove(chunkKey);
            return beforeHidden && !isHidden(chunkKey);
        }
        hiddenCounts.put(chunkKey, current - 1);
        return beforeHidden && !isHidden(chunkKey);
    }

    private Set<Long> toChunkKeySet(Collection<ChunkPos> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return Collections.emptySet();
        }

        // A fastutil set of primitive longs; duplicate positions collapse into one key.
        Set<Long> chunkKeys = new LongOpenHashSet();
        for (ChunkPos chunkPos : chunks) {
            if (GenerationScope.shouldAffectWorldChunk(level, chunkPos)) {
                chunkKeys.add(chunkPos.toLong());
            }
        }
        return chunkKeys;
    }

    private void broadcastAdded(Set<Long> addedChunks) {
        // Refreshes only when something actually became hidden.
        if (ENABLED && addedChunks != null && !addedChunks.isEmpty()) {
            onVisibilitySourceChanged();
        }
    }

    private void broadcastRemoved(Set<Long> removedChunks) {
        if (removedChunks == null || removedChunks.isEmpty()) {
            return;
        }
        onVisibilitySourceChanged();
    }

    /**
     * Returns the size of the symmetric difference and triggers one refresh when it is non-zero.
     */
    private int broadcastVisibilityDiff(Set<Long> before, Set<Long> after) {
        Set<Long> removedChunks = new LinkedHashSet<>(before);
        removedChunks.removeAll(after);

        Set<Long> addedChunks = new LinkedHashSet<>(after);
        addedChunks.removeAll(before);

        if (!addedChunks.isEmpty() || !removedChunks.isEmpty()) {
            onVisibilitySourceChanged();
        }
        return addedChunks.size() + removedChunks.size();
    }

    private void onVisibilitySourceChanged() {
        // An obstacle change always implies a projection change, so both versions are bumped and
        // every player in the level is refreshed now.
        obstacleVersion += 1L;
        onProjectionStateChanged();
    }

    private void onProjectionStateChanged() {
        // Bumping snapshotVersion defeats every player's cache check, so the loop below recomputes
        // each projection.
        snapshotVersion += 1L;
        for (ServerPlayer player : level.players()) {
            refreshPlayerProjection(player, false);
        }
    }

    public void markProjectionSourcesChanged() {
        // Refreshes players now without invalidating the obstacle snapshot.
        onProjectionStateChanged();
    }

    public void markObstacleSourcesChanged() {
        onVisibilitySourceChanged();
    }

    public void markObstacleSourcesChangedDeferred() {
        // Invalidates the obstacle snapshot without refreshing players; their
        // projections catch up on the next tick pass.
        obstacleVersion += 1L;
        snapshotVersion += 1L;
    }

    private boolean isBaseHidden(long chunkKey) {
        return hiddenCounts.get(chunkKey) > 0;
    }

    /**
     * Moves reveals from source to target in every player's reveal set, then bumps snapshotVersion
     * so projections recompute on the next pass.
     */
    public void inheritCreativeReveals(UUID source, UUID target) {
        for (CreativeVisibilityReveals reveals : creativeReveals.values()) {
            reveals.inherit(source, target);
        }
        snapshotVersion += 1L;
    }

    public void inheritCreativeReveals(UUID source, UUID target, String member) {
        // Records the member for the target, so that region's single-rectangle obstacle carries
        // the same label its inherited reveals were stored under.
        inheritedMembers.put(target, member);
        inheritCreativeReveals(source, target);
        markObstacleSourcesChangedDeferred();
    }

    public ChunkVisibilityBounds playerWallBounds(UUID playerId) {
        PlayerProjection projection = playerProjections.get(playerId);
        // A player with no projection gets UNBOUNDED.
        return projection == null ? ChunkVisibilityBounds.UNBOUNDED : projection.bounds();
    }

    /**
     * Returns "regionId:member" keys for the region walls in the player's current projection,
     * leaving out debug-override sources; empty when the bounds have no boundary.
     */
    public Set<String> playerWallSourceKeys(UUID playerId) {
        PlayerProjection projection = playerProjections.get(playerId);
        if (projection == null || !projection.bounds().hasAnyBoundary()) {
            return Set.of();
        }
        Set<String> keys = new LinkedHashSet<>();
        for (VisibilityObstacleSource source : projection.sources()) {
            if (!source.debugOverride() && source.regionId() != null) {
                keys.add(source.regionId() + ":" + source.member());
            }
        }
        return Set.copyOf(keys);
    }

    public record WallSourceBounds(
            String id,
            UUID regionId,
            String member,
            ChunkVisibilityObstacle bounds,
            boolean debugOverride) {}

    public List<WallSourceBounds> playerWallSourceBounds(UUID playerId) {
        PlayerProjection projection = playerProjections.get(playerId);
        if (projection == null) {
            return List.of();
        }
        return projection.sources().stream()
                .map(source -> new WallSourceBounds(
                        source.regionId() + ":" + source.member() + ":" + source.obstacle(),
                        source.regionId(), source.member(), source.obstacle(),
                        source.debugOverride()))
                .toList();
    }

    public int playerDiscoveryWallSides(UUID playerId) {
        PlayerVisibilityClipPlanner frontier = frontiers.get(playerId);
        // Returns 0 when the player has no planner yet.
        return frontier == null ? 0 : frontier.discoveryWallSides();
    }

    /**
     * Checks the cache, recomputes when needed, stores the result and sends a packet if the bounds
     * changed or a send is forced. Returns true only when a packet was sent.
     */
    private boolean refreshPlayerProjection(ServerPlayer player, boolean forceReplace) {
        if (player == null
                || player.level() == null
                || !player.level().dimension().equals(level.dimension())) {
            return false;
        }

        UUID playerId = player.getUUID();
        // The client view center can differ from player.chunkPosition(), so both are part of the
        // cache key.
        ChunkPos center = FreecamViewTracker.getClientViewCenter(player);
        int viewDistance = FreecamViewTracker.getClientViewDistance(player);
        PlayerProjection previous = playerProjections.get(playerId);
        // Skip the refresh when nothing the projection depends on has changed and
        // discovery is either current for this tick or complete and still covering the view.
        if (!forceReplace
                && previous != null
                && previous.sourceVersion() == snapshotVersion
                && previous.centerChunkKey() == center.toLong()
                && previous.viewDistance() == viewDistance
                && previous.physicalChunkKey() == player.chunkPosition().toLong()
                && previous.creative() == player.isCreative()
                && (previous.discoveryTick() == level.getGameTime()
                        || (frontiers.containsKey(playerId) && frontiers.get(playerId).discoveryComplete()
                                && coversDiscoveryWindow(previous.discoveryBounds(), center, viewDistance)))) {
            return false;
        }

        // When the feature is disabled the projection is UNBOUNDED; it is still sent if it differs
        // from the last one, which clears the client's clip.
        ProjectionBounds desiredProjection = ENABLED
                ? calculateProjectedBounds(player, previous, center, viewDistance) : ProjectionBounds.UNBOUNDED;
        ChunkVisibilityBounds desiredBounds = desiredProjection.bounds();
        // Stored before the equality check, so the cache always holds the latest computation even
        // when no packet goes out.
        playerProjections.put(playerId, new PlayerProjection(
                snapshotVersion, level.getGameTime(), center.toLong(), viewDistance,
                desiredProjection.obstacleBounds(), desiredProjection.discoveryBounds(),
                desiredBounds, player.chunkPosition().toLong(), player.isCreative(),
                desiredProjection.sources()));
        updateWallLifecycle(player, center, desiredBounds, desiredProjection.causes());
        // Identical bounds are not resent unless the refresh is forced.
        if (!forceReplace && previous != null && previous.bounds().equals(desiredBounds)) {
            return false;
        }
        ServerPacketHandler.sendToPlayer(new HywHiddenChunkSyncPacket(level.dimension(), desiredBounds), player);
        return true;
    }

    /**
     * True when the discovery envelope contains both corner chunks of the square of radius
     * visibilityDiscoveryRadius(viewDistance) around the center. Example: center (10,10) with
     * radius 3 requires (7,7) and (13,13) to be inside.
     */
    private static boolean coversDiscoveryWindow(ChunkVisibilityBounds bounds, ChunkPos center, int viewDistance) {
        if (bounds == null) {
            return false;
        }
        int radius = NearbyStructureGenerationManager.visibilityDiscoveryRadius(viewDistance);
        return bounds.containsCenter(center.x - radius, center.z - radius)
                && bounds.containsCenter(center.x + radius, center.z + radius);
    }

    private ProjectionBounds calculateProjectedBounds(
            ServerPlayer player, PlayerProjection previous, ChunkPos center, int viewDistance) {
        // The planner persists per player, so discovery continues from the previous refresh.
        PlayerVisibilityClipPlanner frontier = frontiers.computeIfAbsent(player.getUUID(),
                ignored -> new PlayerVisibilityClipPlanner());
        // The planner is asked to recenter only when the player's physical chunk has left the
        // previous bounds.
        if (previous != null
                && !previous.bounds().containsCenter(
                        player.chunkPosition().x, player.chunkPosition().z)) {
            frontier.recenterIfOutside(center);
        }
        // Discovery is seeded with the planner's earlier discovery and visible bounds.
        ChunkVisibilityDiscovery discovery = NearbyStructureGenerationManager.get(level)
                .getVisibilityDiscovery(level, center, viewDistance,
                        frontier.discovery(), frontier.visibleBounds());
        ChunkVisibilityBounds discoveryBounds = discovery.bounds();
        List<VisibilityObstacleSource> obstacleSources = visibilityObstacleSnapshot();
        CreativeVisibilityReveals reveals = creativeReveals.computeIfAbsent(
                player.getUUID(), ignored -> new CreativeVisibilityReveals());
        // A creative player reveals obstacles crossed since the last refresh, found from the
        // previous walls and chunks, as well as any obstacle covering the current chunk (window
        // 0). Reveals persist, so those walls stay gone.
        if (player.isCreative()) {
            ChunkPos physical = player.chunkPosition();
            if (previous != null && previous.creative()) {
                ChunkPos before = new ChunkPos(previous.physicalChunkKey());
                for (VisibilityObstacleSource source : previous.sources()) {
                    if (!source.debugOverride() && CreativeVisibilityReveals.crossed(
                            source.obstacle(), previous.bounds(), before, physical)) {
                        reveals.reveal(source.regionId(), source.member(), source.obstacle());
                    }
                }
            }
            for (VisibilityObstacleSource source : obstacleSources) {
                if (!source.debugOverride()
                        && source.obstacle().intersectsWindow(physical, 0)) {
                    reveals.reveal(source.regionId(), source.member(), source.obstacle());
                }
            }
        }
        // Debug-override sources are never filtered out by reveals.
        obstacleSources = obstacleSources.stream()
                .filter(source -> source.debugOverride()
                        || !reveals.isRevealed(source.regionId(), source.member(), source.obstacle()))
                .toList();
        List<ChunkVisibilityObstacle> obstacles = obstacleSources.stream()
                .map(VisibilityObstacleSource::obstacle).toList();
        // The planner clips the discovery result against the remaining obstacles to produce the
        // final bounds.
        ChunkVisibilityBounds bounds = frontier.calculateDiscovered(center, discovery, obstacles);
        // Only sources the planner says support a wall of the final bounds are kept. They are
        // stored in the projection and used for crossing checks on the next creative refresh.
        List<VisibilityObstacleSource> wallSources = obstacleSources.stream()
                .filter(source -> frontier.supportsWall(source.obstacle(), bounds))
                .toList();
        return new ProjectionBounds(
                bounds, discoveryBounds, bounds,
                collectWallCauses(
                        bounds, discoveryBounds, frontier.discoveryWallSides(), wallSources),
                wallSources);
    }

    /**
     * Rebuilds only when obstacleVersion has moved. Regions are walked in insertion order: those
     * with parts add one source per part, and the others add one rectangle from fromChunks,
     * skipped if that returns null. Each override chunk that is effectively hidden then adds a 1x1
     * source with no region.
     */
    private List<VisibilityObstacleSource> visibilityObstacleSnapshot() {
        if (obstacleSnapshotVersion == obstacleVersion) {
            return obstacleSnapshot;
        }
        List<VisibilityObstacleSource> obstacles = new ArrayList<>();
        for (Map.Entry<UUID, Set<Long>> entry : hiddenChunksByRegion.entrySet()) {
            List<ChunkVisibilityObstacle> parts = regionParts.get(entry.getKey());
            if (parts != null) {
                List<String> members = regionPartMembers.get(entry.getKey());
                for (int i = 0; i < parts.size(); i++) {
                    obstacles.add(new VisibilityObstacleSource(
                            entry.getKey(), parts.get(i), false,
                            members == null ? "" : members.get(i)));
                }
                continue;
            }
            ChunkVisibilityObstacle obstacle = ChunkVisibilityObstacle.fromChunks(entry.getValue());
            if (obstacle != null) {
                obstacles.add(new VisibilityObstacleSource(
                        entry.getKey(), obstacle, false,
                        inheritedMembers.getOrDefault(entry.getKey(), "")));
            }
        }
        // Only overrides that leave their chunk hidden add an obstacle; the region rectangles are
        // built from region keys alone.
        for (long chunkKey : debugOverrides.snapshotOverrideKeys()) {
            if (isHidden(chunkKey)) {
                ChunkPos pos = new ChunkPos(chunkKey);
                obstacles.add(new VisibilityObstacleSource(
                        null, new ChunkVisibilityObstacle(pos.x, pos.x, pos.z, pos.z), true, ""));
            }
        }
        obstacleSnapshot = List.copyOf(obstacles);
        obstacleSnapshotVersion = obstacleVersion;
        return obstacleSnapshot;
    }

    private List<WallCause> collectWallCauses(
            ChunkVisibilityBounds bounds,
            ChunkVisibilityBounds discoveryBounds,
            int discoverySides,
            List<VisibilityObstacleSource> sources) {
        // Causes exist only for debug logging, and only while the bounds have a boundary;
        // otherwise the empty list keeps the lifecycle comparison trivial.
        if (!HywLogger.ENABLE_NATURAL_GENERATION_DEBUG
                || bounds == null
                || !bounds.hasAnyBoundary()) {
            return List.of();
        }

        List<WallCause> causes = new ArrayList<>();
        if (discoverySides != 0) {
            causes.add(new WallCause(
                    "discovery_frontier",
                    "discovery_frontier(sides=" + discoverySides + ",envelope=" + discoveryBounds + ")"));
        }
        for (VisibilityObstacleSource source : sources) {
            if (source.debugOverride()) {
                causes.add(new WallCause(
                        "debug_override:" + source.obstacle(),
                        "debug_override,bounds=" + formatObstacle(source.obstacle())));
                continue;
            }

            // Each region source is described by the generation manager, with its rectangle
            // appended.
            String description = NearbyStructureGenerationManager.get(level)
                    .describeVisibilityRegion(level, source.regionId());
            causes.add(new WallCause(
                    "region:" + source.regionId(),
                    description + ",bounds=" + formatObstacle(source.obstacle())));
        }
        return List.copyOf(causes);
    }

    /**
     * Debug session tracking: bounds without a boundary end the session, the first boundary starts
     * one, and a change in bounds or causes logs an UPDATE that keeps the session id and start
     * time.
     */
    private void updateWallLifecycle(
            ServerPlayer player,
            ChunkPos center,
            ChunkVisibilityBounds bounds,
            List<WallCause> causes) {
        if (!HywLogger.ENABLE_NATURAL_GENERATION_DEBUG
                || player == null) {
            return;
        }

        UUID playerId = player.getUUID();
        WallLifecycle current = wallLifecycles.get(playerId);
        boolean hasWall = bounds != null && bounds.hasAnyBoundary();
        if (!hasWall) {
            endWallLifecycle(playerId, "CLEARED");
            return;
        }

        // Copied so the later equality check compares values and not a list the caller might
        // change.
        List<WallCause> safeCauses = causes == null ? List.of() : List.copyOf(causes);
        if (current == null) {
            startWallLifecycle(player, center, bounds, safeCauses);
            return;
        }
        if (current.bounds().equals(bounds) && current.causes().equals(safeCauses)) {
            return;
        }

        long nowNanos = System.nanoTime();
        long nowTick = level.getGameTime();
        // Session id, name and start times carry over, so elapsed values measure the whole
        // session.
        WallLifecycle updated = new WallLifecycle(
                current.sessionId(),
                current.playerName(),
                current.startedAtNanos(),
                current.startedAtTick(),
                bounds,
                safeCauses);
        wallLifecycles.put(playerId, updated);
        // Elapsed ticks are clamped at 0 when the game time reads lower than the start tick.
        LOGGER.info(
                "Visibility Wall | event=UPDATE | wall_session={} | player={} | "
                        + "dimension={} | view_chunk=({}, {}) | elapsed_ms={} | elapsed_ticks={} | "
                        + "old_bounds={} | new_bounds={} | causes={}",
                current.sessionId(),
                current.playerName(),
                level.dimension().location(),
                center.x,
                center.z,
                formatMillis(nowNanos - current.startedAtNanos()),
                Math.max(0L, nowTick - current.startedAtTick()),
                formatBounds(current.bounds()),
                formatBounds(bounds),
                formatCauses(safeCauses));
    }

    private void startWallLifecycle(
            ServerPlayer player,
            ChunkPos center,
            ChunkVisibilityBounds bounds,
            List<WallCause> causes) {
        // Post-increment: the first session gets id 1.
        long sessionId = nextWallSessionId++;
        long nowNanos = System.nanoTime();
        long nowTick = level.getGameTime();
        // The name is captured once and reused by the UPDATE and END events.
        String playerName = player.getGameProfile().getName();
        wallLifecycles.put(
                player.getUUID(),
                new WallLifecycle(sessionId, playerName, nowNanos, nowTick, bounds, causes));
        LOGGER.info(
                "Visibility Wall | event=START | wall_session={} | player={} | "
                        + "dimension={} | view_chunk=({}, {}) | bounds={} | causes={}",
                sessionId,
                playerName,
                level.dimension().location(),
                center.x,
                center.z,
                formatBounds(bounds),
                formatCauses(causes));
    }

    private void endWallLifecycle(UUID playerId, String reason) {
        // The session is removed even when debug logging is off; only the log line is gated.
        WallLifecycle current = wallLifecycles.remove(playerId);
        if (!HywLogger.ENABLE_NATURAL_GENERATION_DEBUG
                || current == null) {
            return;
        }

        long nowNanos = System.nanoTime();
        long nowTick = level.getGameTime();
        LOGGER.info(
                "Visibility Wall | event=END | wall_session={} | player={} | dimension={} | "
                        + "reason={} | duration_ms={} | duration_ticks={} | last_bounds={} | causes={}",
                current.sessionId(),
                current.playerName(),
                level.dimension().location(),
                reason,
                formatMillis(nowNanos - current.startedAtNanos()),
                Math.max(0L, nowTick - current.startedAtTick()),
                formatBounds(current.bounds()),
                formatCauses(current.causes()));
    }

    private static String formatBounds(ChunkVisibilityBounds bounds) {
        // A missing or boundary-free bounds object prints as UNBOUNDED; the east and south edges
        // are exclusive.
        if (bounds == null || !bounds.hasAnyBoundary()) {
            return "UNBOUNDED";
        }
        return String.format("[west=%s,east=%s,north=%s,south=%s]",
                bounds.westInclusive(), bounds.eastExclusive(),
                bounds.northInclusive(), bounds.southExclusive());
    }

    private static String formatObstacle(ChunkVisibilityObstacle obstacle) {
        return String.format("[%d..%d,%d..%d]",
                obstacle.minChunkX(), obstacle.maxChunkX(),
                obstacle.minChunkZ(), obstacle.maxChunkZ());
    }

    private static String formatCauses(List<WallCause> causes) {
        if (causes == null || causes.isEmpty()) {
            return "[]";
        }
        // Logs at most eight descriptions followed by a count of the rest. Example: 11 causes
        // print eight entries and "...+3".
        int limit = Math.min(8, causes.size());
        List<String> descriptions = new ArrayList<>(limit + 1);
        for (int i = 0; i < limit; i++) {
            descriptions.add(causes.get(i).description());
        }
        if (causes.size() > limit) {
            descriptions.add("...+" + (causes.size() - limit));
        }
        return descriptions.toString();
    }

    private static String formatMillis(long nanos) {
        // Locale.ROOT keeps the dot as decimal separator; 1,500,000 ns prints as "1.500".
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }

    /**
     * Sources are cleared first, then an UNBOUNDED packet goes to every player so clients drop
     * their clip, open wall sessions are ended, and per-player caches and both versions are reset.
     * The manager stays registered.
     */
    private void clearRuntimeState() {
        hiddenCounts.clear();
        hiddenChunksByRegion.clear();
        regionParts.clear();
        regionPartMembers.clear();
        inheritedMembers.clear();
        debugOverrides.clear();
        obstacleSnapshot = List.of();
        obstacleSnapshotVersion = Long.MIN_VALUE;

        HywHiddenChunkSyncPacket clearPacket =
                new HywHiddenChunkSyncPacket(level.dimension(), ChunkVisibilityBounds.UNBOUNDED);
        for (ServerPlayer player : level.players()) {
            ServerPacketHandler.sendToPlayer(clearPacket, player);
        }
        // Iterates over a copy because endWallLifecycle removes entries.
        for (UUID playerId : List.copyOf(wallLifecycles.keySet())) {
            endWallLifecycle(playerId, "RUNTIME_CLEARED");
        }
        playerProjections.clear();
        creativeReveals.clear();
        frontiers.clear();
        snapshotVersion = 0L;
        obstacleVersion = 0L;
    }

    /**
     * Cache entry: sourceVersion holds snapshotVersion at build time and discoveryTick holds the
     * game time, and both are compared by refreshPlayerProjection; sources holds the walls used
     * for creative crossing checks.
     */
    private record PlayerProjection(
            long sourceVersion,
            long discoveryTick,
            long centerChunkKey,
            int viewDistance,
            ChunkVisibilityBounds obstacleBounds,
            ChunkVisibilityBounds discoveryBounds,
            ChunkVisibilityBounds bounds,
            long physicalChunkKey,
            boolean creative,
            List<VisibilityObstacleSource> sources) {}

    private record ProjectionBounds(
            ChunkVisibilityBounds obstacleBounds,
            ChunkVisibilityBounds discoveryBounds,
            ChunkVisibilityBounds bounds,
            List<WallCause> causes,
            List<VisibilityObstacleSource> sources) {

        /**
         * Used when the feature is disabled: no boundary, no causes, no sources.
         */
        private static final ProjectionBounds UNBOUNDED =
                new ProjectionBounds(
                        ChunkVisibilityBounds.UNBOUNDED,
                        ChunkVisibilityBounds.UNBOUNDED,
                        ChunkVisibilityBounds.UNBOUNDED,
                        List.of(),
                        List.of());
    }

    /**
     * Override chunks have a null regionId and debugOverride set; member is empty when no label
     * applies.
     */
    private record VisibilityObstacleSource(
            UUID regionId,
            ChunkVisibilityObstacle obstacle,
            boolean debugOverride,
            String member) {}

    /**
     * Both fields take part in the record equality used to detect changed causes; only description
     * is logged.
     */
    private record WallCause(String id, String description) {}

    /**
     * One debug wall session: start time in nanoseconds and ticks, plus the last logged bounds and
     * causes for the next comparison.
     */
    private record WallLifecycle(
            long sessionId,
            String playerName,
            long startedAtNanos,
            long startedAtTick,
            ChunkVisibilityBounds bounds,
            List<WallCause> causes) {}
}
