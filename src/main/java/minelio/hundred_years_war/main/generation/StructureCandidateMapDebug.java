/*
 * Builds, per server and per opted-in player, a debug snapshot in an NBT tag. The snapshot holds
 * nearby structure placement candidates, which of them match the player's visibility-wall sources,
 * the wall source regions, and the player's wall bounds. setEnabled adds or removes the player in
 * a per-server State. writeSnapshot reads that State and a per-player Cursor that records where
 * the previous page stopped, so repeated calls for the same view rotate through lists larger than
 * one page. candidates rebuilds the full candidate list each call, and append filters each
 * candidate to the view window and drops duplicates within a page.
 */
package minelio.hundred_years_war.main.generation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityBounds;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityObstacle;
import minelio.hundred_years_war.main.chunk.PlayerVisibilityClipPlanner;
import minelio.hundred_years_war.main.generation.group.StructureGroupConfig;
import minelio.hundred_years_war.main.generation.group.StructureGroupDefinition;
import minelio.hundred_years_war.main.generation.group.StructureGroupLayout;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public final class StructureCandidateMapDebug {
    /**
     * Keyed weakly by server so a stopped server's state can be collected; an entry exists only
     * while it has at least one viewer, because setEnabled removes it when the viewer set empties.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();
    /**
     * Cap on DebugCandidates entries per snapshot; the wall pass can add up to 256, and the
     * general pass stops once the page reaches this size.
     */
    private static final int PAGE_SIZE = 512;

    /**
     * id has the form "<unsigned grid key>:<member index>"; wall is true when any of the
     * candidate's region keys is among the player's wall source keys.
     */
    private record Candidate(String id, String template, BlockPos anchor, int rotation,
                             String state, String reason, boolean wall) {
    }

    /**
     * Resume indices into the candidate, wall-candidate and wall-source lists; view names the
     * window they belong to, and a change of view resets all three to 0.
     */
    private static final class Cursor {
        String view = "";
        int candidate;
        int wall;
        int source;
    }

    private static final class State {
        /**
         * Random per State, so it is new whenever the State is recreated, and it is sent with
         * every snapshot.
         */
        final String session = UUID.randomUUID().toString();
        final Set<UUID> viewers = new HashSet<>();
        final Map<UUID, Cursor> cursors = new HashMap<>();
    }

    private StructureCandidateMapDebug() {
    }

    public static void clearAll() {
        STATES.clear();
    }

    public static boolean enabled(ServerPlayer player) {
        State state = STATES.get(player.getServer());
        return state != null && state.viewers.contains(player.getUUID());
    }

    public static void setEnabled(ServerPlayer player, boolean enabled) {
        MinecraftServer server = player.getServer();
        if (enabled) {
            // State is created lazily on the first enable for a server.
            STATES.computeIfAbsent(server, ignored -> new State()).viewers.add(player.getUUID());
            return;
        }

        State state = STATES.get(server);
        if (state == null) {
            return;
        }
        state.viewers.remove(player.getUUID());
        // The cursor is dropped too, so re-enabling starts paging from index 0.
        state.cursors.remove(player.getUUID());
        if (state.viewers.isEmpty()) {
            // Discarding the empty State also discards its session id; the next enable gets a new
            // one.
            STATES.remove(server);
        }
    }

    public static void writeSnapshot(ServerPlayer player, ServerLevel level,
                                     CompoundTag root, BlockPos center, int radius) {
        State state = STATES.get(player.getServer());
        // Permission level 2 is checked on every snapshot, so a player still listed as a viewer
        // but without it receives only DebugCandidatesEnabled false.
        boolean enabled = state != null
                && state.viewers.contains(player.getUUID())
                && player.createCommandSourceStack().hasPermission(2);
        root.putBoolean("DebugCandidatesEnabled", enabled);
        if (!enabled) {
            return;
        }

        // Viewers no longer online are pruned first, then cursors of anyone not in the viewer set.
        state.viewers.removeIf(id -> player.getServer().getPlayerList().getPlayer(id) == null);
        state.cursors.keySet().retainAll(state.viewers);

        // For example "minecraft:overworld:100:-40:64" for dimension, center X, center Z and
        // radius; any difference restarts all cursors.
        String view = level.dimension().location() + ":" + center.getX()
                + ":" + center.getZ() + ":" + radius;
        root.putString("DebugCandidateSession", state.session);
        root.putString("DebugCandidateView", view);
        Cursor cursor = state.cursors.computeIfAbsent(player.getUUID(), ignored -> new Cursor());
        if (!cursor.view.equals(view)) {
            cursor.view = view;
            cursor.candidate = 0;
            cursor.wall = 0;
            cursor.source = 0;
        }

        ChunkVisibilityManager visibility = ChunkVisibilityManager.get(level);
        // Wall source keys come only from the player's own level; in another dimension the set is
        // empty, so no candidate is marked as a wall.
        Set<String> sources = player.serverLevel() == level
                ? visibility.playerWallSourceKeys(player.getUUID()) : Set.of();
        // The id lists carry every candidate regardless of the window, while entries carry only
        // one filtered page.
        List<Candidate> candidates = candidates(level, sources);
        ListTag currentIds = new ListTag();
        List<Candidate> wallCandidates = new ArrayList<>();
        ListTag wallIds = new ListTag();
        for (Candidate candidate : candidates) {
            currentIds.add(StringTag.valueOf(candidate.id()));
            if (candidate.wall()) {
                wallCandidates.add(candidate);
                wallIds.add(StringTag.valueOf(candidate.id()));
            }
        }
        root.put("DebugCandidateIds", currentIds);
        root.put("DebugWallCandidateIds", wallIds);

        ListTag entries = new ListTag();
        Set<String> pageIds = new HashSet<>();
        // Counts attempts, not additions: rejected candidates still use a step. With 300 wall
        // candidates and cursor.wall at 200, this visits 200..299, then 0..155.
        for (int work = 0; work < Math.min(256, wallCandidates.size()); work++) {
            if (cursor.wall >= wallCandidates.size()) {
                cursor.wall = 0;
            }
            append(entries, pageIds, wallCandidates.get(cursor.wall++), center, radius);
        }
        // Wall candidates are visited again here, but pageIds makes append skip them; the loop
        // ends after 2048 attempts or a full page.
        for (int work = 0; work < Math.min(2048, candidates.size())
                && entries.size() < PAGE_SIZE; work++) {
            if (cursor.candidate >= candidates.size()) {
                cursor.candidate = 0;
            }
            append(entries, pageIds, candidates.get(cursor.candidate++), center, radius);
        }
        root.put("DebugCandidates", entries);

        List<ChunkVisibilityManager.WallSourceBounds> sourceBounds = player.serverLevel() == level
                ? visibility.playerWallSourceBounds(player.getUUID()) : List.of();
        ListTag sourceIds = new ListTag();
        ListTag sourceEntries = new ListTag();
        for (ChunkVisibilityManager.WallSourceBounds source : sourceBounds) {
            sourceIds.add(StringTag.valueOf(source.id()));
        }
        // Up to 512 sources are examined per snapshot from cursor.source with wrap-around, while
        // sourceIds above lists all of them.
        for (int work = 0; work < Math.min(512, sourceBounds.size()); work++) {
            if (cursor.source >= sourceBounds.size()) {
                cursor.source = 0;
            }
            ChunkVisibilityManager.WallSourceBounds source = sourceBounds.get(cursor.source++);
            ChunkVisibilityObstacle bounds = source.bounds();
            // Chunk c covers blocks 16c to 16c+15; the overlap test against the square
            // center±radius uses long math. For example, chunks 3..4 give blocks 48..79, which
            // misses a window of 80..120.
            if (bounds.maxChunkX() * 16L + 15 >= (long) center.getX() - radius
                    && bounds.minChunkX() * 16L <= (long) center.getX() + radius
                    && bounds.maxChunkZ() * 16L + 15 >= (long) center.getZ() - radius
                    && bounds.minChunkZ() * 16L <= (long) center.getZ() + radius) {
                CompoundTag entry = new CompoundTag();
                entry.putString("Id", source.id());
                entry.putString("Member", source.member());
                entry.putInt("MinX", bounds.minChunkX() * 16);
                entry.putInt("MaxX", bounds.maxChunkX() * 16 + 15);
                entry.putInt("MinZ", bounds.minChunkZ() * 16);
                entry.putInt("MaxZ", bounds.maxChunkZ() * 16 + 15);
                entry.putInt("Sides", PlayerVisibilityClipPlanner.touchingSides(
                        bounds, visibility.playerWallBounds(player.getUUID())));
                // Description order: a debug override, then the group manager's wall description,
                // then the region description if that is empty.
                String description = source.debugOverride() ? "debug_override"
                        : StructureGroupManager.get(level)
                        .debugWallDescription(source.regionId(), source.member());
                if (description.isEmpty()) {
                    description = NearbyStructureGenerationManager.get(level)
                            .describeVisibilityRegion(level, source.regionId());
                }
                entry.putString("Reason", description.substring(0, Math.min(512, description.length())));
                sourceEntries.add(entry);
            }
        }
        root.put("DebugWallSourceIds", sourceIds);
        root.put("DebugWallSources", sourceEntries);

        // DebugWalls is written only when the player is in this level; otherwise the tag is
        // absent.
        if (player.serverLevel() == level) {
            ChunkVisibilityBounds bounds = visibility.playerWallBounds(player.getUUID());
            CompoundTag walls = new CompoundTag();
            // A null edge leaves its key out rather than writing a placeholder.
            if (bounds.westInclusive() != null) walls.putInt("West", bounds.westInclusive());
            if (bounds.eastExclusive() != null) walls.putInt("East", bounds.eastExclusive());
            if (bounds.northInclusive() != null) walls.putInt("North", bounds.northInclusive());
            if (bounds.southExclusive() != null) walls.putInt("South", bounds.southExclusive());
            walls.putInt("DiscoverySides", visibility.playerDiscoveryWallSides(player.getUUID()));

            int buildingSides = 0;
            // BuildingSides combines the touching sides of every source, including those outside
            // the view window.
            for (ChunkVisibilityManager.WallSourceBounds source : sourceBounds) {
                buildingSides |= PlayerVisibilityClipPlanner.touchingSides(source.bounds(), bounds);
            }
            walls.putInt("BuildingSides", buildingSides);
            root.put("DebugWalls", walls);
        }
    }

    /**
     * Expands each candidate grid position into one Candidate per group member. The member count
     * is the saved layout size if one exists, otherwise the group's template count, otherwise 1.
     * Saved members that are no longer pending are skipped.
     */
    private static List<Candidate> candidates(ServerLevel level, Set<String> sources) {
        Map<Long, StructurePosition> positions = NearbyStructureGenerationManager.get(level)
                .debugCandidatePositions(level);
        Map<Long, List<StructureGroupManager.DebugMember>> layouts = StructureGroupManager.get(level)
                .debugLayouts(positions.keySet());
        StructurePositionGenerationRegistry slots = StructurePositionGenerationRegistry.get(level);
        List<Candidate> result = new ArrayList<>();
        for (Map.Entry<Long, StructurePosition> entry : positions.entrySet()) {
            long grid = entry.getKey();
            StructurePosition position = entry.getValue();
            StructureGroupDefinition group = StructureGroupConfig.anchor(position.getTemplateId());
            List<StructureGroupManager.DebugMember> fixed = layouts.getOrDefault(grid, List.of());
            StructurePositionGenerationRecord record = slots.get(grid);
            UUID reservation = NearbyStructureGenerationManager.reservationRegionId(level, grid);
            int members = !fixed.isEmpty() ? fixed.size()
                    : group == null ? 1 : group.templates().size();
            for (int member = 0; member < members; member++) {
                // When fixed is non-empty, members equals fixed.size(), so this index is always in
                // range.
                StructureGroupManager.DebugMember saved = fixed.isEmpty() ? null : fixed.get(member);
                if (saved != null && !saved.pending()) {
                    continue;
                }
                // Priority order for template and layout: the saved member, then the position
                // itself for an ungrouped template, then the layout computed from the group for
                // this member index.
                String template = saved != null ? saved.template() : group == null
                        ? position.getTemplateId() : group.templates().get(member);
                StructureGroupLayout.Candidate layout = saved != null
                        ? new StructureGroupLayout.Candidate(saved.anchor(), saved.rotation())
                        : group == null
                        ? new StructureGroupLayout.Candidate(position.getPosition(), position.getRotation())
                        : StructureGroupLayout.candidate(group, position, member);
                // Ungrouped candidates match on the reservation region with an empty template
                // suffix; grouped ones use their template. Further matches below can only set
                // wall, never clear it.
                boolean wall = sources.contains(reservation + ":" + (group == null ? "" : template));
                if (group == null && record != null && record.regionId() != null) {
                    wall |= sources.contains(record.regionId() + ":");
                }
                if (saved != null) {
                    wall |= sources.contains(saved.groupId() + ":" + template);
                    if (saved.regionId() != null) {
                        wall |= sources.contains(saved.regionId() + ":")
                                || sources.contains(saved.regionId() + ":" + template);
                    }
                }
                // When there is no saved member and no generation record, the state is reported as
                // "ACCEPTED".
                String status = saved != null ? saved.state()
                        : record == null ? "ACCEPTED" : record.state().name();
                String reason = record == null ? "" : record.failureReason();
                // Long.toUnsignedString gives negative packed grid keys an id without a minus
                // sign.
                result.add(new Candidate(Long.toUnsignedString(grid) + ":" + member, template,
                        layout.anchor(), layout.rotation(), status, reason, wall));
            }
        }
        return result;
    }

    /**
     * Rejects a candidate if its id is already on the page, its template has no metadata, or its
     * placement bounds are null or outside the window; pageIds is updated only after a successful
     * add.
     */
    private static void append(ListTag entries, Set<String> pageIds, Candidate candidate,
                               BlockPos center, int radius) {
        if (pageIds.contains(candidate.id())) {
            return;
        }
        TemplateMetadata metadata = TemplateManager.getInstance()
                .getMetadata(candidate.template());
        if (metadata == null) {
            return;
        }
        StructurePlacementHelper.PlacementBounds bounds =
                StructurePlacementHelper.computePlacementBounds(
                        candidate.anchor(), candidate.rotation(), metadata);
        // This is an inclusive overlap test on X and Z only, so height is ignored.
        if (bounds == null
                || bounds.maxPos().getX() < (long) center.getX() - radius
                || bounds.minPos().getX() > (long) center.getX() + radius
                || bounds.maxPos().getZ() < (long) center.getZ() - radius
                || bounds.minPos().getZ() > (long) center.getZ() + radius) {
            return;
        }
        CompoundTag entry = new CompoundTag();
        entry.putString("Id", candidate.id());
        entry.putString("Template", candidate.template());
        entry.putInt("Rotation", candidate.rotation());
        entry.putInt("X", candidate.anchor().getX());
        entry.putInt("Z", candidate.anchor().getZ());
        entry.putInt("MinX", bounds.minPos().getX());
        entry.putInt("MaxX", bounds.maxPos().getX());
        entry.putInt("MinZ", bounds.minPos().getZ());
        entry.putInt("MaxZ", bounds.maxPos().getZ());
        entry.putString("State", candidate.state());
        // Reasons are cut to at most 512 characters.
        entry.putString("Reason", candidate.reason().substring(
                0, Math.min(512, candidate.reason().length())));
        entries.add(entry);
        pageIds.add(candidate.id());
    }
}
