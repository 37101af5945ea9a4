/*
 * Decides whether one probe sample may be placed by running a fixed sequence of checks and
 * returning a pass or fail ProbeResult together with per-check timings. The checks run in this
 * order: existing building collisions, blocking structure conflicts, water surface, replacement,
 * burial range, terrain connection, and support. Validation stops at the first failure. The public
 * validate overloads all go through validateProfiled, which runs the unbound validation and then
 * binds the result to the context with forContext. Only the given snapshots and conflict lists are
 * read.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.TemplatePlacementRules;

/**
 * Evaluates whether a resolved probe sample passes placement rules.
 *
 * <p>Works only on the given snapshots and does not touch live world or block-entity state.</p>
 */
public class PlacementValidationService {
    /**
     * Tolerance used in the burial and support comparisons so that a ratio sitting on a bound up
     * to rounding still passes. For example, a burial ratio of 0.2999995 against a minimum of 0.3
     * passes, because 0.2999995 + 1e-6 is not below 0.3.
     */
    private static final double EPSILON = 1.0E-6D;
    /**
     * Fixed cap on the connection depth failure ratio. The comparison is a strict greater-than
     * with no epsilon, so exactly 0.10 passes and 0.1001 fails.
     */
    private static final double MAX_UNEVEN_TERRAIN_RATIO = 0.10D;

    /**
     * Nanosecond durations from System.nanoTime. totalNanos covers the whole call, and a sub-check
     * field stays 0 when validation returned before reaching that check.
     */
    public record ValidationTimings(long totalNanos,
                                    long buildingCollisionCheckNanos,
                                    long structureConflictCheckNanos,
                                    long waterSurfaceCheckNanos,
                                    long burialCheckNanos,
                                    long supportCheckNanos) {
        /**
         * Shared all-zero timings used when no check ran at all.
         */
        public static final ValidationTimings EMPTY = new ValidationTimings(0L, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * Pairs the verdict with the timings, so that callers of validateProfiled get both from one
     * call.
     */
    public record ValidationOutcome(ProbeResult result, ValidationTimings timings) {
    }

    /*顶层 verdict：把 terrain snapshot、结构冲突 snapshot 和 probe context 映射成最终成败判定。 */
    public ProbeResult validate(ProbeContext context,
                                TerrainSamplingService.TerrainSnapshot terrainSnapshot,
                                VanillaStructureConflictService.StructureConflictResult structureConflicts) {
        // Treats the sample as having no collisions with simulated or world buildings; only the
        // structure and terrain checks can fail it.
        return validate(context, terrainSnapshot, structureConflicts, List.of(), List.of());
    }

    /*在结构冲突之外，再把已经存在的 simulated/world 建筑冲突以及总体地形判定收敛成最终结果。 */
    public ProbeResult validate(ProbeContext context,
                                TerrainSamplingService.TerrainSnapshot terrainSnapshot,
                                VanillaStructureConflictService.StructureConflictResult structureConflicts,
                                List<SimulatedBuildingRecord> simulatedConflicts,
                                List<PlacedBuilding> placedConflicts) {
        // Same verdict as validateProfiled with the timings dropped, so the result is already
        // bound to the context.
        return validateProfiled(context, terrainSnapshot, structureConflicts, simulatedConflicts, placedConflicts).result();
    }

    /*判定的同时记录每个子检查的耗时。 */
    public ValidationOutcome validateProfiled(ProbeContext context,
                                              TerrainSamplingService.TerrainSnapshot terrainSnapshot,
                                              VanillaStructureConflictService.StructureConflictResult structureConflicts,
                                              List<SimulatedBuildingRecord> simulatedConflicts,
                                              List<PlacedBuilding> placedConflicts) {
        // Every path, including the early failures, goes through forContext here, so callers
        // always receive a result tied to the given context.
        ValidationOutcome outcome = validateUnboundProfiled(context, terrainSnapshot, structureConflicts, simulatedConflicts, placedConflicts);
        return new ValidationOutcome(outcome.result().forContext(context), outcome.timings());
    }

    /**
     * Runs the checks in order and returns at the first failure. Before each check, checkStartedAt
     * is reset and the elapsed time is stored in that check's field. The fail result carries the
     * placement, the terrain snapshot and the conflict result so that callers can inspect why it
     * failed.
     */
    private ValidationOutcome validateUnboundProfiled(ProbeContext context,
                                                      TerrainSamplingService.TerrainSnapshot terrainSnapshot,
                                                      VanillaStructureConflictService.StructureConflictResult structureConflicts,
                                                      List<SimulatedBuildingRecord> simulatedConflicts,
                                                      List<PlacedBuilding> placedConflicts) {
        long startedAt = System.nanoTime();
        long buildingCollisionCheckNanos = 0L;
        long structureConflictCheckNanos = 0L;
        long waterSurfaceCheckNanos = 0L;
        long burialCheckNanos = 0L;
        long supportCheckNanos = 0L;
        // Without a placement nothing can be judged, so the result fails as INVALID_PLACEMENT with
        // a null placement. The given snapshots are still attached.
        if (context == null || context.placement() == null) {
            return new ValidationOutcome(
                    ProbeResult.fail(ProbeResult.FailureReason.INVALID_PLACEMENT, "Missing probe context or placement", null, terrainSnapshot, structureConflicts),
                    new ValidationTimings(System.nanoTime() - startedAt, 0L, 0L, 0L, 0L, 0L)
            );
        }
        // A missing terrain snapshot fails before any timing is taken. The structure conflicts are
        // passed through exactly as given, even if they are null.
        if (terrainSnapshot == null) {
            return new ValidationOutcome(
                    ProbeResult.fail(ProbeResult.FailureReason.INVALID_PLACEMENT, "Missing terrain snapshot", context.placement(), null, structureConflicts),
                    ValidationTimings.EMPTY
            );
        }

        TerrainSamplingService.TerrainSnapshot safeTerrain = terrainSnapshot;
        // A null conflict result is replaced with none(), so the later hasBlockingConflicts and
        // describe calls never see null.
        VanillaStructureConflictService.StructureConflictResult safeStructureConflicts = structureConflicts == null
                ? VanillaStructureConflictService.StructureConflictResult.none()
                : structureConflicts;
        long checkStartedAt = System.nanoTime();

        // Any non-empty list of already simulated or world buildings fails the sample outright,
        // before any terrain is considered. Null lists count as empty.
        if ((simulatedConflicts != null && !simulatedConflicts.isEmpty()) || (placedConflicts != null && !placedConflicts.isEmpty())) {
            buildingCollisionCheckNanos = System.nanoTime() - checkStartedAt;
            return new ValidationOutcome(
                    ProbeResult.fail(
                            ProbeResult.FailureReason.BUILDING_COLLISION,
                            describeBuildingConflicts(simulatedConflicts, placedConflicts),
                            context.placement(),
                            safeTerrain,
                            safeStructureConflicts
                    ),
                    new ValidationTimings(System.nanoTime() - startedAt, buildingCollisionCheckNanos, structureConflictCheckNanos, waterSurfaceCheckNanos, burialCheckNanos, supportCheckNanos)
            );
        }
        buildingCollisionCheckNanos = System.nanoTime() - checkStartedAt;
        checkStartedAt = System.nanoTime();

        // Whether a conflict blocks depends on the placement source, so the same conflict result
        // can stop one source and not another.
        if (safeStructureConflicts.hasBlockingConflicts(context.placementSource())) {
            structureConflictCheckNanos = System.nanoTime() - checkStartedAt;
            return new ValidationOutcome(
                    ProbeResult.fail(
                            ProbeResult.FailureReason.STRUCTURE_CONFLICT,
                            describeStructureConflicts(safeStructureConflicts, context),
                            context.placement(),
                            safeTerrain,
                            safeStructureConflicts
                    ),
                    new ValidationTimings(System.nanoTime() - startedAt, buildingCollisionCheckNanos, structureConflictCheckNanos, waterSurfaceCheckNanos, burialCheckNanos, supportCheckNanos)
            );
        }
        structureConflictCheckNanos = System.nanoTime() - checkStartedAt;
        checkStartedAt = System.nanoTime();

        // The water check runs only when the context asks for it; otherwise the snapshot's
        // waterSurfaceValid flag is ignored.
        if (context.validateWaterSurface() && !safeTerrain.waterSurfaceValid()) {
            waterSurfaceCheckNanos = System.nanoTime() - checkStartedAt;
            return new ValidationOutcome(
                    ProbeResult.fail(ProbeResult.FailureReason.WATER_SURFACE_INVALID, "Water surface validation failed", context.placement(), safeTerrain, safeStructureConflicts),
                    new ValidationTimings(System.nanoTime() - startedAt, buildingCollisionCheckNanos, structureConflictCheckNanos, waterSurfaceCheckNanos, burialCheckNanos, supportCheckNanos)
            );
        }
        waterSurfaceCheckNanos = System.nanoTime() - checkStartedAt;
        checkStartedAt = System.nanoTime();

        // The replacement rule applies only when terrainCheck is set. The offending block id is
        // appended after a colon when the snapshot reports one.
        if (context.terrainCheck() && !safeTerrain.replacementValid()) {
            return new ValidationOutcome(
                ProbeResult.fail(
                    ProbeResult.FailureReason.REPLACEMENT_BLOCKED,
                    "Original terrain contains a block outside the template replacement rules"
                        + (safeTerrain.blockedReplacementId().isEmpty()
                        ? ""
                        : ": " + safeTerrain.blockedReplacementId()),
                    context.placement(),
                    safeTerrain,
                    safeStructureConflicts
                ),
                new ValidationTimings(System.nanoTime() - startedAt, buildingCollisionCheckNanos,
                    structureConflictCheckNanos, waterSurfaceCheckNanos, System.nanoTime() - checkStartedAt, supportCheckNanos)
            );
        }

        // The burial range is checked even when terrainCheck is off. Both bounds are inclusive
        // within EPSILON, and ProbeContext guarantees 0 <= min <= max <= 1. For example, with
        // bounds [0.2, 0.6] a ratio of 0.65 fails because 0.65 - 1e-6 > 0.6.
        if (safeTerrain.burialRatio() + EPSILON < context.minBurialRate() || safeTerrain.burialRatio() - EPSILON > context.maxBurialRate()) {
            burialCheckNanos = System.nanoTime() - checkStartedAt;
            return new ValidationOutcome(
                    ProbeResult.fail(
                            ProbeResult.FailureReason.BURIAL_OUT_OF_RANGE,
                            String.format(Locale.ROOT, "Burial ratio %.4f outside [%.4f, %.4f]", safeTerrain.burialRatio(), context.minBurialRate(), context.maxBurialRate()),
                            context.placement(),
                            safeTerrain,
                            safeStructureConflicts
                    ),
                    new ValidationTimings(System.nanoTime() - startedAt, buildingCollisionCheckNanos, structureConflictCheckNanos, waterSurfaceCheckNanos, burialCheckNanos, supportCheckNanos)
            );
        }
        burialCheckNanos = System.nanoTime() - checkStartedAt;
        checkStartedAt = System.nanoTime();

        // The allowed share of failing support columns is the complement of the template's minimum
        // support rate. For example, a minSupportRate of 0.8 gives a maximum failure ratio of 0.2.
        double maxSupportFailureRatio = 1.0D - TemplatePlacementRules.fromAttributes(context.templateAttributes()).getMinSupportRate();
        // Uneven connection depth is judged against the fixed cap before support. Both checks fail
        // with TERRAIN_TOO_UNEVEN, and they are told apart only by the message.
        if (context.terrainCheck() && safeTerrain.connectionFailureRatio() > MAX_UNEVEN_TERRAIN_RATIO) {
            return new ValidationOutcome(
                    ProbeResult.fail(
                            ProbeResult.FailureReason.TERRAIN_TOO_UNEVEN,
                            String.format(Locale.ROOT, "Connection depth failure ratio %.4f exceeds %.4f", safeTerrain.connectionFailureRatio(), MAX_UNEVEN_TERRAIN_RATIO),
                            context.placement(),
                            safeTerrain,
                            safeStructureConflicts
                    ),
                    new ValidationTimings(System.nanoTime() - startedAt, buildingCollisionCheckNanos,
                        structureConflictCheckNanos, waterSurfaceCheckNanos, burialCheckNanos, System.nanoTime() - checkStartedAt)
            );
        }

        // The epsilon is subtracted before the comparison, so with a maximum of 0.2 a ratio of
        // 0.2000005 still passes while 0.2001 fails.
        if (context.terrainCheck() && safeTerrain.supportFailureRatio() - EPSILON > maxSupportFailureRatio) {
            supportCheckNanos = System.nanoTime() - checkStartedAt;
            return new ValidationOutcome(
                    ProbeResult.fail(
                            ProbeResult.FailureReason.TERRAIN_TOO_UNEVEN,
                            String.format(Locale.ROOT, "Support failure ratio %.4f exceeds %.4f", safeTerrain.supportFailureRatio(), maxSupportFailureRatio),
                            context.placement(),
                            safeTerrain,
                            safeStructureConflicts
                    ),
                    new ValidationTimings(System.nanoTime() - startedAt, buildingCollisionCheckNanos, structureConflictCheckNanos, waterSurfaceCheckNanos, burialCheckNanos, supportCheckNanos)
            );
        }
        supportCheckNanos = System.nanoTime() - checkStartedAt;

        // Reached only when every enabled check passed.
        return new ValidationOutcome(
                ProbeResult.pass(context.placement(), safeTerrain, safeStructureConflicts),
                new ValidationTimings(System.nanoTime() - startedAt, buildingCollisionCheckNanos, structureConflictCheckNanos, waterSurfaceCheckNanos, burialCheckNanos, supportCheckNanos)
        );
    }

    /**
     * Lists each blocking structure once, keyed by structure id, keeping the first conflict's
     * piece box and terrain mode. The LinkedHashSet keeps the order in which they were first seen,
     * so two pieces of one structure produce a single entry.
     */
    private static String describeStructureConflicts(VanillaStructureConflictService.StructureConflictResult structureConflicts, ProbeContext context) {
        StringJoiner joiner = new StringJoiner(", ");
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (VanillaStructureConflictService.StructureConflict conflict : structureConflicts.blockingConflicts(context.placementSource())) {
            if (ids.add(conflict.structureId())) {
                joiner.add(conflict.structureId() + " [pieceBox=" + conflict.pieceBox()
                        + ", terrainMode=" + conflict.terrainMode() + "]");
            }
        }
        // Falls back to a fixed text if no blocking conflict produced an entry.
        return joiner.length() == 0 ? "unknown structure conflict" : joiner.toString();
    }

    /**
     * Builds the collision message with a sim: prefix for simulated records and a world: prefix
     * for placed buildings. Each list entry is added as is, without removing duplicates.
     */
    private static String describeBuildingConflicts(List<SimulatedBuildingRecord> simulatedConflicts, List<PlacedBuilding> placedConflicts) {
        StringJoiner joiner = new StringJoiner(", ");
        if (simulatedConflicts != null) {
            for (SimulatedBuildingRecord conflict : simulatedConflicts) {
                joiner.add("sim:" + conflict.templateId());
            }
        }
        if (placedConflicts != null) {
            for (PlacedBuilding conflict : placedConflicts) {
                joiner.add("world:" + conflict.getTemplateName());
            }
        }
        return joiner.length() == 0 ? "unknown building conflict" : joiner.toString();
    }


}
