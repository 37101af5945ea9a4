/*
 * Plans, certifies, builds and tracks groups of structure templates that are placed together as
 * one layout, and saves them as per-level data. A group first plans one member at a time, choosing
 * each position and probing it on a worker pool. Once every member is placed the group is
 * certified; members then wait until a player or army comes near and are built through a state
 * machine of building tasks, contact spawning and road capture. The server tick drives every step
 * and only polls async futures, so no step blocks the server thread. Each state change is saved
 * through checkpoint before its effects reach other registries, so a reload resumes or rolls back
 * from the saved state. LocatePreview certifies a layout on a detached draft and commits it only
 * through persistCertification.
 */
package minelio.hundred_years_war.main.generation.group;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.generation.GenerationScope;
import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.generation.StructureLocationGenerator;
import minelio.hundred_years_war.main.generation.StructurePlacementHelper;
import minelio.hundred_years_war.main.generation.StructurePosition;
import minelio.hundred_years_war.main.generation.StructurePositionGenerationRegistry;
import minelio.hundred_years_war.main.generation.StructurePositionProbeStrategy;
import minelio.hundred_years_war.main.generation.StructurePreparationCoordinator;
import minelio.hundred_years_war.main.generation.probe.NaturalTerrainCaptureService;
import minelio.hundred_years_war.main.generation.probe.ProbeContext;
import minelio.hundred_years_war.main.generation.probe.ProbeResult;
import minelio.hundred_years_war.main.generation.probe.StructureProbeContextFactory;
import minelio.hundred_years_war.main.generation.probe.StructureProbeManager;
import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.HywNaturalGenerationLightCompletePacket;
import minelio.hundred_years_war.main.road.RoadNetworkManager;
import minelio.hundred_years_war.main.simulation.building.BuildingLifecycle;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.template.BuildTemplateService;
import minelio.hundred_years_war.main.template.BuildingTask;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;

/**
 * Every public method that reads or changes groups is synchronized on the manager, and tick holds
 * the same lock. Worker threads never touch Group or Member fields; they only complete futures
 * that the tick then reads.
 */
public final class StructureGroupManager extends SavedData {
    /**
     * The data storage key for this manager; checkpoint writes the same data to
     * data/hyw_structure_groups.dat directly instead of waiting for the regular world save.
     */
    private static final String NAME = "hyw_structure_groups";
    /**
     * Two daemon worker threads shared by every level's manager. They run template loads and probe
     * stages. Because they are daemon threads they do not keep the process alive, and stopRuntime
     * cancels the futures they are running.
     */
    private static final ExecutorService PROBES = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "hyw-structure-group-probe");
        t.setDaemon(true);
        return t;
    });
    /**
     * The region ticket that keeps a contact's chunk loaded while its NPC is spawned. The ticket
     * value is the member id (or the group id for legacy holds), and the comparator orders those
     * UUIDs by their string form. Every add and remove uses radius 2, so a removal only matches a
     * ticket added with that radius.
     */
    private static final TicketType<UUID> CONTACT_TICKET = TicketType.create("hyw_structure_group_contact",
            Comparator.comparing(UUID::toString));

    /**
     * Insertion order is kept, so recentGroups can list the newest groups first by reversing it,
     * and groups are ticked in creation order.
     */
    private final Map<UUID, Group> groups = new LinkedHashMap<>();
    /**
     * Holds the game time of the last tick, so a second call in the same game tick returns at
     * once. It starts at Long.MIN_VALUE so the first tick always runs.
     */
    private long lastTick = Long.MIN_VALUE;
    /**
     * Not saved, so every load of the manager runs the one-time task and removal reconciliation at
     * the top of tick again.
     */
    private boolean recoveredTasks;
    /**
     * Tracks the live manager of each level so stop can reach it. Weak keys and weak values let
     * unloaded levels and managers be collected. The map is synchronized for single calls, and get
     * also locks it for its check-then-put.
     */
    private static final java.util.Map<ServerLevel, WeakReference<StructureGroupManager>> LIVE_MANAGERS =
            java.util.Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Called on server stop. It removes each level's entry and cancels that manager's async work.
     * Levels without a live manager, or whose manager was already collected, are skipped. Nothing
     * is saved here.
     */
    public static void stop(MinecraftServer server) {
        if (server == null) return;
        for (ServerLevel level : server.getAllLevels()) {
            WeakReference<StructureGroupManager> reference = LIVE_MANAGERS.remove(level);
            StructureGroupManager manager = reference == null ? null : reference.get();
            if (manager != null) manager.stopRuntime();
        }
    }

    /**
     * Closes open terrain sessions and cancels every pending future with interruption, then drops
     * the references. The saved phases and member states are left as they are, so the next load
     * resumes from them through the recover path.
     */
    private synchronized void stopRuntime() {
        for (Group group : groups.values()) {
            if (group.terrainSession != null) {
                group.terrainSession.close();
                group.terrainSession = null;
            }
            for (java.util.concurrent.CompletableFuture<?> future : new java.util.concurrent.CompletableFuture<?>[] {
                    group.positionFuture, group.probe, group.scan, group.loading}) {
                if (future != null) future.cancel(true);
            }
            group.positionFuture = null;
            group.probe = null;
            group.scan = null;
            group.loading = null;
            for (Member member : group.members) {
                if (member.loading != null) {
                    member.loading.cancel(true);
                    member.loading = null;
                }
            }
            if (group.candidate != null && group.candidate.loading != null) {
                group.candidate.loading.cancel(true);
                group.candidate.loading = null;
            }
        }
    }

    /**
     * Loads the saved manager or creates an empty one, using a factory with no data fixer. If the
     * storage hands back a different instance than the one registered, the weak reference is
     * replaced, so stop always reaches the current manager.
     */
    public static StructureGroupManager get(ServerLevel level) {
        StructureGroupManager manager = level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                StructureGroupManager::new,
                StructureGroupManager::new,
                null), NAME);
        synchronized (LIVE_MANAGERS) {
            WeakReference<StructureGroupManager> reference = LIVE_MANAGERS.get(level);
            if (reference == null || reference.get() != manager) {
                LIVE_MANAGERS.put(level, new WeakReference<>(manager));
            }
        }
        return manager;
    }

    public StructureGroupManager() {
    }

    /**
     * A group that is neither terminal nor still planning is flagged recover, so the first tick
     * rebuilds its member states before any materialization. Planning groups simply resume from
     * their saved attempt and pending candidate.
     */
    public StructureGroupManager(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = tag.getList("Groups", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Group g = Group.load(list.getCompound(i));
            if (!g.terminal() && !g.phase.equals("PLANNING")) g.recover = true;
            groups.put(g.id, g);
        }
    }

    /**
     * Writes each group in map order under "Groups"; Group.load reads the same layout back.
     */
    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Group g : groups.values()) list.add(g.save());
        tag.put("Groups", list);
        return tag;
    }

    /**
     * Skips the write when nothing changed. The data is wrapped with the current data version like
     * a regular .dat file and written atomically. The dirty flag is cleared only after writeAtomic
     * returns, so a throwing write leaves it set.
     */
    public synchronized void save(java.io.File file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        net.minecraft.nbt.NbtUtils.addCurrentDataVersion(root);
        StructureGroupJournal.writeAtomic(file.toPath(), root);
        setDirty(false);
    }

    /**
     * Forces a synchronous save of every group. Only after the write succeeds are the probe
     * operation and capture decision of each group marked durable. If save throws, those flags
     * keep their old values, and pollProbeCleanup and prepareProbeInputs retry the save because of
     * that.
     */
    private void checkpoint(ServerLevel level) {
        setDirty();
        save(level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("data/hyw_structure_groups.dat").toFile(), level.registryAccess());
        for (Group group : groups.values()) {
            group.probeOperationDurable = group.probeOperation != null;
            group.captureDecisionDurable = group.captureCommitted;
        }
    }

    /**
     * Counts unpublished campaign groups that have already changed the world, leaving out the
     * group whose key is being created. The key is "group_" plus the id without hyphens, so id
     * 0a1b...-... maps to "group_0a1b...".
     */
    public int reservedCampaignSlots(String creatingKey) {
        return (int) groups.values().stream().filter(g -> g.campaign && !g.published
                && hasWorldCommitment(g)
                && !("group_" + g.id.toString().replace("-", "")).equals(creatingKey)).count();
    }

    /**
     * Returns the ids of campaign groups, in any phase, that have already placed or started
     * something in the world.
     */
    public Set<UUID> committedCampaignGroups() {
        Set<UUID> committed = new HashSet<>();
        for (Group g : groups.values()) {
            if (g.campaign && hasWorldCommitment(g)) committed.add(g.id);
        }
        return committed;
    }

    /**
     * An unknown id counts as committed, so callers treat a missing group as still holding its
     * world changes.
     */
    public boolean hasCampaignWorldCommitment(UUID id) {
        Group g = groups.get(id);
        return g == null || hasWorldCommitment(g);
    }

    /**
     * A group without members falls back to its saved phase, where PREPARING, BUILDING, CONTACTS
     * and ROLLBACK count. Otherwise any non-removed member that is done, holds a task or building,
     * or is loading, preparing, building, in contacts or recovering commits the group. Members
     * that are only WAITING or FAILED without a task do not.
     */
    private static boolean hasWorldCommitment(Group g) {
        if (g.members.isEmpty()) {
            return g.phase.equals("PREPARING") || g.phase.equals("BUILDING")
                    || g.phase.equals("CONTACTS") || g.phase.equals("ROLLBACK");
        }
        return g.members.stream().anyMatch(m -> !m.state.equals("REMOVED") && (m.done || m.task != null
                || m.building != null || m.state.equals("LOADING") || m.state.equals("PREPARING")
                || m.state.equals("BUILDING") || m.state.equals("CONTACTS")
                || m.state.equals("RECOVERING")));
    }

    /**
     * Non-campaign groups never need a campaign record, so they always have capacity.
     */
    private static boolean hasCampaignCapacity(ServerLevel level, Group g) {
        return !g.campaign || minelio.hundred_years_war.main.army.ArmyManager.get(level.getServer())
                .campaigns.hasStructureGroupCapacity(g.id);
    }

    /**
     * Matches natural groups on the grid in every phase, FAILED included, so a failed natural
     * group keeps its grid and start refuses to plan it again.
     */
    public boolean ownsGrid(long key) {
        return groups.values().stream().anyMatch(g -> g.natural && g.grid == key);
    }

    /**
     * A natural grid awaits certification while its group is planning, or while the group is
     * certified but some waiting member lacks a current certificate, which refreshCertificates
     * then re-probes.
     */
    public boolean isAwaitingCertification(long key) {
        return groups.values().stream().anyMatch(g -> g.natural && g.grid == key
                && (g.phase.equals("PLANNING")
                || g.certified() && g.members.stream().anyMatch(m ->
                m.state.equals("WAITING") && !memberCertified(m))));
    }

    public boolean isComplete(UUID id) {
        Group g = groups.get(id);
        return g != null && g.phase.equals("COMPLETE");
    }

    /**
     * True only once the campaign group could be published: it is locatable, has no removed member
     * and has at least one completed member that was saved.
     */
    public boolean isCampaignAvailable(UUID id) {
        Group g = groups.get(id);
        return g != null && g.campaign && readyToPublish(g);
    }

    /**
     * Publication needs the full layout certified and locatable, no removed member, and at least
     * one member whose completion has been saved (done and doneDurable).
     */
    private static boolean readyToPublish(Group g) {
        return locatable(g) && g.members.stream().noneMatch(m -> m.state.equals("REMOVED"))
                && g.members.stream().anyMatch(m -> m.done && m.doneDurable);
    }

    /**
     * Members without a placement are never certified. Otherwise the saved probe must be a current
     * certificate, must allow natural placement of the member's template, and its stored placement
     * must equal the member's placement exactly, so any change of position, rotation or bounds
     * voids it.
     */
    private static boolean memberCertified(Member m) {
        if (m.placement == null) return false;
        // Durably completed or removed members keep their certification.
        if ((m.done && m.doneDurable) || m.state.equals("REMOVED")) return true;
        return ProbeResult.isCurrentCertificate(m.probe)
                && ProbeResult.load(m.probe).authorizesNaturalPlacement(m.template)
                && m.placement.equals(SimulatedBuildingPlacement.load(
                m.probe.getCompound("placement")));
    }

    /**
     * Matches by chunk: true when the chunk holding the position belongs to a saved, completed and
     * not removed member.
     */
    public boolean isMemberComplete(UUID id, BlockPos position) {
        Group g = groups.get(id);
        return g != null && g.members.stream().anyMatch(m -> m.done && m.doneDurable
                && !m.state.equals("REMOVED") && m.chunks.contains(new ChunkPos(position).toLong()));
    }

    /// Returns the exact contact actor completed by this group, if any.
    public UUID completedContactAt(UUID id, BlockPos position) {
        Group g = groups.get(id);
        if (g != null) for (Member m : g.members) {
            if (m.done && m.doneDurable && !m.state.equals("REMOVED")
                    && position.equals(m.contact)) return m.npc;
        }
        return null;
    }

    /**
     * Uses the group's build options when the group exists, and otherwise returns the caller's
     * fallback.
     */
    public boolean pauseSpawnPointsAfterCompletion(UUID id, boolean fallback) {
        Group g = groups.get(id);
        return g == null ? fallback : g.options.pauseAllSpawnPoints();
    }

    /**
     * True only when the member that owns this NPC id has finished, that finish has been saved,
     * and the member was not removed.
     */
    public boolean isContactStructureReady(UUID id, UUID npc) {
        Group g = groups.get(id);
        return g != null && g.members.stream().anyMatch(m -> m.done && m.doneDurable
                && !m.state.equals("REMOVED") && npc.equals(m.npc));
    }

    /**
     * Uses the group's current active member index; -1 when the group is unknown, which makes the
     * check false.
     */
    public boolean mayTick(UUID id) {
        return mayTick(id, activeIndex(id));
    }

    public boolean mayBuild(UUID id) {
        return mayBuild(id, activeIndex(id));
    }

    private int activeIndex(UUID id) {
        Group g = groups.get(id);
        return g == null ? -1 : g.active;
    }

    /**
     * Tasks of a group that still needs recovery never tick. Otherwise only the indexed member's
     * PREPARING and BUILDING states allow ticking, and out-of-range indexes are rejected.
     */
    public boolean mayTick(UUID id, int index) {
        Group g = groups.get(id);
        if (g == null || g.recover || index < 0 || index >= g.members.size()) return false;
        String state = g.members.get(index).state;
        return state.equals("PREPARING") || state.equals("BUILDING");
    }

    /**
     * Stricter than mayTick: only a member in BUILDING may place blocks, so a PREPARING task ticks
     * without building.
     */
    public boolean mayBuild(UUID id, int index) {
        Group g = groups.get(id);
        return mayTick(id, index) && g.members.get(index).state.equals("BUILDING");
    }

    /**
     * Failed groups give up their chunks; planning, planned and complete groups still reserve
     * theirs. The ignored id lets a group test chunks against everyone but itself.
     */
    public boolean conflicts(Collection<ChunkPos> chunks, UUID ignored) {
        for (Group g : groups.values()) {
            if (!g.phase.equals("FAILED") && !g.id.equals(ignored)) {
                for (ChunkPos p : chunks)
                    if (g.chunks.contains(p.toLong())) return true;
            }
        }
        return false;
    }

    /**
     * Returns the entrance of the first member with this template in a locatable natural group on
     * this grid, skipping members that were removed or whose finished building is gone.
     */
    public BlockPos certifiedPosition(ServerLevel level, long grid, String templateId) {
        for (Group g : groups.values()) {
            if (g.natural && g.grid == grid && locatable(g)) {
                for (Member m : g.members) if (m.template.equals(templateId) && locatable(level, m))
                    return m.placement.entrancePos();
            }
        }
        return null;
    }

    /**
     * Finds the nearest certified entrance of this template inside a square window. The half-width
     * is the grid radius times the grid size in blocks; with a grid size of 256 and radius 2 that
     * is 512 blocks on each axis. Differences are taken as long so far coordinates cannot
     * overflow, then the smallest squared distance wins.
     */
    public BlockPos findCertifiedPosition(ServerLevel level, String templateId,
                                          BlockPos origin, int maxGridRadius) {
        BlockPos nearest = null;
        double distance = Double.MAX_VALUE;
        int limit = Math.max(0, maxGridRadius) * StructureLocationGenerator.getGridSize();
        for (Group g : groups.values()) {
            if (!locatable(g)) continue;
            for (Member m : g.members) {
                if (!m.template.equals(templateId) || !locatable(level, m)) continue;
                BlockPos pos = m.placement.entrancePos();
                if (Math.abs((long) pos.getX() - origin.getX()) > limit
                        || Math.abs((long) pos.getZ() - origin.getZ()) > limit) continue;
                double d = pos.distSqr(origin);
                if (d < distance) {
                    nearest = pos;
                    distance = d;
                }
            }
        }
        return nearest;
    }

    /// Locate is eligible only when every configured template has its fixed
    /// certificate. This excludes mixed/in-progress groups.
    private static boolean locatable(Group g) {
        // A pending locate commit is not yet authoritative.
        if (g.locateCommitPending) return false;
        // The member count must equal the configured template count, so a group still planning its
        // last member, or one that lost a member, is not locatable. The index-by-index check
        // relies on plan appending members in template order.
        if (!g.certified() || g.members.isEmpty()
                || g.members.size() != g.definition.templates().size()) return false;
        // Every member must match its configured template and hold a valid certificate.
        for (int i = 0; i < g.members.size(); i++) {
            Member m = g.members.get(i);
            if (!g.definition.templates().get(i).equals(m.template)
                    || !memberCertified(m)
                    || m.state.equals("FAILED") || m.state.equals("RECOVERING")) return false;
        }
        return true;
    }

    /**
     * A member that is not finished counts as long as it is not removed; a finished one counts
     * only while its building is still in the placed building registry.
     */
    private static boolean locatable(ServerLevel level, Member m) {
        return !m.state.equals("REMOVED") && (!m.done || level != null && m.building != null
                && PlacedBuildingRegistry.get(level).getBuilding(m.building) != null);
    }

    /// Returns the certified campaign group whose member footprint contains the
    /// given position, if any.
    public UUID campaignGroupAt(BlockPos position) {
        for (Group g : groups.values()) {
            if (!g.campaign || !g.certified()) continue;
            for (Member m : g.members) {
                if (m.state.equals("REMOVED")) continue;
                SimulatedBuildingPlacement p = m.placement;
                if (position.getX() >= p.minPos().getX() && position.getX() <= p.maxPos().getX()
                        && position.getZ() >= p.minPos().getZ()
                        && position.getZ() <= p.maxPos().getZ()) return g.id;
            }
        }
        return null;
    }

    /**
     * Mixes the world seed, the packed position and the definition id hash times a fixed constant
     * with XOR. The same world, position and definition always give the same seed, so a repeated
     * request at one spot replays the same natural placement search.
     */
    private static long placementSeed(ServerLevel level, StructureGroupDefinition definition,
                                      BlockPos position) {
        return level.getSeed() ^ position.asLong()
                ^ (long) definition.id().hashCode() * 0x9E3779B97F4A7C15L;
    }

    public record ToolPosition(BlockPos position, int rotation) {
    }

    public synchronized boolean startTool(ServerPlayer player, StructureGroupDefinition definition,
                                          List<ToolPosition> positions, boolean manual) {
        return startTool(player, definition, positions, manual, StructureGroupBuildOptions.DEFAULT);
    }

    /**
     * Manual mode needs one position per template, and every later entrance must lie within the
     * definition's range from the first, measured horizontally. For example, first (0,0) and next
     * (30,40) gives 50, which is rejected if maxDistance is 40. Automatic mode takes one position
     * and lets the layout choose the rest. The first position becomes the group anchor with the
     * definition's anchor template.
     */
    public synchronized boolean startTool(ServerPlayer player, StructureGroupDefinition definition,
                                          List<ToolPosition> positions, boolean manual,
                                          StructureGroupBuildOptions options) {
        ServerLevel level = player.serverLevel();
        if (positions.size() != (manual ? definition.templates().size() : 1)) return false;
        if (manual) {
            BlockPos first = positions.get(0).position();
            for (int i = 1; i < positions.size(); i++) {
                BlockPos next = positions.get(i).position();
                double distance = Math.hypot((double) next.getX() - first.getX(),
                        (double) next.getZ() - first.getZ());
                if (distance < definition.minDistance() || distance > definition.maxDistance())
                    throw new IllegalArgumentException(
                            "Member entrance distance outside configured range");
            }
        }
        ToolPosition first = positions.get(0);
        StructurePosition anchor = new StructurePosition(first.position(), definition.anchor(),
                first.rotation(), false, placementSeed(level, definition, first.position()));
        return start(level, definition, anchor, 0L, false, player.getUUID(),
                manual ? positions : List.of(), options);
    }

    /**
     * The overload without a requester, used by natural generation and the generate command;
     * failures return false instead of throwing.
     */
    public synchronized boolean start(ServerLevel level, StructureGroupDefinition definition,
                                      StructurePosition anchor, long grid, boolean natural) {
        return start(level, definition, anchor, grid, natural, null, List.of(),
                StructureGroupBuildOptions.DEFAULT);
    }

    /**
     * With a requester, refusals throw so the player sees the reason; without one they return
     * false. Only groups still in PLANNING count toward the limit of two. The initial chunk
     * reservation is the anchor template's footprint, and each member adds its own chunks as it is
     * fixed.
     */
    private boolean start(ServerLevel level, StructureGroupDefinition definition,
                          StructurePosition anchor, long grid, boolean natural,
                          UUID requester, List<ToolPosition> positions,
                          StructureGroupBuildOptions options) {
        if (!GenerationScope.isGenerationLevel(level)) {
            if (requester != null) {
                throw new IllegalArgumentException(
                        "Structure groups require the overworld: " + level.dimension().location());
            }
            return false;
        }
        // At most two groups may be planning at the same time.
        List<Group> active = groups.values().stream()
                .filter(g -> g.phase.equals("PLANNING")).toList();
        if (active.size() >= 2) {
            if (requester != null) {
                throw new IllegalStateException(
                        "Two groups are still active: " + active.stream()
                                .map(g -> g.id + " " + g.phase)
                                .collect(Collectors.joining(", ")));
            }
            return false;
        }
        if (natural && ownsGrid(grid)) return false;
        Group g = new Group();
        g.id = UUID.randomUUID();
        g.definition = definition;
        g.anchor = anchor;
        g.grid = grid;
        g.natural = natural;
        g.requester = requester;
        g.positions = List.copyOf(positions);
        g.options = options == null ? StructureGroupBuildOptions.DEFAULT : options;
        // If the anchor template has no metadata, the group starts without reserved chunks.
        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(definition.anchor());
        if (metadata != null)
            for (ChunkPos p : StructurePlacementHelper.computeBoundingChunkCoverage(
                    anchor.getPosition().getX(), anchor.getPosition().getZ(), anchor.getRotation(),
                    metadata, null)) g.chunks.add(p.toLong());
        // Chunks already admitted for this grid's anchor are recorded, and naturalPlacementFailure
        // leaves them out of the natural terrain check.
        if (natural) {
            g.anchorTerrainAdmission.addAll(NearbyStructureGenerationManager.get(level)
                    .admittedGroupAnchorChunks(grid, anchor));
        }
        groups.put(g.id, g);
        // Creative reveals made on the grid's reservation region move to the group id, so the
        // group's visibility keeps them.
        if (natural) {
            ChunkVisibilityManager.get(level).inheritCreativeReveals(
                    NearbyStructureGenerationManager.reservationRegionId(level, grid), g.id);
        }
        ensurePlanningVisibility(level, g);
        // Marks the grid's slot as in progress so the slot registry shows the grid as being worked
        // on while the group plans.
        if (natural) {
            StructurePositionGenerationRegistry.get(level).markInProgress(
                    grid, anchor, Set.of(), null, null, level.getGameTime());
        }
        // The new group is written to disk before start reports success.
        checkpoint(level);
        return true;
    }

    /**
     * Runs at most once per game tick. After the one-time startup reconciliation, each group
     * flushes road work, finishes a pending locate commit and probe cleanup, and then either
     * plans, or revalidates, publishes and materializes. An exception fails the planning group or
     * the active member, or is logged once and retried next tick.
     */
    public synchronized void tick(ServerLevel level) {
        if (lastTick == level.getGameTime()) return;
        lastTick = level.getGameTime();
        // Startup reconciliation: members whose buildings were removed while offline are marked
        // removed first, so the task check below sees current states.
        if (!recoveredTasks) {
            reconcileRemovedMembers(level);
            // Discard group tasks whose group is gone or finished, or whose member is already built.
            for (BuildingTask task : BuildingTaskManager.get(level).getActiveTasksSnapshot()) {
                UUID id = task.getStructureGroupId();
                Group g = id == null ? null : groups.get(id);
                if (id != null) {
                    int index = task.getStructureGroupMember();
                    boolean memberBuilt = g != null && index >= 0 && index < g.members.size()
                            && (g.members.get(index).done || g.members.get(index).state.equals("CONTACTS"));
                    // A member counts as built once done or in CONTACTS. Tasks of unknown or
                    // terminal groups, or of built members, are discarded; the flag passed along
                    // is true when the structure was built or the group completed.
                    if (g == null || g.terminal() || memberBuilt) {
                        BuildingTaskManager.get(level).discardStructureGroupTask(
                                level, task.getTaskId(), memberBuilt || g != null && g.phase.equals("COMPLETE"));
                    }
                }
            }
            // Terminal groups push their final state into the slot registry again, in case a save
            // landed before the slot was updated.
            for (Group g : groups.values()) if (g.terminal()) syncSlot(level, g);
            recoveredTasks = true;
        }
        for (Group g : List.copyOf(groups.values())) {
            // Road submission runs for every group before the phase checks, so completed members
            // of failed or terminal groups still save and apply their road input.
            for (Member m : g.members) submitMemberRoads(level, g, m);
            try {
                // A locate commit whose final save failed earlier is retried every tick until the
                // pending marker clears.
                if (g.locateCommitPending) finishLocateCertification(level, g);
                // False while a terrain capture is still being finished or waits for its retry
                // time, so the group does nothing else this tick.
                if (!pollProbeCleanup(level, g)) continue;
                if (g.phase.equals("FAILED")) continue;
                // FAILED was skipped above, so this branch only publishes COMPLETE groups that
                // were not yet published.
                if (g.terminal()) {
                    publish(level, g);
                    continue;
                }
                if (g.recover) recoverMembers(level, g);
                if (g.phase.equals("PLANNING")) {
                    ensurePlanningVisibility(level, g);
                    // Planning only advances while the coordinator grants this group a slot. The
                    // planning age counts only those ticks; past 12000 ticks, ten minutes at 20
                    // ticks per second, the group fails.
                    if (!StructurePreparationCoordinator.tryAcquire(level, g.id)) continue;
                    if (++g.age > 12000) throw new IllegalStateException("Structure group planning timed out");
                    plan(level, g);
                } else {
                    // Certified groups revalidate stale certificates first, so publish and
                    // materialize see refreshed member certificates.
                    refreshCertificates(level, g);
                    publish(level, g);
                    materialize(level, g);
                }
            } catch (Exception exception) {
                if (g.phase.equals("PLANNING")) {
                    failPlanning(level, g, exception.toString());
                } else if (g.active >= 0) {
                    failMember(level, g, g.members.get(g.active), exception.toString());
                } else if (!g.errorLogged) {
                    g.errorLogged = true;
                    org.slf4j.LoggerFactory.getLogger(StructureGroupManager.class)
                            .error("Group logical checkpoint pending: " + g.id, exception);
                }
            } finally {
                // The coordinator slot is kept while the group plans, revalidates a candidate, or
                // has an active member loading or recovering; otherwise it is released here even
                // after a failure.
                if (g.terminal() || !g.phase.equals("PLANNING") && g.candidate == null && (g.active < 0
                        || !g.members.get(g.active).state.equals("LOADING")
                        && !g.members.get(g.active).state.equals("RECOVERING")))
                    StructurePreparationCoordinator.release(level, g.id);
                syncWaitingVisibility(level, g);
            }
        }
    }

    /**
     * Runs once after a reload. Finished members become DONE; members in CONTACTS keep going;
     * members without a task that are not recovering become WAITING, while FAILED stays. All
     * others go to RECOVERING and need a journal if they were building or the group required
     * journals. The group then returns to PLANNED with no active member.
     */
    private void recoverMembers(ServerLevel level, Group g) {
        for (Member m : g.members) {
            if (m.state.equals("REMOVED")) continue;
            if (m.done) {
                m.state = "DONE";
                continue;
            }
            if (m.state.equals("CONTACTS")) continue;
            if (m.task == null && !m.state.equals("RECOVERING")) {
                if (!m.state.equals("FAILED")) m.state = "WAITING";
                continue;
            }
            m.requiresJournal |= m.state.equals("BUILDING")
                    || m.state.equals("CONTACTS") || g.requiresJournals;
            m.state = "RECOVERING";
        }
        g.phase = "PLANNED";
        g.active = -1;
        g.recover = false;
        g.requiresJournals = false;
        checkpoint(level);
        // Legacy holds are released only after the recovered state is saved.
        releaseLegacy(level, g);
        // Registry records are refreshed only after the recovered states were saved and the legacy
        // holds released.
        for (Member m : g.members) upsertMember(level, g, m);
    }

    /**
     * Re-probes, one at a time, a waiting member whose certificate is missing or out of date, at
     * its fixed placement. It stays idle while any member is active, recovering or in contacts.
     * The steps are: load the template, confirm that the bounds, contact, heights and conflicts
     * still match, open terrain inputs, then probe. A failure fails only that member.
     */
    private void refreshCertificates(ServerLevel level, Group g) {
        if (g.active >= 0 || g.members.stream().anyMatch(m ->
                m.state.equals("RECOVERING") || m.state.equals("CONTACTS"))) return;
        Member m = g.candidate;
        // Picks the first waiting member without a valid certificate and holds it as the candidate
        // until its probe finishes or fails; age restarts at zero for the timeout below.
        if (m == null) {
            m = g.members.stream().filter(member -> member.state.equals("WAITING")
                    && !memberCertified(member)).findFirst().orElse(null);
            if (m == null) return;
            if (!StructurePreparationCoordinator.tryAcquire(level, g.id)) return;
            g.candidate = m;
            g.age = 0;
        }
        if (!StructurePreparationCoordinator.tryAcquire(level, g.id)) return;
        try {
            // The 12000 limit counts ticks in which revalidation got the coordinator slot; past it
            // the member fails.
            if (++g.age > 12000) throw new IllegalStateException("Fixed-layout revalidation timed out");
            if (g.probe != null) {
                if (!g.probe.isDone()) return;
                // A probe that did not pass fails the member through the catch below. A passing
                // one replaces only the certificate, records the capture decision and saves it
                // before releasing terrain inputs and updating the registry.
                ProbeResult result = g.probe.join();
                if (!result.passed()) throw new IllegalStateException(result.details());
                // Only the member's certificate is replaced; placement and contact stay fixed.
                m.probe = result.save();
                markProbeDecision(g);
                checkpoint(level);
                releaseProbeInputs(level, g);
                upsertMember(level, g, m);
                clearCertificateProbe(level, g, m);
                return;
            }
            // The template loads on the worker pool; the check resumes on a later tick once the
            // future is done.
            if (m.loading == null) {
                String templateId = m.template;
                m.loading = java.util.concurrent.CompletableFuture.supplyAsync(
                        () -> TemplateManager.getInstance().loadTemplate(templateId), PROBES);
                return;
            }
            if (!m.loading.isDone()) return;
            HywStructureTemplate template = m.loading.join();
            TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(m.template);
            // An empty template, missing metadata or a member without a fixed placement cannot be
            // revalidated, so the member fails.
            if (template == null || template.getTotalBlocks() == 0 || metadata == null || m.placement == null)
                throw new IllegalStateException("Missing template, metadata or fixed placement: " + m.template);
            BlockPos position = m.placement.entrancePos();
            StructurePlacementHelper.PlacementBounds bounds = StructurePlacementHelper
                    .computePlacementBounds(position, m.rotation, template);
            // Bounds recomputed from the current template must equal the certified bounds exactly;
            // an edited template fails the member instead of moving it.
            if (bounds == null || !bounds.minPos().equals(m.placement.minPos())
                    || !bounds.maxPos().equals(m.placement.maxPos()))
                throw new IllegalStateException("Template bounds changed after certification: " + m.template);
            StructureGroupContacts.Marker marker = StructureGroupContacts.find(template);
            // Members with a contact (side 0 or higher) need the template's marker to still have
            // the same side and the same world position.
            if (m.side >= 0 && (marker == null || marker.side() != m.side
                    || !marker.worldPosition(template, position, m.rotation).equals(m.contact)))
                throw new IllegalStateException("Template contact changed after certification: " + m.template);
            // The entrance must lie inside the template's generation height range, and the
            // footprint inside the build height, whose top is exclusive.
            if (position.getY() < metadata.getMinGenerationHeight()
                    || position.getY() > metadata.getMaxGenerationHeight()
                    || bounds.minPos().getY() < level.getMinBuildHeight()
                    || bounds.maxPos().getY() >= level.getMaxBuildHeight())
                throw new IllegalStateException("Fixed placement outside permitted height");
            String conflict = rejectionReason(level, g, m);
            if (conflict == null) conflict = preciseConflict(level, g, m);
            if (conflict != null) throw new IllegalStateException(conflict);
            // Returns and retries next tick while the terrain inputs are not ready.
            if (!prepareProbeInputs(level, g, m)) return;
            g.probe = startNaturalMemberProbe(level, g.natural, m, metadata, template,
                    baselineModes(m.chunks), g.terrainSession);
        } catch (Exception failure) {
            clearCertificateProbe(level, g, m);
            // Revalidation failure fails only this member; the group stays planned.
            m.state = "FAILED";
            m.failure = "Fixed-layout revalidation failed: " + failure;
            g.lastFailure = m.template + ": " + m.failure;
            releaseMember(level, g, m);
            markProbeDecision(g);
            checkpoint(level);
            releaseProbeInputs(level, g);
            notifyRequester(level, g, "gui.hundred_years_war.group.failed", g.lastFailure);
            org.slf4j.LoggerFactory.getLogger(StructureGroupManager.class).warn(
                    "Structure group {} member {} revalidation failed: {}",
                    g.id, m.template, failure.toString());
        }
    }

    /**
     * Chains three stages on the worker pool: build a probe-only context, prepare a natural
     * terrain snapshot, then complete the snapshot and probe it against structure conflicts.
     * checkOpen runs before the first and last stages, so a session closed by stopRuntime or a
     * release makes the future fail instead of probing. Natural groups probe as automatic
     * placements, others as manual ones.
     */
    private static java.util.concurrent.CompletableFuture<ProbeResult> startNaturalMemberProbe(
            ServerLevel level, boolean natural, Member member, TemplateMetadata metadata,
            HywStructureTemplate template, Map<Long, TerrainSamplingService.TerrainMode> modes,
            TerrainSamplingService.NaturalProbeSession session) {
        String id = member.template;
        SimulatedBuildingPlacement placement = member.placement;
        StructureProbeManager probes = new StructureProbeManager();
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            session.checkOpen();
            return StructureProbeContextFactory.create(id, level.dimension(), placement,
                    natural ? SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM
                            : SimulatedBuildingStates.PlacementSource.MANUAL_PLAYER,
                    ProbeContext.ProbeKind.PROBE_ONLY, metadata, template, modes);
        }, PROBES).thenComposeAsync(context ->
                probes.prepareNaturalSnapshotAsync(level, context, template, session)
                        .thenApplyAsync(snapshot -> {
                            session.checkOpen();
                            StructureProbeManager.CompletedLoadedSnapshot complete =
                                    probes.completeLoadedSnapshotProfiled(context, snapshot);
                            return probes.probe(context, complete.terrainSnapshot(),
                                    complete.structureConflicts(), List.of(), List.of());
                        }, PROBES), PROBES);
    }

    /**
     * True when a member chunk lies inside any player's freecam-aware view distance plus one
     * chunk, or when a world army is within 64 blocks of the members' block box. With view
     * distance 10 the radius is 11, so a view center at chunk (0,0) covers chunk (11,-11) but not
     * (12,0). A member without chunks is never approached.
     */
    private static boolean probeApproached(ServerLevel level, Member member) {
        for (ServerPlayer player : level.players()) {
            ChunkPos center = FreecamViewTracker.getClientViewCenter(player);
            int radius = FreecamViewTracker.getClientViewDistance(player) + 1;
            for (long key : member.chunks)
                if (Math.abs(ChunkPos.getX(key) - center.x) <= radius
                        && Math.abs(ChunkPos.getZ(key) - center.z) <= radius) return true;
        }
        if (member.chunks.isEmpty()) return false;
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        // The block box spans whole chunks: chunk x 3 covers blocks 48 to 63, and the height runs
        // from the minimum to the maximum build height.
        for (long key : member.chunks) {
            minX = Math.min(minX, ChunkPos.getX(key) * 16);
            minZ = Math.min(minZ, ChunkPos.getZ(key) * 16);
            maxX = Math.max(maxX, ChunkPos.getX(key) * 16 + 15);
            maxZ = Math.max(maxZ, ChunkPos.getZ(key) * 16 + 15);
        }
        return ArmyManager.get(level.getServer()).hasWorldArmyNear(level,
                new BlockPos(minX, level.getMinBuildHeight(), minZ),
                new BlockPos(maxX, level.getMaxBuildHeight() - 1, maxZ), 64);
    }

    private static boolean naturallyEligible(
            ServerLevel level, Group group, Collection<ChunkPos> chunks, Map<Long, Boolean> saved) {
        return naturalPlacementFailure(level, group, chunks, saved) == null;
    }

    /**
     * Chunks this group already generated through its own probe operation, or that were admitted
     * for its anchor, are left out. The rest are checked with their saved-generation flag, where a
     * missing entry counts as not saved. Returns null when placement is allowed.
     */
    private static String naturalPlacementFailure(
            ServerLevel level, Group group, Collection<ChunkPos> chunks, Map<Long, Boolean> saved) {
        List<ChunkPos> untouched = new ArrayList<>();
        Map<Long, Boolean> untouchedSaved = new LinkedHashMap<>();
        for (ChunkPos chunk : chunks) {
            if (group.probeGeneratedChunks.contains(chunk.toLong())
                    || group.anchorTerrainAdmission.contains(chunk.toLong())) continue;
            untouched.add(chunk);
            untouchedSaved.put(chunk.toLong(), Boolean.TRUE.equals(saved.get(chunk.toLong())));
        }
        return NearbyStructureGenerationManager.get(level)
                .groupNaturalPlacementFailure(untouched, untouchedSaved);
    }

    /**
     * Opens a terrain session once per probe. If no operation exists and the member is approached,
     * a capture operation is started over the member's sampling chunks. During natural planning,
     * the chunks it may generate are only those admitted for the anchor or judged placeable from
     * their scanned eligibility. The operation is saved before the session opens. Without an
     * operation a transient session is used. Returns whether the session is ready to probe.
     */
    private boolean prepareProbeInputs(
            ServerLevel level, Group group, Member member) {
        if (group.terrainSession == null) {
            if (group.probeOperation == null && probeApproached(level, member)) {
                group.probeOperation = UUID.randomUUID();
                group.probeOperationChunks.addAll(TerrainSamplingService
                        .naturalSamplingChunks(member.chunks, member.anchor));
                if (group.natural && group.phase.equals("PLANNING")) {
                    for (long key : group.probeOperationChunks) {
                        boolean anchorAdmitted = group.anchorTerrainAdmission.contains(key);
                        if (!anchorAdmitted && (!group.probeEligibility.containsKey(key)
                                || !NearbyStructureGenerationManager.get(level)
                                .canPlaceGroupNaturally(List.of(new ChunkPos(key)),
                                        Map.of(key, group.probeEligibility.get(key))))) continue;
                        // Chunks this operation is allowed to generate.
                        group.probeGeneratedChunks.add(key);
                    }
                }
                checkpoint(level);
            }
            // An operation that exists but was never saved, for example after a failed checkpoint,
            // is saved again before any terrain capture starts.
            if (group.probeOperation != null && !group.probeOperationDurable) checkpoint(level);
            group.terrainSession = group.probeOperation == null
                    ? TerrainSamplingService.openTransientSession(level)
                    : TerrainSamplingService.openMaterializationSession(
                    level, group.probeOperation, group.probeOperationChunks);
        }
        return group.terrainSession.readyForProbe();
    }

    /**
     * Once a probe decision is made, the capture must be finished rather than discarded. durable
     * stays false until the next checkpoint writes it.
     */
    private static void markProbeDecision(Group group) {
        if (group.probeOperation != null) {
            group.captureCommitted = true;
            group.captureDecisionDurable = false;
        }
    }

    private static void releaseProbeInputs(ServerLevel level, Group group) {
        // Keep the inputs open until the capture decision has been saved.
        if (group.captureCommitted && !group.captureDecisionDurable) return;
        if (group.terrainSession != null) {
            // A committed capture is finished and its future kept for pollProbeCleanup; an
            // uncommitted one is only closed.
            if (group.captureCommitted) group.captureFinish = group.terrainSession.finish();
            else group.terrainSession.close();
            group.terrainSession = null;
        } else if (group.captureCommitted && group.captureFinish == null) {
            // Without a session (e.g. after a reload), finish the saved operation directly.
            group.captureFinish = NaturalTerrainCaptureService.finishOperation(level, group.probeOperation);
        }
    }

    /**
     * Returns true when no capture is pending. Otherwise it saves the decision, releases the
     * inputs and waits for the finish future; it then clears the operation and saves again. If
     * that save fails, the operation fields are restored, so the cleanup is repeated. Any failure
     * backs off 100 ticks and is logged once until a success.
     */
    private boolean pollProbeCleanup(ServerLevel level, Group group) {
        if (!group.captureCommitted) return true;
        if (group.captureRetryAt > level.getGameTime()) return false;
        try {
            if (!group.captureDecisionDurable) checkpoint(level);
            releaseProbeInputs(level, group);
            if (group.captureFinish == null || !group.captureFinish.isDone()) return false;
            group.captureFinish.join();
            UUID operation = group.probeOperation;
            Set<Long> chunks = Set.copyOf(group.probeOperationChunks);
            group.probeOperation = null;
            group.probeOperationChunks.clear();
            group.captureCommitted = false;
            try {
                checkpoint(level);
            } catch (RuntimeException failure) {
                group.probeOperation = operation;
                group.probeOperationChunks.addAll(chunks);
                group.captureCommitted = true;
                throw failure;
            }
            group.captureFinish = null;
            group.captureErrorLogged = false;
            return true;
        } catch (RuntimeException failure) {
            // Dropping the finish future makes the retry restart the finish from the saved
            // operation, through finishOperation, once the session is gone.
            group.captureFinish = null;
            group.captureRetryAt = level.getGameTime() + 100L;
            if (!group.captureErrorLogged) {
                group.captureErrorLogged = true;
                org.slf4j.LoggerFactory.getLogger(StructureGroupManager.class)
                        .warn("Group terrain-input cleanup pending: {}", group.id, failure);
            }
            return false;
        }
    }

    /**
     * Only drops the references; the futures are not cancelled here.
     */
    private static void clearCertificateProbe(ServerLevel level, Group g, Member m) {
        g.positionFuture = null;
        g.probe = null; g.scan = null; g.candidate = null; m.loading = null;
    }

    /**
     * Advances planning by one step per call. Templates load asynchronously, then members are
     * fixed in template order: pick a candidate, scan saved chunks, compute a position, check
     * height, biome, build height, conflicts and spacing, then probe. When every member is fixed,
     * the contact distance is checked and the group is certified. reject throws, so every
     * rejection reaches failPlanning in tick.
     */
    private void plan(ServerLevel level, Group g) {
        if (g.loading == null && g.templates == null) {
            List<String> ids = g.definition.templates();
            g.loading = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                List<HywStructureTemplate> loaded = new ArrayList<>();
                List<StructureGroupContacts.Marker> markers = new ArrayList<>();
                for (String id : ids) {
                    HywStructureTemplate t = TemplateManager.getInstance().loadTemplate(id);
                    if (t == null || t.getTotalBlocks() == 0)
                        throw new IllegalArgumentException("Missing/empty template: " + id);
                    loaded.add(t);
                    markers.add(StructureGroupContacts.find(t));
                }
                return new LoadedTemplates(loaded, markers);
            }, PROBES);
            return;
        }
        if (g.templates == null) {
            if (!g.loading.isDone()) return;
            LoadedTemplates loaded = g.loading.join();
            g.templates = loaded.templates(); g.markers.addAll(loaded.markers()); g.loading = null;
            // Side 0 counts as French and any other marker side as English. A campaign group needs
            // exactly one of each; templates without a marker are not counted.
            int french = 0, english = 0;
            for (StructureGroupContacts.Marker marker : g.markers) {
                if (marker != null) { if (marker.side() == 0) french++; else english++; }
            }
            if (g.definition.bindCampaign() && (french != 1 || english != 1))
                throw new IllegalArgumentException(
                        "A campaign group requires exactly one French and one English contact spawn point");
            g.campaign = g.definition.bindCampaign();
            if (g.campaign && !hasCampaignCapacity(level, g))
                throw new IllegalStateException("Campaign record capacity reached");
        }
        // The next member's index is always the number of members fixed so far, so members line up
        // with the definition's template list.
        int index = g.members.size();
        if (index == g.templates.size()) {
            if (!validContactDistance(g)) throw new IllegalArgumentException(
                    "Contact distance must be 32..512 blocks after template rotation");
            // All members are fixed; certify rechecks conflicts and moves the group to PLANNED.
            certify(level, g); return;
        }
        HywStructureTemplate template = g.templates.get(index);
        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(g.definition.templates().get(index));
        if (metadata == null) throw new IllegalArgumentException("Template metadata missing");
        if (g.candidate == null) {
            // The layout gives an anchor and rotation for this index and attempt; tool positions,
            // when given, replace both.
            StructureGroupLayout.Candidate candidate = StructureGroupLayout.candidate(
                    g.definition, g.anchor, index, g.attempt);
            BlockPos anchor = candidate.anchor();
            int rotation = candidate.rotation();
            if (!g.positions.isEmpty()) {
                ToolPosition selected = g.positions.get(index);
                anchor = selected.position();
                rotation = selected.rotation();
            }
            Member m = new Member();
            m.template = g.definition.templates().get(index);
            m.rotation = rotation; m.anchor = anchor;
            m.buildTimeSeconds = g.options.resolveBuildTimeSeconds(template);
            // The member's chunks are its footprint chunks widened by the template's terrain
            // transition padding. More than 1024 chunks fails planning.
            List<ChunkPos> coverage = StructurePlacementHelper.computeBoundingChunkCoverage(
                        anchor.getX(), anchor.getZ(), rotation, metadata, template);
            for (ChunkPos chunk : StructurePlacementHelper.expandChunkCoverage(
                    coverage, metadata.getTerrainTransitionChunkPadding()))
                m.chunks.add(chunk.toLong());
            if (m.chunks.size() > 1024) throw new IllegalArgumentException("Group member exceeds 1024 chunks");
            String rejected = rejectionReason(level, g, m);
            if (rejected != null) { reject(level, g, m.template + ": " + rejected); return; }
            g.candidate = m;
            // Starts an async scan of which sampling chunks are already saved as generated; the
            // next tick reads it.
            g.scan = StructurePositionProbeStrategy.scanSavedGeneratedChunks(level, chunks(
                    TerrainSamplingService.naturalSamplingChunks(m.chunks, m.anchor)));
            return;
        }
        Member m = g.candidate;
        if (g.scan != null) {
            if (!g.scan.isDone()) return;
            // The scan result is kept so prepareProbeInputs can decide which chunks the capture
            // operation may generate.
            Map<Long, Boolean> saved = g.scan.join(); g.scan = null;
            g.probeEligibility = saved;
            String terrainFailure = g.natural
                    ? naturalPlacementFailure(level, g, chunks(m.chunks), saved)
                    : null;
            if (terrainFailure != null) {
                reject(level, g, terrainFailure);
                return;
            }
        }
        if (g.probe == null) {
            if (!prepareProbeInputs(level, g, m)) return;
            Map<Long, TerrainSamplingService.TerrainMode> modes = baselineModes(m.chunks);
            // Natural placement computes the position from the group seed using the terrain
            // session; tool placement uses the chosen anchor directly, as an already completed
            // future.
            if (g.positionFuture == null) g.positionFuture = g.positions.isEmpty()
                    ? TerrainSamplingService.computeNaturalPlacementPositionAsync(
                    level, m.anchor, metadata, g.anchor.getGenerationSeed(), g.terrainSession)
                    : java.util.concurrent.CompletableFuture.completedFuture(m.anchor);
            if (!g.positionFuture.isDone()) return;
            BlockPos position = g.positionFuture.join();
            if (position == null) { reject(level, g, "No natural placement position found"); return; }
            if (position.getY() < metadata.getMinGenerationHeight() || position.getY() > metadata.getMaxGenerationHeight()) {
                reject(level, g, "Height rules: position=" + position + ", permitted=[" + metadata.getMinGenerationHeight() + ", " + metadata.getMaxGenerationHeight() + "]"); return;
            }
            // The biome is sampled from the generator's biome source at the entrance position in
            // quart coordinates. It is the noise biome, not a stored chunk biome. A biome without
            // a key gives null.
            ResourceLocation anchorBiome = level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(
                    QuartPos.fromBlock(position.getX()), QuartPos.fromBlock(position.getY()), QuartPos.fromBlock(position.getZ()),
                    level.getChunkSource().randomState().sampler()).unwrapKey().map(k -> k.location()).orElse(null);
            if (!metadata.matchesAnchorBiome(anchorBiome)) {
                reject(level, g, "Anchor biome rules: position=" + position + ", biome=" + anchorBiome); return;
            }
            StructurePlacementHelper.PlacementBounds bounds = StructurePlacementHelper.computePlacementBounds(position, m.rotation, template);
            // The footprint's top must stay strictly below the maximum build height, and its
            // bottom at or above the minimum.
            if (bounds == null || bounds.minPos().getY() < level.getMinBuildHeight()
                    || bounds.maxPos().getY() >= level.getMaxBuildHeight())
                { reject(level, g, "Build height"); return; }
            // The member's placement is fixed here, and the remaining checks and the probe use it.
            m.placement = new SimulatedBuildingPlacement(position, m.rotation, bounds.minPos(), bounds.maxPos(), new ChunkPos(position), m.chunks);
            String conflict = preciseConflict(level, g, m);
            // gapValid compares against members already fixed; preciseConflict compares against
            // placed buildings and certified simulated records.
            if (!gapValid(g, m) || conflict != null)
                { reject(level, g, conflict == null ? "Member overlap or insufficient gap" : conflict); return; }
            // The session was opened above, so this call only reports readiness again before the
            // probe starts.
            if (!prepareProbeInputs(level, g, m)) return;
            g.probe = startNaturalMemberProbe(
                    level, g.natural, m, metadata, template, modes, g.terrainSession);
            return;
        }
        if (!g.probe.isDone()) return;
        ProbeResult result = g.probe.join(); g.probe = null;
        if (!result.passed()) { reject(level, g, result.details()); return; }
        StructureGroupContacts.Marker marker = g.markers.get(index);
        // The contact's world position comes from the marker, the entrance and the rotation, and
        // the NPC id is drawn now, so both are fixed before certification.
        if (marker != null) { m.side = marker.side(); m.contact = marker.worldPosition(template, m.placement.entrancePos(), m.rotation); m.npc = UUID.randomUUID(); }
        m.probe = result.save();
        m.sectionCount = template.getChunks().size();
        g.members.add(m); g.chunks.addAll(m.chunks);
        // Contact distance can only be checked once the last member exists; a failing last member
        // is removed before the rejection throws.
        if (g.members.size() == g.templates.size() && !validContactDistance(g)) {
            g.members.remove(g.members.size() - 1);
            reject(level, g, "Contact distance outside 32..512 blocks");
            return;
        }
        // Reset for the next member: attempt returns to zero and the scanned eligibility is
        // dropped. The capture decision is saved before the terrain inputs are released.
        g.candidate = null; g.positionFuture = null; g.probeEligibility = Map.of(); g.attempt = 0;
        markProbeDecision(g);
        checkpoint(level);
        releaseProbeInputs(level, g);
    }

    /**
     * Every chunk is probed as noise-simulated terrain; the map is immutable.
     */
    private static Map<Long, TerrainSamplingService.TerrainMode> baselineModes(
            Set<Long> chunks) {
        Map<Long, TerrainSamplingService.TerrainMode> modes = new LinkedHashMap<>();
        for (long chunk : chunks)
            modes.put(chunk, TerrainSamplingService.TerrainMode.NOISE_SIMULATED);
        return Map.copyOf(modes);
    }

    /**
     * Checks, in order: chunks reserved by another non-terminal group, chunks outside the
     * generation scope, chunks whose corner blocks (offsets 0 and 15) cross the world border, and,
     * for natural groups, chunks within 10 chunks of the spawn chunk on both axes. A spawn chunk
     * of (0,0) excludes the 21 by 21 chunks from -10 to 10. Returns the first reason, or null.
     */
    private String rejectionReason(ServerLevel level, Group g, Member m) {
        for (Group other : groups.values()) {
            if (other.terminal() || other.id.equals(g.id)) continue;
            for (long key : m.chunks) if (other.chunks.contains(key))
                return "Reserved by group " + other.id + " (" + other.phase + ") at chunk " + new ChunkPos(key);
        }
        for (long key : m.chunks) {
            ChunkPos chunk = new ChunkPos(key);
            if (!GenerationScope.shouldAffectWorldChunk(level, chunk))
                return "Outside permitted generation scope / Sable plot at chunk " + chunk;
            if (!level.getWorldBorder().isWithinBounds(chunk.getWorldPosition())
                    || !level.getWorldBorder().isWithinBounds(chunk.getWorldPosition().offset(15, 0, 15)))
                return "World border intersects chunk " + chunk;
            if (g.natural) {
                ChunkPos spawn = new ChunkPos(level.getSharedSpawnPos());
                if (Math.abs(chunk.x - spawn.x) <= 10 && Math.abs(chunk.z - spawn.z) <= 10)
                    return "Natural generation spawn exclusion at chunk " + chunk;
            }
        }
        return null;
    }

    /**
     * Block-level check of the member's bounds. Placed buildings other than the member's own
     * building conflict. Simulated records that reserve space conflict unless they belong to a
     * member of this same group.
     */
    private String preciseConflict(ServerLevel level, Group g, Member m) {
        for (PlacedBuilding placed : PlacedBuildingRegistry.get(level).checkCollisions(
                m.placement.minPos(), m.placement.maxPos()))
            if (!placed.getBuildingId().equals(m.building))
                return "Existing placed building intersects " + m.template;
        for (SimulatedBuildingRecord record : SimulatedBuildingRegistry.get(level)
                .findIntersecting(m.placement.minPos(), m.placement.maxPos()))
            if (!record.simulationBuildingId().equals(memberId(g, m)) && reservesSpace(record)
                    && g.members.stream().noneMatch(other -> record.simulationBuildingId()
                    .equals(memberId(g, other))))
                return "Existing certified simulated building " + record.templateId()
                        + " intersects " + m.template;
        return null;
    }

    /// Records that passed probing and are neither world-removed nor destroyed
    /// reserve their footprint.
    static boolean reservesSpace(SimulatedBuildingRecord record) {
        // Only records that passed probing, are not world-removed and are not destroyed hold their
        // footprint.
        return record.probeState() == SimulatedBuildingStates.ProbeState.PROBE_PASSED
                && record.materializationState()
                != SimulatedBuildingStates.MaterializationState.WORLD_REMOVED
                && record.buildState() != SimulatedBuildingStates.BuildState.DESTROYED;
    }

    /**
     * Each fixed member's box, widened by the gap on X and Z, must not touch the candidate's box,
     * and their chunk sets must not share a chunk. With a member spanning x 80 to 100 and gap 8, a
     * candidate passes on X only if its min X is above 108 or its max X is below 72.
     */
    private static boolean gapValid(Group g, Member candidate) {
        SimulatedBuildingPlacement b = candidate.placement;
        for (Member m : g.members) {
            SimulatedBuildingPlacement a = m.placement;
            int gap = g.definition.minGap();
            if (a.minPos().getX() - gap <= b.maxPos().getX() && a.maxPos().getX() + gap >= b.minPos().getX()
                    && a.minPos().getZ() - gap <= b.maxPos().getZ() && a.maxPos().getZ() + gap >= b.minPos().getZ())
                return false;
            if (!Collections.disjoint(m.chunks, candidate.chunks)) return false;
        }
        return true;
    }

    /**
     * Non-campaign groups always pass. Campaign groups have exactly one contact per side, as plan
     * and LocatePreview require, and the squared 3D distance between the two must lie between 32
     * squared (1024) and 512 squared (262144).
     */
    private static boolean validContactDistance(Group g) {
        if (!g.campaign) return true;
        List<Member> contacts = g.members.stream().filter(m -> m.side >= 0).toList();
        double distance = contacts.get(0).contact.distSqr(contacts.get(1).contact);
        return distance >= 32.0 * 32.0 && distance <= 512.0 * 512.0;
    }

    /**
     * Always throws. The number is 1-based, so a failure while fixing the first member says "Fixed
     * member 1".
     */
    private void reject(ServerLevel level, Group g, String reason) {
        throw new IllegalStateException("Fixed member " + (g.members.size() + 1) + ": " + reason);
    }

    /**
     * Rechecks every fixed member against other groups and existing buildings before PLANNED is
     * saved; only after that save are legacy holds released and registry records written.
     */
    private void certify(ServerLevel level, Group g) {
        for (Member m : g.members) {
            String rejected = rejectionReason(level, g, m);
            if (rejected == null) rejected = preciseConflict(level, g, m);
            if (rejected != null) throw new IllegalStateException(m.template + ": " + rejected);
        }
        g.phase = "PLANNED";
        checkpoint(level);
        releaseLegacy(level, g);
        for (Member m : g.members) upsertMember(level, g, m);
    }

    /**
     * Runs once per group, when readyToPublish holds. Registry records are refreshed, and for
     * campaigns the French (side 0) and English (side 1) contacts are registered. published is set
     * and saved; if the save throws the flag is reset, so the whole step repeats on a later tick.
     */
    private void publish(ServerLevel level, Group g) {
        if (g.published || !readyToPublish(g)) return;
        for (Member m : g.members) upsertMember(level, g, m);
        if (g.campaign) {
            Member french = g.members.stream().filter(m -> m.side == 0).findFirst().orElseThrow();
            Member english = g.members.stream().filter(m -> m.side == 1).findFirst().orElseThrow();
            ArmyManager.get(level.getServer()).campaigns.registerStructureGroup(g.id, level,
                    french.npc, french.contact, english.npc, english.contact);
        }
        g.published = true;
        try {
            checkpoint(level);
        } catch (RuntimeException failure) {
            g.published = false;
            throw failure;
        }
        g.errorLogged = false;
        // Attach contacts of members that were already completed.
        if (g.campaign) {
            for (Member m : g.members) {
                if (m.done && m.doneDurable && m.side >= 0
                        && level.getEntity(m.npc) instanceof BaseCombatEntity npc)
                    ArmyManager.get(level.getServer()).campaigns.attachStructureGroupContact(g.id, npc);
            }
        }
    }

    /**
     * A name-based UUID from "groupId:template", so the same member always gets the same id across
     * restarts. It names the member's simulation record, chunk hold, visibility region and ticket.
     */
    private static UUID memberId(Group g, Member m) {
        return UUID.nameUUIDFromBytes((g.id + ":" + m.template).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Skips members without a placement, removed members and members whose world building is
     * already gone. Done members are written as materialized and completed; members with a task as
     * generating; others as waiting for a player.
     */
    private static void upsertMember(ServerLevel level, Group g, Member m) {
        if (m.placement == null || m.state.equals("REMOVED")) return;
        if (BuildingLifecycle.worldRemoved(level, memberId(g, m), m.building)) return;
        SimulatedBuildingStates.MaterializationState material = m.done
                ? SimulatedBuildingStates.MaterializationState.MATERIALIZED
                : m.task == null
                ? SimulatedBuildingStates.MaterializationState.WAITING_PLAYER_TRIGGER
                : SimulatedBuildingStates.MaterializationState.HYW_GENERATING;
        SimulatedBuildingRegistry.get(level).upsert(new SimulatedBuildingRecord(
                memberId(g, m), m.template, level.dimension(), m.placement,
                g.natural ? SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM
                        : SimulatedBuildingStates.PlacementSource.MANUAL_PLAYER,
                SimulatedBuildingStates.ProbeState.PROBE_PASSED, material,
                m.done ? SimulatedBuildingStates.BuildState.COMPLETED
                        : SimulatedBuildingStates.BuildState.PLANNED,
                m.done || m.task != null
                        ? SimulatedBuildingStates.ProgressAuthority.WORLD_TASK_LIVE
                        : SimulatedBuildingStates.ProgressAuthority.SIMULATION,
                1f, m.done ? 1f : 0f, 1f, 1f, m.building,
                m.done ? null : m.task, m.probe));
    }

    /**
     * Like probeApproached, but tests armies against the fixed placement bounds, so it needs a
     * placement.
     */
    private static boolean approached(ServerLevel level, Member m) {
        for (ServerPlayer player : level.players()) {
            ChunkPos center = FreecamViewTracker.getClientViewCenter(player);
            int radius = FreecamViewTracker.getClientViewDistance(player) + 1;
            for (long key : m.chunks) if (Math.abs(ChunkPos.getX(key) - center.x) <= radius
                    && Math.abs(ChunkPos.getZ(key) - center.z) <= radius) return true;
        }
        return ArmyManager.get(level.getServer()).hasWorldArmyNear(level,
                m.placement.minPos(), m.placement.maxPos(), 64);
    }

    /**
     * Visits members round-robin from nextMember, so one slow member does not starve the rest.
     * Waiting members start only when the group is locatable, the member is approached and
     * campaign capacity exists. Only one member prepares at a time: a LOADING member, or a
     * RECOVERING one that is not paused, takes precedence. The group finishes when every member is
     * done or removed.
     */
    private void materialize(ServerLevel level, Group g) {
        int start = g.nextMember;
        for (int offset = 0; offset < g.members.size(); offset++) {
            int index = (start + offset) % g.members.size();
            Member member = g.members.get(index);
            if (member.done || member.state.equals("FAILED") || member.state.equals("REMOVED")
                    || member.state.equals("WAITING") && (!locatable(g) || !approached(level, member)
                    || !hasCampaignCapacity(level, g))) continue;
            boolean preparing = member.state.equals("WAITING") || member.state.equals("LOADING")
                    || (member.state.equals("RECOVERING"));
            if (preparing) {
                Member pending = g.members.stream().filter(other -> other.state.equals("LOADING")
                                || other.state.equals("RECOVERING") && !other.errorLogged)
                        .findFirst().orElse(member);
                // Skipped unless this member is the one pending preparation and the coordinator
                // grants the slot.
                if (pending != member || !StructurePreparationCoordinator.tryAcquire(level, g.id))
                    continue;
            }
            g.active = index;
            try {
                // The switch to LOADING is saved before any work, so a reload finds the member
                // loading rather than waiting.
                if (member.state.equals("WAITING")) {
                    member.state = "LOADING";
                    member.age = 0;
                    checkpoint(level);
                }
                materializeMember(level, g);
            } catch (Exception failure) {
                failMember(level, g, member, failure.toString());
            }
        }
        // After the loop, active points at the loading or unpaused recovering member if one
        // exists, so mayTick and tick's error handling refer to it between ticks.
        g.active = -1;
        for (int i = 0; i < g.members.size(); i++) {
            Member member = g.members.get(i);
            if (member.state.equals("LOADING") || member.state.equals("RECOVERING")
                    && !member.errorLogged) {
                g.active = i; break;
            }
        }
        if (g.members.stream().allMatch(m -> m.done || m.state.equals("REMOVED"))) finish(level, g);
    }

    /**
     * Drives the active member one step: RECOVERING rolls back, LOADING creates the building task,
     * PREPARING waits for task preparation, BUILDING waits for completion and roads, and CONTACTS
     * spawns the contact and finishes. A paused recovery or an unfinished contact step hands the
     * turn to the next member.
     */
    private void materializeMember(ServerLevel level, Group g) {
        Member m = g.members.get(g.active);
        if (m.state.equals("RECOVERING")) {
            if (!StructurePreparationCoordinator.tryAcquire(level, g.id)) return;
            restoreMember(level, g, m);
            if (m.errorLogged) { g.nextMember = (g.active + 1) % g.members.size(); g.active = -1; }
            return;
        }
        if (m.state.equals("LOADING") && !StructurePreparationCoordinator.tryAcquire(level, g.id)) return;
        // The limit is 12000 ticks, plus the build time in ticks while building: a 300-second
        // build allows 12000 + 6000 = 18000 ticks. CONTACTS has no limit here; finishMember has
        // its own 1200-tick limit for spawning.
        if (!m.state.equals("CONTACTS") && ++m.age > 12000L
                + (m.state.equals("BUILDING") ? m.buildTimeSeconds * 20L : 0L))
            throw new IllegalStateException("Member materialization timed out: " + m.template);
        // Requested every tick, so the member's chunks stay held and, for natural groups, hidden,
        // and nearby players are recorded as light targets.
        holdMember(level, g, m);
        if (m.state.equals("LOADING")) {
            // Waits until every member chunk is loaded before the template is loaded and the task
            // created.
            if (!ready(level, m.chunks)) return;
            if (m.loading == null) {
                m.loading = java.util.concurrent.CompletableFuture.supplyAsync(
                        () -> TemplateManager.getInstance().loadTemplate(m.template), PROBES);
                return;
            }
            if (!m.loading.isDone()) return;
            HywStructureTemplate template = m.loading.join(); m.loading = null;
            if (template == null) throw new IllegalStateException("Missing template: " + m.template);
            StructurePlacementHelper.PlacementBounds bounds = StructurePlacementHelper.computePlacementBounds(
                    m.placement.entrancePos(), m.rotation, template);
            // The bounds and contact must still match the certified placement, as in revalidation,
            // before any block is placed.
            if (bounds == null || !bounds.minPos().equals(m.placement.minPos())
                    || !bounds.maxPos().equals(m.placement.maxPos()))
                throw new IllegalStateException("Template bounds changed after certification: " + m.template);
            StructureGroupContacts.Marker marker = StructureGroupContacts.find(template);
            if (m.side >= 0 && (marker == null || marker.side() != m.side
                    || !marker.worldPosition(template, m.placement.entrancePos(),
                    m.rotation).equals(m.contact)))
                throw new IllegalStateException("Template contact changed after certification: " + m.template);
            m.sectionCount = template.getChunks().size();
            String conflict = preciseConflict(level, g, m);
            if (conflict != null) throw new IllegalStateException(conflict);
            // The task is created as prevalidated, with terrain admission taken from the member's
            // saved certificate.
            var result = BuildTemplateService.createGroupPrevalidatedBuildingTask(
                    level, template, m.template, m.placement.entrancePos(),
                    m.rotation, g.options, m.buildTimeSeconds,
                    minelio.hundred_years_war.main.template.CertifiedTerrainAdmission.fromProbe(
                            m.template, ProbeResult.load(m.probe)));
            if (!result.isSuccess()) throw new IllegalStateException(result.details);
            m.task = result.taskId; m.building = result.buildingId;
            BuildingTask task = BuildingTaskManager.get(level).getTask(m.task);
            if (task == null) throw new IllegalStateException("Group member task missing");
            // Tagging the task with the group id and member index lets mayTick, mayBuild and
            // captureMemberRoads find this member. PREPARING is saved before the registry record
            // and world identity are updated.
            task.setStructureGroup(g.id, g.active); task.setSimulationBuildingId(memberId(g, m));
            m.state = "PREPARING";
            checkpoint(level);
            upsertMember(level, g, m);
            if (!BuildingLifecycle.bindWorldBuilding(level, memberId(g, m), m.building))
                throw new IllegalStateException("Cannot bind group member world identity");
            return;
        }
        if (m.state.equals("PREPARING")) {
            BuildingTask task = BuildingTaskManager.get(level).getTask(m.task);
            if (task == null || task.isFailed()) throw memberTaskFailure(level, m, "preparation", task);
            if (!task.isStructureGroupPrepared()) return;
            // From BUILDING on, recovery must restore the journal, since blocks may already be
            // placed.
            m.state = "BUILDING";
            m.requiresJournal = true;
            checkpoint(level);
            return;
        }
        if (m.state.equals("BUILDING")) {
            BuildingTaskManager.BuildingTaskStatus status = BuildingTaskManager.get(level).getTaskStatus(m.task);
            if (status == null || status.failed) throw memberTaskFailure(level, m, "construction", null);
            if (!status.completed) return;
            // With roads enabled, the member stays in BUILDING until captureMemberRoads has
            // captured the road input and saved it.
            if (g.options.generateRoads() && (!m.roadsCaptured || !m.roadInputDurable)) return;
            // contactStarted -1 restarts the spawn timer; without a return, the code falls through
            // to CONTACTS in the same tick.
            m.state = "CONTACTS"; m.contactStarted = -1L;
            checkpoint(level);
        }
        if (m.state.equals("CONTACTS")) {
            finishMember(level, g, m);
            // An unfinished contact step yields the active slot to the next member.
            if (!m.done) { g.nextMember = (g.active + 1) % g.members.size(); g.active = -1; }
        }
    }

    /**
     * Builds the exception without throwing it. The reason comes from the task when given,
     * otherwise from its status, and a blank reason is replaced by one naming the task.
     */
    private static IllegalStateException memberTaskFailure(
            ServerLevel level, Member member, String phase, BuildingTask task) {
        BuildingTaskManager.BuildingTaskStatus status = member.task == null ? null
                : BuildingTaskManager.get(level).getTaskStatus(member.task);
        String reason = task != null ? task.getFailureReason()
                : status == null ? "Task missing: " + member.task : status.failureReason;
        if (reason == null || reason.isBlank()) reason = "Task failed without a recorded reason: " + member.task;
        return new IllegalStateException("Member " + phase + " failed: "
                + member.template + ": " + reason);
    }

    /// Captures the road input of a completed member task and saves it. Returns
    /// true once the input is durable or no roads are to be generated.
    public synchronized boolean captureMemberRoads(ServerLevel level, BuildingTask task) {
        if (!task.shouldGenerateRoads()) return true;
        Group g = groups.get(task.getStructureGroupId());
        int index = task.getStructureGroupMember();
        if (g == null || index < 0 || index >= g.members.size()) return false;
        Member m = g.members.get(index);
        if (m.state.equals("REMOVED") || !Objects.equals(m.building, task.getRegisteredBuildingId())) return false;
        if (!m.roadsCaptured) {
            m.roadInput = RoadNetworkManager.get(level).captureBuildingCompletion(task);
            m.roadsCaptured = true; m.roadInputDurable = false;
        }
        if (!m.roadInputDurable) {
            if (level.getGameTime() < m.roadRetryAt) return false;
            // The retry time is set before the checkpoint, so a throwing save delays the next
            // attempt by 100 ticks.
            m.roadRetryAt = level.getGameTime() + 100L;
            // Save the captured input before reporting success.
            checkpoint(level);
            m.roadInputDurable = true; m.roadRetryAt = 0L;
        }
        return true;
    }

    /**
     * For finished members: first saves the completion, if it was not saved yet, and publishes it
     * to the registry and holds; then applies the captured road input. Throttled to one attempt
     * per 100 ticks. Only I/O failures are caught and logged; the road input is cleared only after
     * the road network applied and saved it, and this manager was saved.
     */
    private void submitMemberRoads(ServerLevel level, Group g, Member m) {
        if (!m.done || m.state.equals("REMOVED") || level.getGameTime() < m.roadRetryAt) return;
        if (m.doneDurable && m.roadInput == null) return;
        m.roadRetryAt = level.getGameTime() + 100L;
        try {
            if (!m.doneDurable) {
                checkpoint(level);
                m.doneDurable = true;
                upsertMember(level, g, m);
                releaseMember(level, g, m);
            }
            if (m.roadInput == null) return;
            RoadNetworkManager roads = RoadNetworkManager.get(level);
            if (!roads.applyBuildingCompletion(level, m.roadInput)) return;
            roads.checkpointGroupCompletion(level);
            m.roadInput = null;
            checkpoint(level);
        } catch (java.io.UncheckedIOException failure) {
            org.slf4j.LoggerFactory.getLogger(StructureGroupManager.class).warn(
                    "Completed member checkpoint pending: {} {}", g.id, m.template, failure);
        }
    }

    /**
     * Waits for loaded chunks and, for natural groups, light acknowledgements. A member with a
     * contact keeps the contact chunk ticketed, waits until it ticks entities, spawns the NPC from
     * the spawn point if it is missing, and gives up after 1200 ticks, one minute. Completion is
     * saved before its effects reach the registry, roads and spawn points.
     */
    private void finishMember(ServerLevel level, Group g, Member m) {
        if (!ready(level, m.chunks) || !lightsReady(level, g, m)) return;
        if (m.side >= 0) {
            if (m.contactStarted < 0L) m.contactStarted = level.getGameTime();
            ChunkPos chunk = new ChunkPos(m.contact);
            level.getChunkSource().addRegionTicket(CONTACT_TICKET, chunk, 2, memberId(g, m)); level.resetEmptyTime();
            if (!level.isPositionEntityTicking(m.contact) || !level.areEntitiesLoaded(chunk.toLong())) return;
            var entity = level.getEntity(m.npc);
            if (entity == null) {
                if (!(level.getBlockEntity(m.contact) instanceof SpawnPointBlockEntity point))
                    throw new IllegalStateException("Contact spawn point missing: " + m.contact);
                point.spawnStructureGroupContact(level, g.id, m.npc);
                entity = level.getEntity(m.npc);
            }
            if (!(entity instanceof BaseCombatEntity npc)) {
                if (level.getGameTime() - m.contactStarted > 1200L)
                    throw new IllegalStateException("Contact cannot spawn safely");
                return;
            }
            if (level.getBlockEntity(m.contact) instanceof SpawnPointBlockEntity point)
                point.confirmStructureGroupContact(g.id, m.npc);
        }
        // doneDurable stays false until the checkpoint returns; if the save throws,
        // submitMemberRoads saves it again later.
        m.done = true; m.doneDurable = false; m.state = "DONE";
        g.nextMember = (g.active + 1) % g.members.size(); g.active = -1;
        checkpoint(level);
        // The completion is saved before its effects are published.
        m.doneDurable = true;
        upsertMember(level, g, m);
        submitMemberRoads(level, g, m);
        // Only chunks that are loaded right now release their spawn points.
        for (long key : m.chunks) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key));
            if (chunk == null) continue;
            for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values()))
                if (be instanceof SpawnPointBlockEntity point)
                    point.releaseStructureGroup(g.id, g.options.pauseAllSpawnPoints());
        }
        releaseMember(level, g, m);
        // Attach the contact now if the group was already published.
        if (g.campaign && g.published && m.side >= 0
                && level.getEntity(m.npc) instanceof BaseCombatEntity npc) {
            ArmyManager.get(level.getServer()).campaigns
                    .attachStructureGroupContact(g.id, npc);
        }
    }

    /// Waits until every player whose view overlaps the member has acknowledged
    /// its light update, then for a short delay scaled by the section count.
    private static boolean lightsReady(ServerLevel level, Group g, Member m) {
        // Returns true at once for non-natural groups. The member's chunk box is computed in chunk
        // coordinates and at least one section is counted, so the delay is never zero.
        if (!g.natural) return true;
        long now = level.getGameTime();
        boolean ready = true;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (long key : m.chunks) {
            minX = Math.min(minX, ChunkPos.getX(key)); maxX = Math.max(maxX, ChunkPos.getX(key));
            minZ = Math.min(minZ, ChunkPos.getZ(key)); maxZ = Math.max(maxZ, ChunkPos.getZ(key));
        }
        long sections = Math.max(1, m.sectionCount);
        for (ServerPlayer player : level.players()) {
            ChunkPos center = FreecamViewTracker.getClientViewCenter(player);
            int radius = FreecamViewTracker.getClientViewDistance(player) + 1;
            // Any player whose view box overlaps the member's chunk box becomes a light target;
            // targets that left this level are dropped below, the rest are cleared by
            // completeRecovery.
            if (center.x + radius >= minX && center.x - radius <= maxX && center.z + radius >= minZ
                    && center.z - radius <= maxZ) m.lightTargets.add(player.getUUID());
        }
        for (UUID target : List.copyOf(m.lightTargets)) {
            if (m.lightAck.contains(target)) continue;
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(target);
            if (player == null || player.serverLevel() != level) {
                m.lightTargets.remove(target);
                continue;
            }
            ready = false;
            if (player != null && player.serverLevel() == level
                    && now - m.lightSent.getOrDefault(target, now - 40L) >= 40L) {
                ServerPacketHandler.sendHywNaturalGenerationLightComplete(player,
                        new HywNaturalGenerationLightCompletePacket(level.dimension(), memberId(g, m),
                                minX, maxX, minZ, maxZ));
                m.lightSent.put(player.getUUID(), now);
            }
        }
        if (!ready) {
            m.lightReadySince = -1L;
            return false;
        }
        if (m.lightReadySince < 0L) m.lightReadySince = now;
        // After all targets acknowledged, the member waits ceil(sections × 0.12) ticks; 50
        // sections wait 6 ticks. Any missing acknowledgement resets the wait.
        return now - m.lightReadySince >= (long) Math.ceil(sections * 0.12);
    }

    /**
     * An acknowledgement counts only for a member in CONTACTS whose region id matches and only
     * from a player who was sent the packet.
     */
    public synchronized void acknowledgeLight(ServerPlayer player, UUID region) {
        for (Group g : groups.values()) for (Member m : g.members)
            if (m.state.equals("CONTACTS") && region.equals(memberId(g, m))
                    && m.lightSent.containsKey(player.getUUID())) m.lightAck.add(player.getUUID());
    }

    /**
     * Requesters who are offline get no message.
     */
    private static void notifyRequester(ServerLevel level, Group g, String key, String detail) {
        if (g.requester == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(g.requester);
        if (player != null) player.sendSystemMessage(Component.translatable(key, detail));
    }

    /**
     * COMPLETE is saved before the slot and legacy holds are updated. The requester is told only
     * when every member finished and was saved, not when some were removed.
     */
    private void finish(ServerLevel level, Group g) {
        g.phase = "COMPLETE";
        checkpoint(level);
        syncSlot(level, g);
        releaseLegacy(level, g);
        if (g.members.stream().allMatch(m -> m.done && m.doneDurable))
            notifyRequester(level, g, "gui.hundred_years_war.group.complete", g.definition.id());
    }

    /**
     * Saves FAILED with the reason, finishing any committed capture first. Then the slot is marked
     * failed and legacy holds are released. The log records the candidate's anchor, placement and
     * chunk counts, then the planning futures and candidate are dropped.
     */
    private void failPlanning(ServerLevel level, Group g, String reason) {
        String failedPhase = g.phase;
        g.lastFailure = reason;
        g.phase = "FAILED";
        markProbeDecision(g);
        checkpoint(level);
        releaseProbeInputs(level, g);
        syncSlot(level, g);
        releaseLegacy(level, g);
        notifyRequester(level, g, "gui.hundred_years_war.group.failed", reason);
        Member failed = g.candidate;
        org.slf4j.LoggerFactory.getLogger(StructureGroupManager.class).warn(
                "Structure group {} planning failed: {} | phase={} dimension={} definition={} "
                        + "grid={} groupAnchor={} member={} template={} memberAnchor={} placement={} "
                        + "rotation={} terrainSource={} operation={} admittedAnchorChunks={} "
                        + "operationGeneratedChunks={} memberChunks={}",
                g.id, reason, failedPhase, level.dimension().location(),
                g.definition.id(), g.grid, g.anchor.getPosition(), g.members.size() + 1,
                failed == null ? "<not selected>" : failed.template,
                failed == null ? null : failed.anchor,
                failed == null || failed.placement == null ? null : failed.placement.entrancePos(),
                failed == null ? null : failed.rotation,
                g.probeOperation == null ? "SEED_BASELINE_TRANSIENT"
                        : "SEED_BASELINE_SURFACE_OR_REPLAY",
                g.probeOperation, g.anchorTerrainAdmission.size(),
                g.probeGeneratedChunks.size(), failed == null ? 0 : failed.chunks.size());
        g.loading = null;
        g.probe = null;
        g.scan = null;
        g.positionFuture = null;
        g.candidate = null;
    }

    /**
     * A member that is already recovering only logs the failure once and keeps its journal. Any
     * other member goes to RECOVERING with retryAfterRecovery false, so its rollback ends in
     * FAILED instead of WAITING.
     */
    private void failMember(ServerLevel level, Group g, Member m, String reason) {
        // A member that is already recovering only logs its failure once.
        if (m.state.equals("RECOVERING")) {
            if (!m.errorLogged) {
                m.errorLogged = true;
                org.slf4j.LoggerFactory.getLogger(StructureGroupManager.class)
                        .error("Member recovery paused; journal retained: {} {} {}",
                                g.id, m.template, reason);
            }
            return;
        }
        m.loading = null;
        m.failure = reason; g.lastFailure = m.template + ": " + reason;
        m.requiresJournal |= m.state.equals("BUILDING") || m.state.equals("CONTACTS");
        m.state = "RECOVERING"; m.retryAfterRecovery = false;
        checkpoint(level);
        notifyRequester(level, g, "gui.hundred_years_war.group.failed", g.lastFailure);
        org.slf4j.LoggerFactory.getLogger(StructureGroupManager.class).warn(
                "Structure group {} member {} failed: {}", g.id, m.template, reason);
    }

    /**
     * Rolls one member back over several ticks. Without a journal, the task is cancelled and the
     * building removed at once. With one, the chunks and their entities must be loaded; then the
     * task is cancelled, tagged entities and the contact discarded, the journal read and replayed,
     * and pending light work awaited before the building is removed.
     */
    private void restoreMember(ServerLevel level, Group g, Member m) {
        if (m.errorLogged) return;
        // A member already materialized in the world is never rolled back.
        SimulatedBuildingRecord authoritative = SimulatedBuildingRegistry.get(level)
                .get(memberId(g, m));
        if (authoritative != null && authoritative.materializationState()
                == SimulatedBuildingStates.MaterializationState.MATERIALIZED) {
            m.errorLogged = true;
            org.slf4j.LoggerFactory.getLogger(StructureGroupManager.class).error(
                    "Member recovery paused: existing world authority must not be rolled back: {} {}",
                    g.id, m.template);
            return;
        }
        if (!m.requiresJournal) {
            if (m.task != null) BuildingTaskManager.get(level).cancelTask(level, m.task);
            removeMemberBuilding(level, m);
            completeRecovery(level, g, m); return;
        }
        holdMember(level, g, m);
        if (!ready(level, m.chunks)) return;
        // All member chunks must have their entities loaded, or the entity sweep below could miss
        // entities.
        for (long key : m.chunks) if (!level.areEntitiesLoaded(key)) return;
        if (m.task != null) BuildingTaskManager.get(level).cancelTask(level, m.task);
        // Remove the contact and entities tagged for this member. Legacy group tags
        // are only used while no other member is done, and only inside member chunks.
        List<net.minecraft.world.entity.Entity> remove = new ArrayList<>();
        // The member tag uses the active index, so it matches only while this member is the active
        // one. The group-wide tag is used only while no other member is done, and only inside this
        // member's chunks.
        String memberTag = "hyw_structure_group_member_" + g.id + "_" + g.active;
        boolean legacyFallback = g.members.stream().noneMatch(other -> other != m && other.done);
        for (var entity : level.getAllEntities())
            if (entity.getUUID().equals(m.npc) || entity.getTags().contains(memberTag)
                    || legacyFallback && entity.getTags().contains("hyw_structure_group_" + g.id)
                    && entity.getTags().stream().noneMatch(tag -> tag.startsWith("hyw_structure_group_member_"))
                    && m.chunks.contains(entity.chunkPosition().toLong()))
                remove.add(entity);
        remove.forEach(net.minecraft.world.entity.Entity::discard);
        if (m.restore == null && !m.restored) {
            // The journal is read asynchronously, and the read is polled on later ticks.
            if (m.journalRead == null) { m.journalRead = StructureGroupJournal.read(level, g.id, g.active); return; }
            if (!m.journalRead.isDone()) return;
            CompoundTag tag = m.journalRead.join(); m.journalRead = null;
            if (tag == null) {
                if (m.requiresJournal) throw new IllegalStateException("Missing member rollback journal");
                m.restored = true;
            } else {
                m.restore = new StructureGroupJournal.Restore(level, tag);
            }
        }
        if (m.restore != null) {
            // The journal restore runs over several ticks until tick reports it is done.
            if (!m.restore.tick(level)) return;
            m.restore = null;
            m.restored = true;
        }
        // Waits for the light tasks already queued for each member chunk, then schedules a light
        // update so those tasks run.
        if (m.lightBarrier == null) {
            var extension = (minelio.hundred_years_war.main.extensions.ThreadedLevelLightEngineExtension)
                    level.getChunkSource().getLightEngine();
            List<java.util.concurrent.CompletableFuture<Void>> barriers = new ArrayList<>();
            for (long key : m.chunks) barriers.add(extension.hyw$waitForPendingTasks(ChunkPos.getX(key), ChunkPos.getZ(key)));
            m.lightBarrier = java.util.concurrent.CompletableFuture.allOf(barriers.toArray(java.util.concurrent.CompletableFuture[]::new));
            level.getChunkSource().getLightEngine().tryScheduleUpdate();
            return;
        }
        if (!m.lightBarrier.isDone()) return;
        m.lightBarrier.join();
        removeMemberBuilding(level, m);
        completeRecovery(level, g, m);
    }

    /**
     * A broadcast goes out only when the registry had the building and removeWorldBuilding
     * reported it removed.
     */
    private static void removeMemberBuilding(ServerLevel level, Member m) {
        if (m.building == null) {
            return;
        }
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        PlacedBuilding building = registry.getBuilding(m.building);
        boolean removed = BuildingLifecycle.removeWorldBuilding(
                level, m.building, BuildingLifecycle.RemovalReason.UNFINISHED_TASK);
        if (building != null && removed) {
            ServerPacketHandler.broadcastBuildingUpdate(level, building, true);
        }
    }

    /**
     * Clears the task, building, road and light state. The member becomes WAITING or FAILED
     * depending on retryAfterRecovery, which is then reset to true for the next failure. The state
     * is saved before holds and visibility are released.
     */
    private void completeRecovery(ServerLevel level, Group g, Member m) {
        m.task = null; m.building = null; m.requiresJournal = false; m.loading = null; m.roadInput = null; m.roadsCaptured = false; m.roadInputDurable = false; m.state = m.retryAfterRecovery ? "WAITING" : "FAILED";
        m.retryAfterRecovery = true; m.restored = false; m.lightBarrier = null;
        m.lightReadySince = -1L; m.lightAck.clear(); m.lightSent.clear(); m.lightTargets.clear();
        g.active = -1; checkpoint(level); upsertMember(level, g, m); releaseMember(level, g, m); releaseWaitingVisibility(level, g, m);
    }

    /**
     * Matches members by simulation id or world building id. A matched member becomes REMOVED and
     * drops its runtime state and holds. The group's chunks are rebuilt from the remaining
     * members, which frees the removed footprint for other groups.
     */
    public synchronized void onWorldBuildingRemoved(ServerLevel level, UUID simulationId, UUID worldId) {
        boolean changed = false;
        for (Group g : groups.values()) {
            boolean groupChanged = false;
            for (int i = 0; i < g.members.size(); i++) {
                Member m = g.members.get(i);
                if (m.state.equals("REMOVED")) continue;
                if (!((simulationId != null && simulationId.equals(memberId(g, m)))
                        || (worldId != null && worldId.equals(m.building)))) continue;
                m.state = "REMOVED";
                m.done = false;
                m.task = null;
                m.loading = null;
                m.restore = null;
                m.journalRead = null;
                m.lightBarrier = null;
                m.roadInput = null;
                if (g.active == i) g.active = -1;
                releaseMember(level, g, m);
                groupChanged = true;
            }
            if (groupChanged) {
                g.chunks.clear();
                for (Member m : g.members) if (!m.state.equals("REMOVED")) g.chunks.addAll(m.chunks);
                changed = true;
            }
        }
        if (changed) checkpoint(level);
    }

    /**
     * Run once at startup, this catches buildings that were removed while the manager was not
     * listening.
     */
    private void reconcileRemovedMembers(ServerLevel level) {
        for (Group g : groups.values()) for (Member m : g.members) {
            if (!m.state.equals("REMOVED")
                    && BuildingLifecycle.worldRemoved(level, memberId(g, m), m.building))
                onWorldBuildingRemoved(level, memberId(g, m), m.building);
        }
    }

    /**
     * Natural groups only. A missing slot is recreated as in progress. A complete group binds the
     * slot to the first member's building and task, and a failed one marks the slot permanently
     * failed.
     */
    private static void syncSlot(ServerLevel level, Group g) {
        if (!g.natural) return;
        StructurePositionGenerationRegistry slots = StructurePositionGenerationRegistry.get(level);
        if (slots.get(g.grid) == null) {
            slots.markInProgress(g.grid, g.anchor, g.chunks, null, null, level.getGameTime());
        }
        if (g.phase.equals("COMPLETE")) {
            if (!g.members.isEmpty()) slots.bindWorldDriver(g.grid, g.members.get(0).building,
                    g.members.get(0).task, level.getGameTime());
            slots.markCompleted(g.grid, level.getGameTime());
        } else if (g.phase.equals("FAILED")) {
            slots.markFailedPermanent(g.grid, g.lastFailure, level.getGameTime());
        }
    }

    /**
     * Hides the chunks of fixed members, the current candidate and the members the layout would
     * place next. The work is skipped while the member count and attempt are unchanged since the
     * last call. The attempt applies to the first projected member only when no candidate takes
     * that index.
     */
    private static void ensurePlanningVisibility(ServerLevel level, Group g) {
        if (!g.natural || g.planningHidden && g.planningMember == g.members.size()
                && g.planningAttempt == g.attempt) return;
        List<ChunkVisibilityManager.MemberPart> parts = new ArrayList<>();
        for (Member member : g.members)
            parts.add(new ChunkVisibilityManager.MemberPart(member.template, chunks(member.chunks)));
        int first = g.members.size();
        if (g.candidate != null) {
            parts.add(new ChunkVisibilityManager.MemberPart(g.candidate.template, chunks(g.candidate.chunks)));
            first++;
        }
        parts.addAll(StructureGroupLayout.planningVisibilityMembers(
                g.definition, g.anchor, new ChunkPos(level.getSharedSpawnPos()), first,
                first == g.members.size() ? g.attempt : 0));
        ChunkVisibilityManager.get(level).hideMemberPartsDeferred(g.id, parts);
        g.planningMember = g.members.size(); g.planningAttempt = g.attempt;
        ChunkVisibilityManager.get(level).markObstacleSourcesChanged();
        g.planningHidden = true;
    }

    /**
     * Only a member that ended recovery as WAITING is shown again; a FAILED one is left as it is
     * here.
     */
    private static void releaseWaitingVisibility(ServerLevel level, Group g, Member m) {
        if (m.state.equals("WAITING"))
            ChunkVisibilityManager.get(level).showRegion(memberId(g, m));
    }

    /**
     * Shows waiting members of certified natural groups, but not while a locate commit is still
     * pending.
     */
    private static void syncWaitingVisibility(ServerLevel level, Group g) {
        if (g.locateCommitPending || !g.natural || !g.certified()) return;
        for (Member m : g.members) if (m.state.equals("WAITING"))
            ChunkVisibilityManager.get(level).showRegionDeferred(memberId(g, m));
    }

    /**
     * Requests the member's chunks as a full generation region. For natural groups it hides them
     * and adds every player whose view reaches a member chunk as a light target, one hit per
     * player.
     */
    private static void holdMember(ServerLevel level, Group g, Member m) {
        HywChunkManager.get(level).requestGenerationRegionFull(memberId(g, m), chunks(m.chunks));
        if (g.natural) {
            ChunkVisibilityManager.get(level).hideRegion(memberId(g, m), chunks(m.chunks));
            for (ServerPlayer player : level.players()) {
                ChunkPos center = FreecamViewTracker.getClientViewCenter(player);
                int radius = FreecamViewTracker.getClientViewDistance(player) + 1;
                for (long key : m.chunks) if (Math.abs(ChunkPos.getX(key) - center.x) <= radius
                        && Math.abs(ChunkPos.getZ(key) - center.z) <= radius) {
                    m.lightTargets.add(player.getUUID());
                    break;
                }
            }
        }
    }

    /**
     * Releases the member's chunk hold, shows its region and drops its contact ticket. It is
     * called repeatedly, so a release after an earlier release must be tolerated by those
     * registries.
     */
    private static void releaseMember(ServerLevel level, Group g, Member m) {
        HywChunkManager.get(level).releaseGenerationRegionFull(memberId(g, m));
        ChunkVisibilityManager.get(level).showRegion(memberId(g, m));
        if (m.contact != null) level.getChunkSource().removeRegionTicket(CONTACT_TICKET,
                new ChunkPos(m.contact), 2, memberId(g, m));
    }

    /**
     * Drops holds, probe chunks, tickets and visibility kept under the group id. In a certified
     * natural group, each member still in play inherits creative reveals: a waiting member is
     * shown, one in progress stays hidden. The loaded templates and planning visibility are
     * cleared, so planning reloads them if it ever runs again.
     */
    private static void releaseLegacy(ServerLevel level, Group g) {
        HywChunkManager.get(level).releaseGenerationRegionFull(g.id);
        HywChunkManager.get(level).releaseProbeChunks(g.id);
        ChunkVisibilityManager visibility = ChunkVisibilityManager.get(level);
        if (g.natural && g.certified()) {
            for (Member m : g.members) if (!m.done && !m.state.equals("FAILED") && !m.state.equals("REMOVED")) {
                visibility.inheritCreativeReveals(g.id, memberId(g, m), m.template);
                // Waiting members are shown; members in progress stay hidden.
                if (m.state.equals("WAITING"))
                    visibility.showRegionDeferred(memberId(g, m));
                else visibility.hideRegionDeferred(memberId(g, m), chunks(m.chunks));
            }
        }
        visibility.showRegionDeferred(g.id);
        visibility.markObstacleSourcesChanged();
        for (Member m : g.members) if (m.contact != null) level.getChunkSource().removeRegionTicket(
                CONTACT_TICKET, new ChunkPos(m.contact), 2, g.id);
        g.templates = null; g.markers.clear(); g.planningVisibility = null; g.planningHidden = false;
    }

    /**
     * True only when every chunk is already loaded; getChunkNow never loads a chunk.
     */
    private static boolean ready(ServerLevel level, Set<Long> chunks) {
        for (long key : chunks) if (level.getChunkSource().getChunkNow(
                ChunkPos.getX(key), ChunkPos.getZ(key)) == null) return false;
        return true;
    }

    private static List<ChunkPos> chunks(Set<Long> keys) {
        return keys.stream().map(ChunkPos::new).toList();
    }

    /**
     * Reversing insertion order puts the newest groups first; the stable sort then moves
     * non-terminal groups ahead of terminal ones (false sorts before true). At most 20 are
     * returned.
     */
    private synchronized List<Group> recentGroups() {
        List<Group> list = new ArrayList<>(groups.values());
        Collections.reverse(list);
        list.sort(Comparator.comparing(Group::terminal));
        return List.copyOf(list.subList(0, Math.min(20, list.size())));
    }

    /**
     * FAILED members return to WAITING with their certificate dropped, so refreshCertificates
     * probes them again. Recovering members lose their pause flags and will end as WAITING. Only
     * setDirty is called, so the change is written by the next save.
     */
    private synchronized void retryRecovery(UUID id) {
        Group g = groups.get(id); if (g == null || g.terminal()) return;
        for (Member m : g.members) {
            if (m.state.equals("FAILED")) { m.state = "WAITING"; m.failure = ""; m.probe = null; }
            if (m.state.equals("RECOVERING")) {
                m.errorLogged = false; m.journalRead = null; m.restore = null;
                m.restored = false; m.lightBarrier = null; m.retryAfterRecovery = true;
            }
        }
        g.errorLogged = false; setDirty();
    }

    /**
     * All commands need permission level 2. recover answers an unparsable id with a failure
     * message, and an unknown or terminal group with 0 and no message. generate starts a
     * non-natural group with rotation 0 and grid 0 at the given position.
     */
    public static void registerCommands(
            CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("hyw_structure").requires(source ->
                source.hasPermission(2)).then(Commands.literal("group")
                .then(Commands.literal("reload").executes(c -> {
                    TemplateManager.getInstance().rescan();
                    c.getSource().sendSuccess(() -> Component.translatable(
                            "command.hundred_years_war.structure.group.reloaded"), false);
                    return 1;
                }))
                .then(Commands.literal("recover").then(Commands.argument("uuid", StringArgumentType.word())
                        .executes(c -> {
                            Group g;
                            try { g = get(c.getSource().getLevel()).groups.get(
                                    UUID.fromString(StringArgumentType.getString(c, "uuid"))); }
                            catch (IllegalArgumentException ignored) {
                                c.getSource().sendFailure(Component.translatable(
                                        "command.hundred_years_war.structure.group.invalid"));
                                return 0;
                            }
                            if (g == null || g.terminal()) return 0;
                            get(c.getSource().getLevel()).retryRecovery(g.id);
                            c.getSource().sendSuccess(() -> Component.translatable(
                                    "command.hundred_years_war.structure.group.recovering"), false);
                            return 1;
                        })))
                .then(Commands.literal("status").executes(c -> {
                    for (Group g : get(c.getSource().getLevel()).recentGroups())
                        c.getSource().sendSuccess(() -> Component.literal(g.id + " "
                                + g.definition.id() + " " + g.phase + " "
                                + g.members.stream().map(m -> m.template + "=" + m.state).toList()
                                + " " + g.lastFailure), false);
                    return 1;
                }))
                .then(Commands.literal("generate")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                StructureGroupConfig.all().stream().map(StructureGroupDefinition::id), b))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(c -> {
                            ServerLevel level = c.getSource().getLevel();
                            StructureGroupDefinition d = StructureGroupConfig.find(
                                    StringArgumentType.getString(c, "id"));
                            if (d == null || !GenerationScope.isGenerationLevel(level)) {
                                c.getSource().sendFailure(Component.translatable(
                                        "command.hundred_years_war.structure.group.invalid"));
                                return 0;
                            }
                            BlockPos pos = BlockPosArgument.getBlockPos(c, "pos");
                            boolean started = get(level).start(level, d, new StructurePosition(pos, d.anchor(), 0,
                                    false, placementSeed(level, d, pos)), 0L, false);
                            if (started) {
                                c.getSource().sendSuccess(() -> Component.translatable(
                                        "command.hundred_years_war.structure.group.queued"), false);
                            } else {
                                c.getSource().sendFailure(Component.translatable(
                                        "command.hundred_years_war.structure.group.busy"));
                            }
                            return started ? 1 : 0;
                        }))))));
    }

    /// Finds the nearest durably completed, still standing member of the given
    /// template within the grid radius of the origin.
	    public synchronized BlockPos findCompletedPosition(ServerLevel level, String templateId,
	                                                      BlockPos origin, int radius) {
	        // A null level has no building registry to check, so there is no result.
	        if (level == null) return null;
	        long limit = (long) Math.max(0, radius) * StructureLocationGenerator.getGridSize();
	        BlockPos nearest = null;
	        double distance = Double.MAX_VALUE;
	        for (Group group : groups.values()) {
	            if (!locatable(group)) continue;
	            for (Member member : group.members) {
	                if (!member.done || !member.doneDurable || !member.template.equals(templateId)
	                        || !locatable(level, member)) continue;
	                PlacedBuilding building = PlacedBuildingRegistry.get(level)
	                        .getBuilding(member.building);
	                // The placed building must still carry the member's template and must not be
	                // world-removed, so a replaced or demolished building is skipped.
	                if (!templateId.equals(building.getTemplateId())
	                        || BuildingLifecycle.worldRemoved(
                                level, memberId(group, member), member.building))
	                    continue;
	                BlockPos position = member.placement.entrancePos();
	                if (Math.abs((long) position.getX() - origin.getX()) > limit
	                        || Math.abs((long) position.getZ() - origin.getZ()) > limit) continue;
	                double next = position.distSqr(origin);
	                if (next < distance) {
	                    nearest = position; distance = next;
	                }
	            }
	        }
	        return nearest;
	    }

    /**
     * pending is true for members that are neither finished, removed nor failed, and for layout
     * slots that have no member yet.
     */
    public record DebugMember(String template, BlockPos anchor, int rotation,
                              UUID groupId, UUID regionId, boolean pending, String state) {}

    /**
     * Matches a member by its own region id, or by the group id plus template for regions kept
     * under the group. For a group id without a matching member, it reports the candidate's state
     * when the template matches, otherwise the group phase. Unknown regions give an empty string.
     */
    public synchronized String debugWallDescription(UUID regionId, String template) {
        if (regionId == null) return "";
        for (Group group : groups.values()) {
            for (Member member : group.members) {
                if (regionId.equals(memberId(group, member))
                        || regionId.equals(group.id) && member.template.equals(template)) {
                    return "template=" + member.template + ",phase=" + member.state
                            + ",group=" + group.id;
                }
            }
            if (regionId.equals(group.id)) {
                Member candidate = group.candidate;
                String phase = candidate != null && candidate.template.equals(template)
                        ? candidate.state : group.phase;
                return "template=" + template + ",phase=" + phase + ",group=" + group.id;
            }
        }
        return "";
    }

    /**
     * For each natural group on a requested grid: fixed members and the candidate give their real
     * positions, and slots not reached yet give the layout's projection. Only the next slot uses
     * the current attempt; later ones use attempt 0.
     */
    public synchronized Map<Long, List<DebugMember>> debugLayouts(Set<Long> grids) {
        Map<Long, List<DebugMember>> layouts = new HashMap<>();
        for (Group g : groups.values()) {
            if (!g.natural || !grids.contains(g.grid)) continue;
            List<DebugMember> result = new ArrayList<>();
            for (int index = 0; index < g.definition.templates().size(); index++) {
                Member fixed = index < g.members.size() ? g.members.get(index)
                        : index == g.members.size() ? g.candidate : null;
                if (fixed != null) {
                    result.add(new DebugMember(fixed.template,
                            fixed.placement == null ? fixed.anchor : fixed.placement.entrancePos(),
                            fixed.rotation, g.id, memberId(g, fixed),
                            !fixed.done && !fixed.state.equals("REMOVED") && !fixed.state.equals("FAILED"),
                            fixed.state));
                    continue;
                }
                StructureGroupLayout.Candidate layout = StructureGroupLayout.candidate(
                        g.definition, g.anchor, index, index == g.members.size() ? g.attempt : 0);
                result.add(new DebugMember(g.definition.templates().get(index),
                        layout.anchor(), layout.rotation(), g.id, null, true, g.phase));
            }
            layouts.put(g.grid, List.copyOf(result));
        }
        return layouts;
    }

    public record LocateTarget(UUID groupId, StructureGroupDefinition definition,
                               StructurePosition anchor, long grid, boolean natural) {}

    /// Lists non-failed groups whose layout contains the requested template and
    /// whose member (or anchor) lies within the grid radius, nearest anchor first.
    public synchronized List<LocateTarget> locateTargets(String templateId,
                                                         BlockPos origin, int maxGridRadius) {
        long limit = (long) Math.max(0, maxGridRadius)
                * StructureLocationGenerator.getGridSize();
        List<LocateTarget> targets = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.phase.equals("FAILED") || !g.definition.templates().contains(templateId)) continue;
            Member requested = g.members.stream().filter(member -> member.template.equals(templateId))
                    .findFirst().orElse(null);
            if (requested != null && requested.state.equals("REMOVED")) continue;
            BlockPos position = requested == null || requested.placement == null
                    ? g.anchor.getPosition() : requested.placement.entrancePos();
            if (Math.abs((long) position.getX() - origin.getX()) > limit
                    || Math.abs((long) position.getZ() - origin.getZ()) > limit) continue;
            targets.add(new LocateTarget(g.id, g.definition, g.anchor, g.grid, g.natural));
        }
        targets.sort(Comparator.comparingDouble(target ->
                target.anchor().getPosition().distSqr(origin)));
        return List.copyOf(targets);
    }

    /**
     * Returns the first natural group on the grid in creation order, or null.
     */
    public synchronized LocateTarget locateTarget(long grid) {
        for (Group g : groups.values())
            if (g.natural && g.grid == grid)
                return new LocateTarget(g.id, g.definition, g.anchor, g.grid, true);
        return null;
    }

    /**
     * Built under the manager lock because the constructor copies the existing group's state.
     */
    public synchronized LocatePreview previewLocate(
            ServerLevel level, LocateTarget target, String templateId,
            minelio.hundred_years_war.main.generation.probe.TerrainSamplingService
                    .NaturalProbeSession session) {
        return new LocatePreview(level, target, templateId, session);
    }

    /// Resumable, tick-driven certification of a group layout for locate. It
    /// works on an in-memory draft and only commits through persistCertification.
	    public final class LocatePreview implements AutoCloseable {
	         private final ServerLevel level;
	         /**
	          * A detached group that is never placed in groups; persistCertification commits a
	          * saved copy of it.
	          */
	         private final Group draft = new Group();
	         private final Group original;
	         /**
	          * A saved snapshot of the existing group, compared at commit to detect any change
	          * made while the preview ran.
	          */
	         private final net.minecraft.nbt.CompoundTag originalState;
	         private final List<Member> fixedMembers = new ArrayList<>();
	         /**
	          * The existing group's own records and buildings, passed to the probe so they do not
	          * count as conflicts.
	          */
	         private final Set<UUID> ignoredSimulations = new HashSet<>();
	         private final Set<UUID> ignoredBuildings = new HashSet<>();
            private final String requestedTemplate;
	         private final minelio.hundred_years_war.main.generation.probe
                         .TerrainSamplingService.NaturalProbeSession session;
              private CompletableFuture<LoadedTemplates> loading;
	          private LoadedTemplates loaded;
	          private CompletableFuture<Map<Long, Boolean>> scan;
               private minelio.hundred_years_war.main.generation.StructureLocateProbe probe;
	         private Member candidate;
	         private int attempt;
	         /**
	          * The existing group's planning attempt; it is applied once the fixed members have
	          * been traversed.
	          */
	         private int resumedAttempt;
	         private Member pendingMember;
	         private boolean resumedPending;
	         private boolean done;
	         private BlockPos result;
	         private String failureReason = "Group layout could not be certified";
                   private long candidateStarted;
                   private long templateLoadStarted;
                   private long templateLoadNanos;
                   private Map<String, Long> memberTimings = Map.of();
                   /**
                    * A no-op listener by default, so reportMember can always call it.
                    */
                   private Consumer<NearbyStructureGenerationManager.LocateAttempt> progress = ignored -> {};

                   public LocatePreview withProgress(
                           Consumer<NearbyStructureGenerationManager.LocateAttempt> listener) {
                       progress = listener;
                       return this;
                   }

                   /**
                    * Reports the current candidate's outcome with the elapsed time and merged
                    * timings. The template load time is attached to the first report only, then
                    * reset.
                    */
                   private void reportMember(boolean passed, String reason) {
                       if (candidate == null) return;
                       BlockPos position = candidate.placement == null
                               ? candidate.anchor : candidate.placement.entrancePos();
                       if (position == null) position = draft.anchor.getPosition();
                       Map<String, Long> timings = new LinkedHashMap<>(memberTimings);
                       if (probe != null) timings.putAll(probe.timings());
                       if (templateLoadNanos > 0L) {
                           timings.put("group_templates", templateLoadNanos);
                           templateLoadNanos = 0L;
                       }
                       progress.accept(new NearbyStructureGenerationManager.LocateAttempt(
                               candidate.template, position, System.nanoTime() - candidateStarted,
                               passed, reason, true, timings));
                   }

	         /**
	          * Copies the target group into the draft, including its capture operation, chunk
	          * admissions and fixed members, or creates a new draft from the target. A failed
	          * group, or a member that is failed, recovering, removed, or has a task or building
	          * without being done, ends the preview immediately with a failure.
	          */
	         private LocatePreview(
	                 ServerLevel level, LocateTarget target, String requestedTemplate,
	                 minelio.hundred_years_war.main.generation.probe.TerrainSamplingService
                                 .NaturalProbeSession session) {
	             this.level = level; this.requestedTemplate = requestedTemplate; this.session = session;
	             Group existing = target.groupId() == null ? null : groups.get(target.groupId());
	             this.original = existing;
	             this.originalState = existing == null ? null : existing.save().copy();
	             draft.id = existing == null ? UUID.randomUUID() : existing.id;
	             draft.definition = existing == null ? target.definition() : existing.definition;
	             draft.anchor = existing == null ? target.anchor() : existing.anchor;
	             draft.grid = target.grid(); draft.natural = target.natural();
                 draft.campaign = draft.definition.bindCampaign();
                 if (existing != null) {
                     draft.positions = existing.positions;
                     draft.options = existing.options;
                     draft.requester = existing.requester;
                     draft.published = existing.published;
                     draft.requiresJournals = existing.requiresJournals;
                     // Reuse the group's existing capture operation, if any.
                     draft.probeOperation = existing.probeOperation;
                     draft.probeOperationChunks.addAll(existing.probeOperationChunks);
                     // A reused capture operation counts as committed, so it is finished rather
                     // than discarded.
                     draft.captureCommitted = existing.probeOperation != null;
                     draft.probeGeneratedChunks.addAll(existing.probeGeneratedChunks);
                     draft.anchorTerrainAdmission.addAll(existing.anchorTerrainAdmission);
                     // Resume from the group's saved planning attempt and pending candidate.
                     resumedAttempt = existing.attempt;
                     if (existing.candidate != null && existing.phase.equals("PLANNING"))
                         pendingMember = Member.load(existing.candidate.save());
                     if (existing.phase.equals("FAILED")) {
                         done = true; failureReason = existing.lastFailure;
                     }
		             for (Member member : existing.members) {
		                 Member fixed = Member.load(member.save());
		                 fixed.doneDurable = member.doneDurable;
		                 fixedMembers.add(fixed);
                         ignoredSimulations.add(memberId(existing, member));
                         if (member.building != null) ignoredBuildings.add(member.building);
                         if (!member.state.equals("FAILED") && !member.state.equals("RECOVERING")
                                 && !member.state.equals("REMOVED")
                                 && (member.done || member.task == null
                                 && member.building == null)) continue;
		                 done = true; failureReason = member.template + ": member state " + member.state;
		             }
                 }
	         }

	         /**
	          * Advances certification by one step and returns true once the preview is done,
	          * whether it succeeded or failed. Templates load first; then each member in template
	          * order is accepted, re-probed or placed and probed. No state of the manager or the
	          * world is changed here.
	          */
	         public boolean tick() {
                 if (done) return true;
	             if (loaded == null) {
	                 if (loading == null) {
                         templateLoadStarted = System.nanoTime();
                         List<String> ids = draft.definition.templates();
	                     loading = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
	                         List<HywStructureTemplate> templates = new ArrayList<>();
	                         List<StructureGroupContacts.Marker> markers = new ArrayList<>();
	                         for (String id : ids) {
	                             HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(id);
	                             if (template == null || template.getTotalBlocks() == 0)
	                                 throw new IllegalArgumentException("Missing/empty template: " + id);
			                     templates.add(template); markers.add(StructureGroupContacts.find(template));
			                 }
			                 return new LoadedTemplates(templates, markers);
	                     }, PROBES);
	                     return false;
	                 }
	                 if (!loading.isDone()) return false;
                     templateLoadNanos = System.nanoTime() - templateLoadStarted;
	                 loaded = loading.join(); loading = null;
		             // Campaign templates must provide exactly one contact for side 0 and one for
		             // side 1.
		             if (draft.campaign && (loaded.markers().stream().filter(java.util.Objects::nonNull)
		                     .filter(m -> m.side() == 0).count() != 1
		                     || loaded.markers().stream().filter(java.util.Objects::nonNull)
		                     .filter(m -> m.side() == 1).count() != 1)) {
		                 failureReason = "Campaign templates must provide exactly one contact for each side";
		                 done = true; return true;
		             }
	             }
	             int index = draft.members.size();
	             if (index == draft.definition.templates().size()) {
	                 done = true;
	                 boolean validContacts = validContactDistance(draft);
	                 if (!validContacts) failureReason = "Contact distance requirements not met";
	                 // The result is the entrance of the member with the requested template; if
	                 // none matches it stays null and persistCertification refuses to commit.
	                 if (validContacts)
                         for (Member member : draft.members)
                             if (member.template.equals(requestedTemplate))
                                 result = member.placement.entrancePos();
	                 return true;
	             }
	             if (candidate == null) {
                     candidateStarted = System.nanoTime();
                     memberTimings = Map.of();
			         // Resume the saved planning attempt once the fixed members have been traversed.
			         if (!resumedPending && index >= fixedMembers.size()) {
			             attempt = resumedAttempt; resumedPending = true;
			         }
                     TemplateMetadata metadata = TemplateManager.getInstance()
                             .getMetadata(draft.definition.templates().get(index));
                     if (metadata == null) throw new IllegalArgumentException("Template metadata missing");
	                 if (index < fixedMembers.size()) {
	                     candidate = fixedMembers.get(index);
                         if (candidate.placement == null) {
                             failureReason = candidate.template + ": missing reserved placement";
                             reportMember(false, failureReason); done = true; return true;
                         }
			             // Durably completed members are accepted as-is; other fixed members are re-probed.
			             if (candidate.done && candidate.doneDurable) {
		                     PlacedBuilding building = candidate.building == null ? null
		                             : PlacedBuildingRegistry.get(level).getBuilding(candidate.building);
		                     if (building == null || !candidate.template.equals(building.getTemplateId())) {
		                         failureReason = candidate.template + ": completed building identity missing or mismatched";
                                 reportMember(false, failureReason);
		                         done = true; return true;
		                     }
                             reportMember(true, "");
		                     draft.members.add(candidate); draft.chunks.addAll(candidate.chunks);
		                     candidate = null; attempt = 0;
		                     return false;
		                 }
		             } else {
		                 // A new member takes the layout position for this attempt, or the saved
		                 // pending candidate's position if the template matches; tool positions
		                 // override both.
		                 StructureGroupLayout.Candidate position = StructureGroupLayout.candidate(
		                         draft.definition, draft.anchor, index, attempt);
                         candidate = new Member();
                         candidate.template = draft.definition.templates().get(index);
    	                 candidate.rotation = position.rotation(); candidate.anchor = position.anchor();
    	                 if (pendingMember != null && pendingMember.template.equals(candidate.template)) {
    	                     candidate.anchor = pendingMember.anchor; candidate.rotation = pendingMember.rotation;
    	                 }
    	                 if (!draft.positions.isEmpty()) {
    	                     ToolPosition selected = draft.positions.get(index);
    	                     candidate.anchor = selected.position(); candidate.rotation = selected.rotation();
    	                 }
    	                 List<ChunkPos> coverage = StructurePlacementHelper.computeBoundingChunkCoverage(
    	                         candidate.anchor.getX(), candidate.anchor.getZ(), candidate.rotation,
    	                         metadata, loaded.templates().get(index));
    	                 for (ChunkPos chunk : StructurePlacementHelper.expandChunkCoverage(
    	                         coverage, metadata.getTerrainTransitionChunkPadding()))
    	                     candidate.chunks.add(chunk.toLong());
	                     if (candidate.chunks.size() > 1024) {
	                         rejectCandidate("Member exceeds 1024 chunks"); return done;
	                     }
	                     String rejected = rejectionReason(level, draft, candidate);
	                     if (rejected != null) { rejectCandidate(rejected); return done; }
                         // With tool positions the placement is computed here; otherwise the probe
                         // chooses it.
                         if (!draft.positions.isEmpty()) {
                             StructurePlacementHelper.PlacementBounds bounds =
                                     StructurePlacementHelper.computePlacementBounds(
                                             candidate.anchor, candidate.rotation,
                                             loaded.templates().get(index));
                             if (bounds == null) { failureReason = "Invalid placement bounds";
                                 reportMember(false, failureReason);
                                 done = true; return true; }
                             candidate.placement = new SimulatedBuildingPlacement(
                                     candidate.anchor, candidate.rotation, bounds.minPos(),
                                     bounds.maxPos(), new ChunkPos(candidate.anchor), candidate.chunks);
                         }
                         // Natural drafts scan which candidate chunks are saved as generated; the
                         // result decides natural placement below.
                         if (draft.natural)
    	                     scan = StructurePositionProbeStrategy.scanSavedGeneratedChunks(
                                     level, StructureGroupManager.chunks(candidate.chunks));
                     }
	             }
                 if (scan != null) {
                     if (!scan.isDone()) return false;
                     Map<Long, Boolean> saved = scan.join(); scan = null;
                     String rejection = StructureGroupManager.naturalPlacementFailure(
                             level, draft, StructureGroupManager.chunks(candidate.chunks), saved);
                     if (rejection != null) { rejectCandidate(rejection); return done; }
                 }
                 if (probe == null) {
                     TemplateMetadata metadata = TemplateManager.getInstance()
                             .getMetadata(candidate.template);
                     if (metadata == null) throw new IllegalArgumentException("Template metadata missing");
                     // New natural members without tool positions pass no placement, so the probe
                     // searches for one; fixed members and tool placements are checked at their
                     // given placement.
                     probe = new minelio.hundred_years_war.main.generation.StructureLocateProbe(
                             level, candidate.template, candidate.anchor, candidate.rotation,
                             draft.anchor.getGenerationSeed(), metadata,
                             loaded.templates().get(index), candidate.chunks,
                             index >= fixedMembers.size() && draft.positions.isEmpty()
                                     ? null : candidate.placement,
                             ignoredSimulations, ignoredBuildings, session, PROBES);
                 }
                 if (!probe.tick()) return false;
                 ProbeResult checked = probe.result();
                 memberTimings = probe.timings();
                 probe.close(); probe = null;
                 if (!checked.passed()) {
                     rejectCandidate(checked.failureReason() + ": " + checked.details()); return done;
                 }
                 // The probe's placement replaces any earlier one, so spacing and the contact are
                 // computed from the probed position.
                 candidate.placement = checked.placement();
                 candidate.probe = checked.save();
                 candidate.sectionCount = loaded.templates().get(index).getChunks().size();
                 candidate.buildTimeSeconds = draft.options.resolveBuildTimeSeconds(
                         loaded.templates().get(index));
	             // Spacing is checked after the probe because only then is the final placement
	             // known.
	             if (!gapValid(draft, candidate)) {
	                 rejectCandidate("Member spacing requirements not met");
	                 return done;
	             }
	             StructureGroupContacts.Marker marker = loaded.markers().get(index);
	             if (marker != null) {
	                 candidate.side = marker.side();
	                 // A fixed member keeps its existing NPC id; only new contacts get a fresh
	                 // one.
	                 if (candidate.npc == null) candidate.npc = UUID.randomUUID();
	                 candidate.contact = marker.worldPosition(
                             loaded.templates().get(index), candidate.placement.entrancePos(),
	                         candidate.rotation);
	             }
                 reportMember(true, "");
	             draft.members.add(candidate); draft.chunks.addAll(candidate.chunks);
	             candidate = null; attempt = 0;
	             return false;
	         }

            /**
             * Any rejection ends the whole preview; no further attempt is tried within it.
             */
            private void rejectCandidate(String reason) {
                // Records the failure, ends the preview and drops the running probe.
                reportMember(false, reason);
                failureReason = candidate.template + " @ " + candidate.anchor + ": " + reason;
                done = true;
                if (probe != null) probe.close();
                probe = null;
                scan = null;
                candidate = null;
            }

            /**
             * Commits only a finished preview that found the requested template. A new group needs
             * its id free and, when natural, its grid unowned and still committable. An existing
             * group must be the same instance with an identical saved state. All members are
             * rechecked, then a reloaded copy is stored with the pending marker and finished.
             */
            public void persistCertification() {
                if (!done || result == null) throw new IllegalStateException("Incomplete locate group certification");
                if (original == null) {
                    if (groups.containsKey(draft.id) || draft.natural
                            && (ownsGrid(draft.grid) || !minelio.hundred_years_war.main.generation
                                    .NearbyStructureGenerationManager.get(level)
                                    .canCommitLocateCandidate(level, draft.grid, draft.anchor)))
                        throw new IllegalStateException("Locate group reservation changed before commit: " + draft.grid);
                } else if (groups.get(original.id) != original
                        || !original.save().equals(originalState))
                    throw new IllegalStateException("Locate fixed group changed during certification: " + original.id);
                draft.phase = "PLANNED";
	            if (!locatable(draft)
	                    || draft.members.stream().anyMatch(m -> m.state.equals("REMOVED")))
	                throw new IllegalStateException("Locate group has an invalid member certificate");
                for (Member member : draft.members) {
                    String rejected = rejectionReason(level, draft, member);
                    if (rejected == null) rejected = preciseConflict(level, draft, member);
                    if (rejected != null) throw new IllegalStateException("Locate commit: " + rejected);
                }
                // Stage the committed copy with a pending marker until every registry is saved.
                Group committed = Group.load(draft.save());
                committed.locateCommitPending = true;
                // The original's open terrain session moves to the committed group when a capture
                // operation will finish it; a transient session is closed, since the committed
                // group replaces the original in the map.
                if (original != null && original.terrainSession != null) {
                    if (committed.captureCommitted) committed.terrainSession = original.terrainSession;
                    else original.terrainSession.close();
                }
                groups.put(committed.id, committed);
                finishLocateCertification(level, committed);
                org.slf4j.LoggerFactory.getLogger(StructureGroupManager.class).info(
                        "Locate group certificate committed: group={} grid={} members={} entrance={}",
                        committed.id, committed.grid, committed.members.size(), result);
            }

	         public BlockPos result() { return result; }
                 public String failureReason() { return failureReason; }

	         /**
	          * Cancels outstanding work and marks the preview done, so a later tick returns true
	          * at once.
	          */
	         @Override public void close() {
	             if (loading != null) loading.cancel(true);
                     if (scan != null) scan.cancel(true);
                     if (probe != null) probe.close();
                     loaded = null; candidate = null; draft.members.clear(); fixedMembers.clear(); done = true;
	         }
	    }

    private void finishLocateCertification(ServerLevel level, Group committed) {
        // Save every registry before clearing the pending marker; the marker is
        // restored if that final save fails.
        checkpoint(level);
        syncSlot(level, committed);
        StructurePositionGenerationRegistry.get(level).checkpoint(level);
        // Records are written for the committed members and the simulated registry is saved before
        // the pending marker is cleared.
        for (Member member : committed.members) upsertMember(level, committed, member);
        SimulatedBuildingRegistry.get(level).checkpoint(level);
        committed.locateCommitPending = false;
        try {
            checkpoint(level);
        } catch (RuntimeException failure) {
            committed.locateCommitPending = true;
            throw failure;
        }
        // Legacy holds and the candidate reservation are released only after the cleared marker
        // has been saved.
        releaseLegacy(level, committed);
        if (committed.natural) {
            NearbyStructureGenerationManager.get(level)
                    .releaseCertifiedCandidateReservation(level, committed.grid);
        }
    }

    /**
     * Parallel lists by template index; a marker is null when that template has no contact.
     */
    private record LoadedTemplates(List<HywStructureTemplate> templates,
                                   List<StructureGroupContacts.Marker> markers) {}

    private static final class Member {
        String template;
        int rotation;
        /**
         * -1 means the member has no contact; otherwise it is the marker side, 0 for French and 1
         * for English.
         */
        int side = -1;
        BlockPos anchor;
        BlockPos contact;
        SimulatedBuildingPlacement placement;
        UUID task;
        UUID building;
        UUID npc;
        boolean done;
        /**
         * One of WAITING, LOADING, PREPARING, BUILDING, CONTACTS, DONE, RECOVERING, FAILED or
         * REMOVED.
         */
        String state = "WAITING";
        String failure = "";
        CompoundTag probe;
        boolean requiresJournal;
        boolean retryAfterRecovery = true;
        boolean errorLogged;
        boolean restored;
        /**
         * Set once the done flag has been written by a checkpoint; completion effects wait for it.
         */
        boolean doneDurable;
        CompoundTag roadInput;
        boolean roadsCaptured;
        boolean roadInputDurable;
        long roadRetryAt;
        int sectionCount;
        /**
         * Ticks counted by the materialization timeout; reset when loading starts.
         */
        long age;
        long buildTimeSeconds;
        long contactStarted = -1L;
        long lightReadySince = -1L;
        CompletableFuture<HywStructureTemplate> loading;
        CompletableFuture<CompoundTag> journalRead;
        StructureGroupJournal.Restore restore;
        CompletableFuture<Void> lightBarrier;
        /**
         * Chunk keys from ChunkPos.toLong; insertion order is kept.
         */
        final Set<Long> chunks = new LinkedHashSet<>();
        /**
         * The last game time the light packet was sent to each player.
         */
        final Map<UUID, Long> lightSent = new HashMap<>();
        final Set<UUID> lightAck = new HashSet<>();
        final Set<UUID> lightTargets = new HashSet<>();

        /**
         * Writes the member for saving. Futures, restore state, light acks and send times are not
         * saved, so a reload starts those steps again. The anchor must be set, since it is always
         * written.
         */
        CompoundTag save() { CompoundTag t = new CompoundTag(); t.putString("Template", template); t.putInt("Rotation", rotation); t.putInt("Side", side);
            t.putLong("Anchor", anchor.asLong());
            t.putLongArray("Chunks", chunks.stream().mapToLong(Long::longValue).toArray());
            if (placement != null) t.put("Placement", placement.save());
            if (contact != null) t.putLong("Contact", contact.asLong());
            if (task != null) t.putUUID("Task", task); if (building != null) t.putUUID("Building", building);
            if (npc != null) t.putUUID("Npc", npc); t.putBoolean("Done", done);
            t.putString("State", state); t.putString("Failure", failure);
            t.putBoolean("RequiresJournal", requiresJournal); t.putBoolean("RetryAfterRecovery", retryAfterRecovery);
            t.putLong("BuildTimeSeconds", buildTimeSeconds);
            t.putBoolean("RoadsCaptured", roadsCaptured);
            if (roadInput != null) t.put("RoadInput", roadInput);
            t.putLong("ContactStarted", contactStarted); t.putInt("SectionCount", sectionCount); if (probe != null) t.put("Probe", probe);
            ListTag targets = new ListTag();
            for (UUID id : lightTargets) { CompoundTag target = new CompoundTag(); target.putUUID("Id", id); targets.add(target); }
            t.put("LightTargets", targets); return t; }
        /**
         * Rebuilds a member from its tag. REMOVED wins over done, and done becomes DONE; a tag
         * without a State becomes WAITING or RECOVERING depending on its task. Done and captured
         * roads count as saved because they came from disk. Build time is clamped to 0 through
         * Integer.MAX_VALUE, and tag type 10 means compound.
         */
        static Member load(CompoundTag t) { Member m = new Member(); m.template = t.getString("Template");
            m.rotation = t.getInt("Rotation"); m.side = t.getInt("Side"); m.anchor = BlockPos.of(t.getLong("Anchor"));
            for (long key : t.getLongArray("Chunks")) m.chunks.add(key);
            if (t.contains("Placement")) m.placement = SimulatedBuildingPlacement.load(t.getCompound("Placement"));
            if (t.contains("Contact")) m.contact = BlockPos.of(t.getLong("Contact"));
            m.task = t.hasUUID("Task") ? t.getUUID("Task") : null;
            m.building = t.hasUUID("Building") ? t.getUUID("Building") : null;
            m.npc = t.hasUUID("Npc") ? t.getUUID("Npc") : null; m.done = t.getBoolean("Done");
            m.state = t.getString("State").equals("REMOVED") ? "REMOVED" : m.done ? "DONE"
                    : t.contains("State") ? t.getString("State") : m.task == null ? "WAITING" : "RECOVERING";
            if (m.state.equals("REMOVED")) { m.done = false; m.task = null; }
            m.doneDurable = m.done;
            m.failure = t.getString("Failure"); m.requiresJournal = t.getBoolean("RequiresJournal");
            m.retryAfterRecovery = !t.contains("RetryAfterRecovery") || t.getBoolean("RetryAfterRecovery");
            m.buildTimeSeconds = Math.max(0L, Math.min(Integer.MAX_VALUE, t.getLong("BuildTimeSeconds")));
            m.roadsCaptured = t.getBoolean("RoadsCaptured");
            m.roadInputDurable = m.roadsCaptured;
            m.roadInput = t.contains("RoadInput", Tag.TAG_COMPOUND) && !m.state.equals("REMOVED")
                    ? t.getCompound("RoadInput") : null;
            // The contact spawn timer restarts after a load, giving the contact a fresh 1200
            // ticks.
            m.contactStarted = -1L;
            m.sectionCount = t.getInt("SectionCount"); m.probe = t.contains("Probe") ? t.getCompound("Probe") : null;
            ListTag targets = t.getList("LightTargets", Tag.TAG_COMPOUND);
            for (int i = 0; i < targets.size(); i++)
                if (targets.getCompound(i).hasUUID("Id")) m.lightTargets.add(targets.getCompound(i).getUUID("Id"));
            return m; }
    }

    private static final class Group {
        UUID requester; List<ToolPosition> positions = List.of(); StructureGroupBuildOptions options = StructureGroupBuildOptions.DEFAULT;
        UUID id; StructureGroupDefinition definition; StructurePosition anchor; long grid;
        boolean locateCommitPending;
        boolean natural; boolean campaign; boolean recover; boolean errorLogged; boolean requiresJournals; boolean published;
        /**
         * The phase is PLANNING, PLANNED, COMPLETE or FAILED; phases such as BUILDING or ROLLBACK
         * can still be read from saved data.
         */
        String phase = "PLANNING"; String lastFailure = "";
        final List<Member> members = new ArrayList<>(); final Set<Long> chunks = new LinkedHashSet<>();
        List<HywStructureTemplate> templates; final List<StructureGroupContacts.Marker> markers = new ArrayList<>();
        /**
         * attempt picks the layout position for the next member; age counts planning or
         * revalidation ticks; nextMember is where materialize starts its round.
         */
        CompletableFuture<LoadedTemplates> loading; Member candidate; int attempt; int age; int nextMember;
        /**
         * Index of the member currently being materialized or recovered, or -1 for none.
         */
        int active = -1;
        /**
         * Member count and attempt at the last visibility update, used by ensurePlanningVisibility
         * to skip unchanged work.
         */
        int planningMember = -1;
        int planningAttempt = -1;
        boolean planningHidden;
        List<net.minecraft.world.level.ChunkPos> planningVisibility;
        CompletableFuture<Map<Long, Boolean>> scan; CompletableFuture<ProbeResult> probe;
        CompletableFuture<BlockPos> positionFuture;
        /**
         * The capture operation that may generate terrain, and the chunks it covers.
         */
        UUID probeOperation; final Set<Long> probeOperationChunks = new LinkedHashSet<>();
        final Set<Long> anchorTerrainAdmission = new LinkedHashSet<>();
        final Set<Long> probeGeneratedChunks = new LinkedHashSet<>();
        /**
         * Saved-generation flags from the last scan, used to choose which chunks an operation may
         * generate.
         */
        Map<Long, Boolean> probeEligibility = Map.of();
        boolean captureCommitted;
        boolean captureErrorLogged;
        /**
         * True once a checkpoint has saved the operation and the capture decision respectively.
         */
        boolean probeOperationDurable;
        boolean captureDecisionDurable;
        long captureRetryAt;
        minelio.hundred_years_war.main.generation.probe.TerrainSamplingService.NaturalProbeSession terrainSession;
        CompletableFuture<Void> captureFinish;

        /**
         * Certified means the layout is fixed; terminal means no further planning or building
         * happens.
         */
        boolean certified() { return phase.equals("PLANNED") || phase.equals("COMPLETE"); }
        boolean terminal() { return phase.equals("COMPLETE") || phase.equals("FAILED"); }

        /**
         * Writes the group, its definition copied inline, tool positions, options, capture
         * operation and pending candidate. Futures, loaded templates and the terrain session are
         * not saved.
         */
        CompoundTag save() { CompoundTag t = new CompoundTag(); t.putUUID("Id", id); t.putString("Phase", phase); t.putString("Failure", lastFailure);
            if (requester != null) t.putUUID("Requester", requester);
            t.putBoolean("LocateCommitPending", locateCommitPending);
            t.putInt("PlanningAttempt", attempt);
            t.putLongArray("AnchorTerrainAdmission",
                    anchorTerrainAdmission.stream().mapToLong(Long::longValue).toArray());
            t.putLongArray("ProbeGeneratedChunks",
                    probeGeneratedChunks.stream().mapToLong(Long::longValue).toArray());
            if (candidate != null) t.put("PendingCandidate", candidate.save());
            if (probeOperation != null) {
                t.putUUID("ProbeOperation", probeOperation);
                t.putLongArray("ProbeOperationChunks",
                        probeOperationChunks.stream().mapToLong(Long::longValue).toArray());
                t.putBoolean("CaptureCommitted", captureCommitted);
            }
            ListTag selected = new ListTag();
            for (ToolPosition p : positions) { CompoundTag entry = new CompoundTag();
                entry.putLong("Pos", p.position().asLong()); entry.putInt("Rotation", p.rotation()); selected.add(entry); }
            t.put("ToolPositions", selected);
            t.put("BuildOptions", options.save());
            t.put("Anchor", anchor.save()); t.putLong("Grid", grid); t.putBoolean("Natural", natural);
            t.putBoolean("Campaign", campaign); t.putBoolean("RequiresJournals", requiresJournals);
            t.putBoolean("Published", published);
            t.putLongArray("Chunks", chunks.stream().mapToLong(Long::longValue).toArray()); CompoundTag d = new CompoundTag();
            d.putString("Id", definition.id()); d.putBoolean("Enabled", definition.enabled());
            d.putBoolean("BindCampaign", definition.bindCampaign()); d.putInt("Weight", definition.weight());
            d.putDouble("Min", definition.minDistance()); d.putDouble("Max", definition.maxDistance());
            d.putInt("Gap", definition.minGap()); d.putInt("Attempts", definition.attempts());
            ListTag templates = new ListTag(); for (String s : definition.templates()) templates.add(StringTag.valueOf(s));
            d.put("Templates", templates); t.put("Definition", d); ListTag list = new ListTag();
            for (Member m : members) list.add(m.save()); t.put("Members", list); return t; }
        /**
         * Anchor admissions are restored only for natural groups without tool positions. A capture
         * counts as committed only with an operation. A member without a State that was done
         * outside a complete group is resumed in CONTACTS, or in RECOVERING for ROLLBACK.
         */
        static Group load(CompoundTag t) { Group g = new Group(); g.id = t.getUUID("Id"); g.phase = t.getString("Phase");
            g.lastFailure = t.getString("Failure"); g.locateCommitPending = t.getBoolean("LocateCommitPending");
            g.requester = t.hasUUID("Requester") ? t.getUUID("Requester") : null;
            List<ToolPosition> selected = new ArrayList<>();
            ListTag savedPositions = t.getList("ToolPositions", Tag.TAG_COMPOUND);
            for (int i = 0; i < savedPositions.size(); i++) {
                CompoundTag entry = savedPositions.getCompound(i);
                selected.add(new ToolPosition(BlockPos.of(entry.getLong("Pos")), entry.getInt("Rotation")));
            }
            g.positions = List.copyOf(selected);
            g.options = StructureGroupBuildOptions.load(t.getCompound("BuildOptions"));
            g.anchor = StructurePosition.load(t.getCompound("Anchor"));
            g.grid = t.getLong("Grid"); g.natural = t.getBoolean("Natural"); g.campaign = t.getBoolean("Campaign");
            g.requiresJournals = t.getBoolean("RequiresJournals"); g.published = t.getBoolean("Published");
            // A negative saved attempt is clamped to 0.
            g.attempt = Math.max(0, t.getInt("PlanningAttempt"));
            if (g.natural && g.positions.isEmpty()) {
                for (long chunk : t.getLongArray("AnchorTerrainAdmission"))
                    g.anchorTerrainAdmission.add(chunk);
            }
            for (long chunk : t.getLongArray("ProbeGeneratedChunks"))
                g.probeGeneratedChunks.add(chunk);
            g.probeOperation = t.hasUUID("ProbeOperation")
                    ? t.getUUID("ProbeOperation") : null;
            for (long chunk : t.getLongArray("ProbeOperationChunks"))
                g.probeOperationChunks.add(chunk);
            g.captureCommitted = g.probeOperation != null && t.getBoolean("CaptureCommitted");
            g.probeOperationDurable = g.probeOperation != null;
            g.captureDecisionDurable = g.captureCommitted;
            CompoundTag d = t.getCompound("Definition");
            List<String> ids = new ArrayList<>(); ListTag templates = d.getList("Templates", Tag.TAG_STRING);
            for (int i = 0; i < templates.size(); i++) ids.add(templates.getString(i));
            g.definition = new StructureGroupDefinition(d.getString("Id"), d.getBoolean("Enabled"),
                    d.getBoolean("BindCampaign"), d.getInt("Weight"), d.getDouble("Min"),
                    d.getDouble("Max"), d.getInt("Gap"), d.getInt("Attempts"), ids);
            ListTag list = t.getList("Members", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
		                CompoundTag memberTag = list.getCompound(i);
		                Member m = Member.load(memberTag);
		                if (!memberTag.contains("State") && m.done && !g.phase.equals("COMPLETE")) {
		                    m.done = false; m.state = g.phase.equals("ROLLBACK") ? "RECOVERING" : "CONTACTS";
		                }
                if (g.phase.equals("BUILDING") || g.phase.equals("CONTACTS") || g.phase.equals("ROLLBACK"))
                    m.requiresJournal |= m.task != null;
                g.members.add(m);
	            }
		            // When any member is removed, the group's chunks are rebuilt from the
		            // remaining members instead of the saved set.
		            if (g.members.stream().anyMatch(m -> m.state.equals("REMOVED"))) {
	                for (Member m : g.members) if (!m.state.equals("REMOVED")) g.chunks.addAll(m.chunks);
	            } else {
	                for (long key : t.getLongArray("Chunks")) g.chunks.add(key);
	            }
	            // A saved candidate is dropped when a capture was committed or the group is
	            // terminal. A planning group resumes it as its candidate; a certified one maps it
	            // to the member with the same template for revalidation.
	            if (t.contains("PendingCandidate", Tag.TAG_COMPOUND) && !g.captureCommitted
                        && !g.terminal()) {
	                Member pending = Member.load(t.getCompound("PendingCandidate"));
	                g.candidate = g.phase.equals("PLANNING") ? pending : g.members.stream()
	                        .filter(member -> member.template.equals(pending.template)).findFirst().orElse(null);
	            }
            return g; }
    }
}
