/*
 * Registers the operator-only /hyw_structure command tree and implements each subcommand as a
 * static handler that reads or resets per-level and server-wide managers, then reports through
 * translatable chat messages. register wires each literal to a private execute method, after
 * StructureGroupManager has added its own commands to the same dispatcher. Locate is asynchronous:
 * the search is tied to an owner string derived from the command source, per-attempt diagnostics
 * stream back through a callback, and the final outcome is reported on the server thread once the
 * returned future completes. Listing commands cap their output at MAX_DISPLAY_LINES and summarize
 * the remainder. Handlers return 1 when they act and 0 when they reject the request.
 */
package minelio.hundred_years_war.main.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.debug.StructureDebugExportService;
import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.generation.StructureCandidateMapDebug;
import minelio.hundred_years_war.main.generation.StructurePositionGenerationRegistry;
import minelio.hundred_years_war.main.generation.StructurePositionGenerationState;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionRecord;
import minelio.hundred_years_war.main.generation.materialization.StructureMaterializationManager;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.TemplateManager;

public final class StructureCommands {

    /**
     * Shared cap for the regions and sim listings; with 25 records, 10 entry lines are sent and
     * the "more" line reports 15.
     */
    private static final int MAX_DISPLAY_LINES = 10;

    private StructureCommands() {
    }

    /**
     * The permission check sits on the root literal, so every subcommand needs level 2. Export is
     * reachable both as "debug export" and as the flat "debug_export" alias, and both run the same
     * handler. "hidden_chunks toggle" without a position passes null, which resolveTargetChunk
     * turns into the executing player's chunk.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        StructureGroupManager.registerCommands(dispatcher);

        dispatcher.register(Commands.literal("hyw_structure")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("stats")
                        .executes(context -> executeStats(context.getSource())))
                .then(Commands.literal("regions")
                        .executes(context -> executeRegions(context.getSource())))
                .then(Commands.literal("locate")
                    .then(Commands.literal("stop")
                        .executes(context -> executeStopLocate(context.getSource())))
                    .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                TemplateManager.getInstance().getAllTemplateIds().stream().sorted(),
                                builder
                        ))
                        .executes(context -> executeLocate(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("sim")
                        .then(Commands.literal("list")
                                .executes(context -> executeSimList(context.getSource()))))
                .then(Commands.literal("debug")
                        .then(Commands.literal("export")
                                .executes(context -> executeDebugExport(context.getSource())))
                        .then(Commands.literal("timings")
                                .then(Commands.literal("on")
                                        .executes(context -> executeSetFlowTimings(context.getSource(), true)))
                                .then(Commands.literal("off")
                                        .executes(context -> executeSetFlowTimings(context.getSource(), false)))
                                .then(Commands.literal("status")
                                        .executes(context -> executeFlowTimingsStatus(context.getSource()))))
                        .then(Commands.literal("candidates")
                                .then(Commands.literal("on")
                                        .executes(context -> executeCandidateMapDebug(context.getSource(), true)))
                                .then(Commands.literal("off")
                                        .executes(context -> executeCandidateMapDebug(context.getSource(), false))))
                        .then(Commands.literal("attempts")
                                .then(Commands.literal("on")
                                        .executes(context -> executeStructureAttemptDebug(context.getSource(), true)))
                                .then(Commands.literal("off")
                                        .executes(context -> executeStructureAttemptDebug(context.getSource(), false)))
                                .then(Commands.literal("status")
                                        .executes(context -> executeStructureAttemptDebugStatus(context.getSource())))))
                .then(Commands.literal("debug_export")
                        .executes(context -> executeDebugExport(context.getSource())))
                .then(Commands.literal("hidden_chunks")
                        .then(Commands.literal("toggle")
                                .executes(context -> executeToggleHiddenChunk(context.getSource(), null))
                                .then(Commands.argument("pos", ColumnPosArgument.columnPos())
                                        .executes(context -> executeToggleHiddenChunk(
                                                context.getSource(),
                                                ColumnPosArgument.getColumnPos(context, "pos")
                                        ))))
                        .then(Commands.literal("clear")
                                .executes(context -> executeClearAllGenerationState(context.getSource())))));
    }

    /**
     * Entity sources are keyed by UUID, so the same player gets the same owner from any level or
     * position, which is what lets stop and the already-running check find a search. Other sources
     * such as the console or command blocks are keyed by text name, dimension and block position,
     * so two same-named command blocks at different positions count as different owners.
     */
    private static String locateOwner(CommandSourceStack source) {
        if (source.getEntity() != null) {
            return "entity:" + source.getEntity().getUUID();
        }
        return "source:" + source.getTextName() + ":" + source.getLevel().dimension().location() + ":"
                + BlockPos.containing(source.getPosition());
    }
    /**
     * Every level is checked because the search may have been started in a different dimension
     * than the one the source is in now. The non-short-circuiting |= calls cancelLocate on every
     * level even after one returns true, and any single cancellation makes the result 1.
     */
    private static int executeStopLocate(CommandSourceStack source) {
        String owner = locateOwner(source);
        boolean stopped = false;
        for (net.minecraft.server.level.ServerLevel level : source.getServer().getAllLevels()) {
            stopped |= minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager.get(level).cancelLocate(owner);
        }
        String key = stopped ? "stopped" : "not_running";
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.locate." + key), false);
        return stopped ? 1 : 0;
    }

    /**
     * Preconditions run in this order: no search for this owner in any level, near-structure
     * generation enabled in the server config, and a known template after normalization; the first
     * that fails sends its message and returns 0. The return of 1 only means the search was
     * started, since its outcome arrives later through the future.
     */
    private static int executeLocate(CommandSourceStack source, String templateId) {
        String owner = locateOwner(source);
        for (net.minecraft.server.level.ServerLevel level : source.getServer().getAllLevels()) {
            if (minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager.get(level).hasLocate(owner)) {
                source.sendFailure(Component.translatable("command.hundred_years_war.structure.locate.already_running"));
                return 0;
            }
        }
        if (!minelio.hundred_years_war.main.config.ServerModConfig.INSTANCE.isEnableNearStructureGeneration()) {
            source.sendFailure(Component.translatable("command.hundred_years_war.structure.locate.generation_disabled"));
            return 0;
        }
        String normalizedId = minelio.hundred_years_war.main.template.TemplateManager.normalizeTemplateId(templateId);
        if (minelio.hundred_years_war.main.template.TemplateManager.getInstance().getMetadata(normalizedId) == null) {
            source.sendFailure(Component.translatable("command.hundred_years_war.structure.locate.unknown_template", normalizedId));
            return 0;
        }
        // The source position is floored to a block position and used as the search origin in the
        // source's current level.
        BlockPos origin = BlockPos.containing(source.getPosition());
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.locate.started", normalizedId), false);
        minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager
                .get(source.getLevel())
                .locate(source.getLevel(), normalizedId, origin, 128, owner, attempt -> {
                    // Rejection reasons that start with the locate reason key prefix are
                    // translated; any other reason text is shown literally inside the rejected
                    // message.
                    net.minecraft.network.chat.Component outcome = attempt.passed()
                            ? net.minecraft.network.chat.Component.translatable("command.hundred_years_war.structure.locate.passed")
                            : net.minecraft.network.chat.Component.translatable(
                            "command.hundred_years_war.structure.locate.rejected",
                            attempt.reason().startsWith("command.hundred_years_war.structure.locate.reason.")
                                    ? net.minecraft.network.chat.Component.translatable(attempt.reason())
                                    : net.minecraft.network.chat.Component.literal(attempt.reason()));
                    source.sendSuccess(() -> Component.translatable(attempt.groupMember()
                                    ? "command.hundred_years_war.structure.locate.member_attempt"
                                    : "command.hundred_years_war.structure.locate.attempt",
                            attempt.templateId(),
                            attempt.position().getX(), attempt.position().getZ(),
                            String.format(java.util.Locale.ROOT, "%.3f", attempt.elapsedNanos() / 1_000_000_000.0D),
                            outcome), false);
                    // Two passes over the same timings map: the false pass collects non-terrain
                    // stages and the true pass collects terrain_ stages. Keys starting with count_
                    // or lane_time_ are skipped in both passes because they are reported per lane
                    // below. For a key "terrain_x", the pass with false evaluates true != false
                    // and skips it, while the pass with true includes it.
                    for (boolean terrainDetails : new boolean[]{false, true}) {
                        var details = net.minecraft.network.chat.Component.empty();
                        attempt.timings().forEach((stage, nanos) -> {
                            if (stage.startsWith("count_") || stage.startsWith("lane_time_") || stage.startsWith("terrain_") != terrainDetails) {
                                return;
                            }
                            // The separator goes only between entries; whether the component
                            // already has siblings tells whether this is the first entry.
                            if (!details.getSiblings().isEmpty()) {
                                details.append("； ");
                            }
                            details.append(net.minecraft.network.chat.Component.translatable(
                                    "command.hundred_years_war.structure.locate.timing." + stage,
                                    String.format(java.util.Locale.ROOT, "%.3f", nanos / 1_000_000_000.0D)));
                        });
                        // A pass with no matching stages sends no line at all rather than an empty
                        // stages or terrain line.
                        if (!details.getSiblings().isEmpty()) {
                            source.sendSuccess(() -> net.minecraft.network.chat.Component.translatable(
                                    "command.hundred_years_war.structure.locate.timing."
                                            + (terrainDetails ? "terrain" : "stages"),
                                    details), false);
                        }
                    }
                    // Lanes run from 0 up to the terrain lane limit. A lane is skipped entirely,
                    // times included, unless at least one of its count keys has a positive value.
                    // The trailing underscore in the prefix keeps lane 1 from matching lane 10
                    // keys, since "count_lane_10_" does not start with "count_lane_1_".
                    for (int lane = 0; lane < minelio.hundred_years_war.main.generation.StructurePreparationBudget.MAX_TERRAIN_LANES; lane++) {
                        String prefix = "count_lane_" + lane + "_";
                        if (attempt.timings().entrySet().stream()
                                .noneMatch(entry -> entry.getKey().startsWith(prefix) && entry.getValue() > 0L)) {
                            continue;
                        }
                        var counts = net.minecraft.network.chat.Component.empty();
                        attempt.timings().forEach((key, value) -> {
                            if (!key.startsWith(prefix)) {
                                return;
                            }
                            if (!counts.getSiblings().isEmpty()) {
                                counts.append("； ");
                            }
                            counts.append(net.minecraft.network.chat.Component.translatable(
                                    "command.hundred_years_war.structure.locate.count." + key.substring(prefix.length()), value));
                        });
                        // Lanes are shown 1-based, so lane 0 appears as 1. The value is copied
                        // into a local that never changes so the lambdas below can capture it,
                        // because the loop variable itself is reassigned.
                        int displayedLane = lane + 1;
                        source.sendSuccess(() -> net.minecraft.network.chat.Component.translatable(
                                "command.hundred_years_war.structure.locate.count.lane", displayedLane, counts), false);
                        String timePrefix = "lane_time_" + lane + "_";
                        var times = net.minecraft.network.chat.Component.empty();
                        attempt.timings().forEach((key, value) -> {
                            if (!key.startsWith(timePrefix)) {
                                return;
                            }
                            if (!times.getSiblings().isEmpty()) {
                                times.append("； ");
                            }
                            times.append(net.minecraft.network.chat.Component.translatable(
                                    "command.hundred_years_war.structure.locate.lane_time." + key.substring(timePrefix.length()),
                                    String.format(java.util.Locale.ROOT, "%.3f", value / 1_000_000_000.0D)));
                        });
                        source.sendSuccess(() -> net.minecraft.network.chat.Component.translatable(
                                "command.hundred_years_war.structure.locate.lane_time.lane", displayedLane, times), false);
                    }
                })
                .whenComplete((found, error) -> source.getServer().execute(() -> {
                    // The loop walks to the innermost cause, so a cancellation wrapped in another
                    // exception is still recognized. A cancelled search then ends without any
                    // further message.
                    Throwable cause = error;
                    while (cause != null && cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    if (cause instanceof java.util.concurrent.CancellationException) {
                        return;
                    }
                    if (cause != null) {
                        source.sendFailure(Component.translatable("command.hundred_years_war.structure.locate.failed",
                                cause.toString()));
                    } else if (found == null) {
                        source.sendFailure(Component.translatable("command.hundred_years_war.structure.locate.not_found", normalizedId));
                    } else {
                        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.locate.found",
                                normalizedId, found.getX(), found.getY(), found.getZ()), false);
                    }
                }));
        return 1;
    }

    /**
     * Simulated buildings come from the server-wide registry, while position slots, regions and
     * building tasks are read only for the source's current level. Every count is computed before
     * any message is sent, so the lambdas capture fixed values. worldTaskControlled counts every
     * record whose progress authority is anything other than SIMULATION.
     */
    private static int executeStats(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        SimulatedBuildingRegistry simulatedRegistry = SimulatedBuildingRegistry.get(source.getServer());
        StructurePositionGenerationRegistry positionGenerationRegistry = StructurePositionGenerationRegistry.get(level);
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        BuildingTaskManager taskManager = BuildingTaskManager.get(level);

        List<SimulatedBuildingRecord> records = simulatedRegistry.getAllRecords();
        long waitingPlayerTrigger = records.stream()
                .filter(record -> record.materializationState() == SimulatedBuildingStates.MaterializationState.WAITING_PLAYER_TRIGGER)
                .count();
        long worldTaskControlled = records.stream()
                .filter(record -> record.progressAuthority() != SimulatedBuildingStates.ProgressAuthority.SIMULATION)
                .count();
        // getAllRecords is called separately for each state filter and again for the total, so the
        // three state counts and the slot total each come from their own call.
        long positionInProgress = positionGenerationRegistry.getAllRecords().stream()
                .filter(record -> record.state() == StructurePositionGenerationState.IN_PROGRESS)
                .count();
        long positionCompleted = positionGenerationRegistry.getAllRecords().stream()
                .filter(record -> record.state() == StructurePositionGenerationState.COMPLETED)
                .count();
        long positionFailed = positionGenerationRegistry.getAllRecords().stream()
                .filter(record -> record.state() == StructurePositionGenerationState.FAILED_PERMANENT)
                .count();

        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.stats.header"), false);
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.stats.simulated_buildings", records.size()), false);
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.stats.position_slots",
                positionGenerationRegistry.getAllRecords().size()), false);
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.stats.position_states",
                positionInProgress, positionCompleted, positionFailed), false);
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.stats.waiting_player_trigger", waitingPlayerTrigger), false);
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.stats.active_regions", regionManager.getActiveRegions().size()), false);
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.stats.world_task_controlled", worldTaskControlled), false);
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.stats.active_tasks", taskManager.getActiveTaskSnapshots().size()), false);
        return 1;
    }

    /**
     * Lists only the active regions of the source's current level, in the order the manager
     * returns them.
     */
    private static int executeRegions(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        List<HYWGenerationRegionRecord> regions = HYWGenerationRegionManager.get(level).getActiveRegions();
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.regions.header"), false);
        if (regions.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.regions.empty"), false);
            return 1;
        }

        // With 3 regions, all 3 are shown and no "more" line follows; with 12, 10 are shown and
        // "more" reports 2.
        int displayCount = Math.min(MAX_DISPLAY_LINES, regions.size());
        for (int i = 0; i < displayCount; i++) {
            HYWGenerationRegionRecord record = regions.get(i);
            source.sendSuccess(() -> Component.translatable(
                    "command.hundred_years_war.structure.regions.entry",
                    record.regionId(),
                    record.phase(),
                    record.hiddenChunks().size(),
                    String.format(Locale.ROOT, "%.2f", record.frozenSimulationProgress())
            ), false);
        }
        if (regions.size() > displayCount) {
            source.sendSuccess(() -> Component.translatable(
                    "command.hundred_years_war.structure.regions.more",
                    regions.size() - displayCount
            ), false);
        }
        return 1;
    }

    /**
     * Reads the server-wide simulated building registry, so buildings from every dimension appear
     * together, in the order getAllRecords returns them.
     */
    private static int executeSimList(CommandSourceStack source) {
        List<SimulatedBuildingRecord> records = SimulatedBuildingRegistry.get(source.getServer()).getAllRecords();
        source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.sim.header"), false);
        if (records.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("command.hundred_years_war.structure.sim.empty"), false);
            return 1;
        }

        int displayCount = Math.min(MAX_DISPLAY_LINES, records.size());
        for (int i = 0; i < displayCount; i++) {
            SimulatedBuildingRecord record = records.get(i);
            source.sendSuccess(() -> Component.translatable(
                    "command.hundred_years_war.structure.sim.entry",
                    record.simulationBuildingId(),
                    record.templateId(),
                    record.probeState(),
                    record.materializationState(),
                    String.format(Locale.ROOT, "%.2f", record.effectiveProgress())
            ), false);
        }
        if (records.size() > displayCount) {
            source.sendSuccess(() -> Component.translatable(
                    "command.hundred_years_war.structure.sim.more",
                    records.size() - displayCount
            ), false);
        }
        return 1;
    }

    /**
     * Without a position and without a player, for example from the console, there is no chunk to
     * act on, so target_required is sent and 0 is returned. The toggle always applies to the
     * source's current level, even when a position is given.
     */
    private static int executeToggleHiddenChunk(CommandSourceStack source, ColumnPos columnPos) {
        ServerLevel level = source.getLevel();
        ChunkPos targetChunk = resolveTargetChunk(source, columnPos);
        if (targetChunk == null) {
            source.sendFailure(Component.translatable("command.hundred_years_war.structure.hidden_chunks.target_required"));
            return 0;
        }

        // A true result picks the hidden message and false the visible one; the same boolean
        // decides both the message key and the success reply.
        boolean hidden = ChunkVisibilityManager.get(level).toggleChunkVisibility(targetChunk);
        String translationKey = hidden
                ? "command.hundred_years_war.structure.hidden_chunks.toggled.hidden"
                : "command.hundred_years_war.structure.hidden_chunks.toggled.visible";
        source.sendSuccess(() -> Component.translatable(
                translationKey,
                targetChunk.x,
                targetChunk.z
        ), false);
        return 1;
    }

    /**
     * Resets generation state in every level of the server, not only the source's level, and adds
     * up what each level reports. Inside each level the region count is read before
     * clearAllActiveRegions is called, so the total reflects the regions present just before the
     * clear. The current game time of each level is passed to the position-slot reset.
     */
    private static int executeClearAllGenerationState(CommandSourceStack source) {
        int clearedRegions = 0;
        int clearedVisibilityEntries = 0;
        int clearedPositionSlots = 0;
        for (ServerLevel level : source.getServer().getAllLevels()) {
            StructureMaterializationManager materializationManager = StructureMaterializationManager.get(level);
            clearedRegions += HYWGenerationRegionManager.get(level).getActiveRegions().size();
            clearedPositionSlots += minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager
                    .get(level).clearAllGenerationStateForDebug(level, level.getGameTime());
            materializationManager.clearAllActiveRegions();
            clearedVisibilityEntries += ChunkVisibilityManager.get(level).clearAllVisibilityStateForDebug();
        }

        // The accumulators are reassigned in the loop, so they are copied into locals that never
        // change before the message lambda captures them.
        int finalClearedRegions = clearedRegions;
        int finalClearedVisibilityEntries = clearedVisibilityEntries;
        int finalClearedPositionSlots = clearedPositionSlots;
        source.sendSuccess(() -> Component.translatable(
                "command.hundred_years_war.structure.hidden_chunks.cleared",
                finalClearedRegions,
                finalClearedPositionSlots,
                finalClearedVisibilityEntries
        ), true);
        return 1;
    }

    /**
     * Export works only for a player source, since the export is built for a specific player;
     * console use gets player_only and 0.
     */
    private static int executeDebugExport(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.hundred_years_war.structure.debug_export.player_only"));
            return 0;
        }

        try {
            Path outputPath = StructureDebugExportService.exportForPlayer(player);
            source.sendSuccess(() -> Component.translatable(
                    "command.hundred_years_war.structure.debug_export.generated",
                    outputPath
            ), false);
            return 1;
        } catch (Exception ex) {
            source.sendFailure(Component.translatable(
                    "command.hundred_years_war.structure.debug_export.failed",
                    ex.getMessage()
            ));
            return 0;
        }
    }

    /**
     * The flow timing switch is a static setting on NearbyStructureGenerationManager, so one call
     * affects all levels at once. The confirmation is broadcast to other operators.
     */
    private static int executeSetFlowTimings(CommandSourceStack source, boolean enabled) {
        NearbyStructureGenerationManager.setFlowTimingLoggingEnabled(enabled);
        String translationKey = enabled
                ? "command.hundred_years_war.structure.timings.set.enabled"
                : "command.hundred_years_war.structure.timings.set.disabled";
        source.sendSuccess(() -> Component.translatable(translationKey), true);
        return 1;
    }

    /**
     * Only reads the static switch and reports it; nothing is changed and nothing is broadcast.
     */
    private static int executeFlowTimingsStatus(CommandSourceStack source) {
        boolean enabled = NearbyStructureGenerationManager.isFlowTimingLoggingEnabled();
        String translationKey = enabled
                ? "command.hundred_years_war.structure.timings.status.enabled"
                : "command.hundred_years_war.structure.timings.status.disabled";
        source.sendSuccess(() -> Component.translatable(translationKey), false);
        return 1;
    }

    /**
     * Candidate map debugging is set per player through StructureCandidateMapDebug. A non-player
     * source is refused before any state is changed.
     */
    private static int executeCandidateMapDebug(CommandSourceStack source, boolean enabled) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.hundred_years_war.structure.attempts.set.player_only"));
            return 0;
        }
        StructureCandidateMapDebug.setEnabled(player, enabled);
        source.sendSuccess(() -> Component.translatable(enabled
                ? "command.hundred_years_war.structure.candidates.on"
                : "command.hundred_years_war.structure.candidates.off"), false);
        return 1;
    }

    /**
     * The attempt debug flag is stored on the generation manager of the player's current level.
     * The status command reads it from the same place, so after the player changes dimension,
     * status reports that level's manager.
     */
    private static int executeStructureAttemptDebug(CommandSourceStack source, boolean enabled) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.hundred_years_war.structure.attempts.set.player_only"));
            return 0;
        }

        NearbyStructureGenerationManager.get(player.serverLevel()).setStructureAttemptDebugEnabled(player, enabled);
        String translationKey = enabled
                ? "command.hundred_years_war.structure.attempts.set.enabled"
                : "command.hundred_years_war.structure.attempts.set.disabled";
        source.sendSuccess(() -> Component.translatable(translationKey), false);
        return 1;
    }

    /**
     * Reports the flag from the manager of the player's current level; nothing is changed, and a
     * non-player source gets player_only and 0.
     */
    private static int executeStructureAttemptDebugStatus(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.hundred_years_war.structure.attempts.status.player_only"));
            return 0;
        }

        boolean enabled = NearbyStructureGenerationManager.get(player.serverLevel()).isStructureAttemptDebugEnabled(player);
        String translationKey = enabled
                ? "command.hundred_years_war.structure.attempts.status.enabled"
                : "command.hundred_years_war.structure.attempts.status.disabled";
        source.sendSuccess(() -> Component.translatable(translationKey), false);
        return 1;
    }

    /**
     * An explicit column wins and is turned into its chunk. For example, block x 35 falls in chunk
     * 2 and x -1 in chunk -1, because a chunk spans 16 blocks. Otherwise the executing player's
     * chunk is used, and a source with no player gives null, which the caller reports as
     * target_required.
     */
    private static ChunkPos resolveTargetChunk(CommandSourceStack source, ColumnPos columnPos) {
        if (columnPos != null) {
            return columnPos.toChunkPos();
        }

        ServerPlayer player = source.getPlayer();
        return player == null ? null : player.chunkPosition();
    }
}
