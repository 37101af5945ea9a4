/*
 * Holds one simulated building's logical state as an immutable value: template and placement,
 * probe, materialization and build states, which side owns progress, four progress values, and the
 * ids of the bound world building and world task. Changes produce new records through
 * withWorldBinding, worldRemoved and withoutUnfinishedWorld, which keep createdAt and stamp
 * lastStateChangeTime with the given tick. save and load convert to and from NBT, and the compact
 * constructor fills null fields with defaults so no record carries a null state, template,
 * dimension or placement.
 */
package minelio.hundred_years_war.main.simulation.building;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates.BuildState;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates.MaterializationState;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates.PlacementSource;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates.ProbeState;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates.ProgressAuthority;

/** Immutable logical identity of a simulated building and its world binding. */
public record SimulatedBuildingRecord(
        UUID simulationBuildingId,
        String templateId,
        ResourceKey<Level> dimension,
        SimulatedBuildingPlacement placement,
        PlacementSource placementSource,
        ProbeState probeState,
        MaterializationState materializationState,
        BuildState buildState,
        ProgressAuthority progressAuthority,
        float simulatedProgress,
        float materializedProgress,
        float effectiveProgress,
        float simulatedProgressAtTrigger,
        UUID realBuildingId,
        UUID activeWorldTaskId,
        CompoundTag lastProbeResult,
        long createdAt,
        long lastStateChangeTime) {

    /** Creates a record with both timestamps set to zero. */
    public SimulatedBuildingRecord(
            UUID simulationBuildingId,
            String templateId,
            ResourceKey<Level> dimension,
            SimulatedBuildingPlacement placement,
            PlacementSource placementSource,
            ProbeState probeState,
            MaterializationState materializationState,
            BuildState buildState,
            ProgressAuthority progressAuthority,
            float simulatedProgress,
            float materializedProgress,
            float effectiveProgress,
            float simulatedProgressAtTrigger,
            UUID realBuildingId,
            UUID activeWorldTaskId,
            CompoundTag lastProbeResult) {
        // Zero timestamps are the same values load uses for tags that lack them.
        this(simulationBuildingId, templateId, dimension, placement, placementSource, probeState,
                materializationState, buildState, progressAuthority, simulatedProgress,
                materializedProgress, effectiveProgress, simulatedProgressAtTrigger, realBuildingId,
                activeWorldTaskId, lastProbeResult, 0L, 0L);
    }

    public SimulatedBuildingRecord {
        // These defaults match the fallbacks load uses for the enums and the dimension, so a
        // record built with nulls and one loaded from an incomplete tag end in the same states.
        templateId = templateId == null ? "" : templateId;
        dimension = dimension == null ? ResourceKey.create(Registries.DIMENSION, Level.OVERWORLD.location()) : dimension;
        // A missing placement becomes one at BlockPos.ZERO in chunk 0, 0 with an empty set, so
        // save can always call placement.save().
        placement = placement == null
                ? new SimulatedBuildingPlacement(BlockPos.ZERO, 0, BlockPos.ZERO, BlockPos.ZERO,
                        new ChunkPos(0, 0), Set.of())
                : placement;
        placementSource = placementSource == null ? PlacementSource.AUTO_SYSTEM : placementSource;
        probeState = probeState == null ? ProbeState.UNPROBED : probeState;
        materializationState = materializationState == null ? MaterializationState.NOT_MATERIALIZED : materializationState;
        buildState = buildState == null ? BuildState.PLANNED : buildState;
        progressAuthority = progressAuthority == null ? ProgressAuthority.SIMULATION : progressAuthority;
        // The tag is copied on the way in and the accessor below copies on the way out, so a
        // CompoundTag held by a caller can't change a stored record's diagnostics.
        if (lastProbeResult != null) {
            lastProbeResult = lastProbeResult.copy();
        }
    }

    /**
     * Only realBuildingId and lastStateChangeTime change; states and progress are kept, so binding
     * alone does not mark the building materialized.
     */
    public SimulatedBuildingRecord withWorldBinding(UUID buildingId, long now) {
        return new SimulatedBuildingRecord(simulationBuildingId, templateId, dimension, placement,
                placementSource, probeState, materializationState, buildState, progressAuthority,
                simulatedProgress, materializedProgress, effectiveProgress,
                simulatedProgressAtTrigger, buildingId, activeWorldTaskId, lastProbeResult,
                createdAt, now);
    }

    /**
     * Removal clears both world ids and zeroes materialized and effective progress but keeps
     * simulatedProgress; example: simulated 0.6 and effective 0.9 become simulated 0.6 and
     * effective 0.
     */
    public SimulatedBuildingRecord worldRemoved(long now) {
        return new SimulatedBuildingRecord(simulationBuildingId, templateId, dimension, placement,
                placementSource, probeState, MaterializationState.WORLD_REMOVED,
                BuildState.DESTROYED, ProgressAuthority.WORLD_TASK_LIVE, simulatedProgress, 0F,
                0F, simulatedProgressAtTrigger, null, null, lastProbeResult, createdAt, now);
    }

    /** Drops the world binding and returns to simulation progress, waiting for a player trigger. */
    public SimulatedBuildingRecord withoutUnfinishedWorld(long now) {
        // Effective progress falls back to simulated progress because authority returns to
        // SIMULATION; example: simulated 0.4, materialized 0.7, effective 0.7 become 0.4, 0 and
        // 0.4, and simulatedProgressAtTrigger is kept.
        return new SimulatedBuildingRecord(simulationBuildingId, templateId, dimension, placement,
                placementSource, probeState, MaterializationState.WAITING_PLAYER_TRIGGER,
                BuildState.PLANNED, ProgressAuthority.SIMULATION, simulatedProgress, 0F,
                simulatedProgress, simulatedProgressAtTrigger, null, null, lastProbeResult,
                createdAt, now);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("simulationBuildingId", simulationBuildingId);
        tag.putString("templateId", templateId);
        // The dimension is stored as its location string and parsed back in load.
        tag.putString("dimension", dimension.location().toString());
        tag.put("placement", placement.save());
        // Enums are stored by name, which readEnum turns back into constants with Enum.valueOf.
        tag.putString("placementSource", placementSource.name());
        tag.putString("probeState", probeState.name());
        tag.putString("materializationState", materializationState.name());
        tag.putString("buildState", buildState.name());
        tag.putString("progressAuthority", progressAuthority.name());
        tag.putFloat("simulatedProgress", simulatedProgress);
        tag.putFloat("materializedProgress", materializedProgress);
        tag.putFloat("effectiveProgress", effectiveProgress);
        tag.putFloat("simulatedProgressAtTrigger", simulatedProgressAtTrigger);
        // Null ids are left out rather than written, and load reads an absent key back as null.
        if (realBuildingId != null) tag.putUUID("realBuildingId", realBuildingId);
        if (activeWorldTaskId != null) tag.putUUID("activeWorldTaskId", activeWorldTaskId);
        if (lastProbeResult != null) {
            tag.put("lastProbeResult", lastProbeResult.copy());
        }
        tag.putLong("createdAt", createdAt);
        tag.putLong("lastStateChangeTime", lastStateChangeTime);
        return tag;
    }

    public static SimulatedBuildingRecord load(CompoundTag tag) {
        // A dimension string that doesn't parse falls back to the overworld instead of failing the
        // load.
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString("dimension"));
        return new SimulatedBuildingRecord(
                tag.getUUID("simulationBuildingId"),
                tag.getString("templateId"),
                ResourceKey.create(Registries.DIMENSION,
                        dimensionId != null ? dimensionId : Level.OVERWORLD.location()),
                SimulatedBuildingPlacement.load(tag.getCompound("placement")),
                readEnum(tag, "placementSource", PlacementSource.class, PlacementSource.AUTO_SYSTEM),
                readEnum(tag, "probeState", ProbeState.class, ProbeState.UNPROBED),
                readEnum(tag, "materializationState", MaterializationState.class,
                        MaterializationState.NOT_MATERIALIZED),
                readEnum(tag, "buildState", BuildState.class, BuildState.PLANNED),
                readEnum(tag, "progressAuthority", ProgressAuthority.class, ProgressAuthority.SIMULATION),
                tag.getFloat("simulatedProgress"),
                tag.getFloat("materializedProgress"),
                tag.getFloat("effectiveProgress"),
                tag.getFloat("simulatedProgressAtTrigger"),
                tag.hasUUID("realBuildingId") ? tag.getUUID("realBuildingId") : null,
                tag.hasUUID("activeWorldTaskId") ? tag.getUUID("activeWorldTaskId") : null,
                tag.contains("lastProbeResult", Tag.TAG_COMPOUND)
                        ? tag.getCompound("lastProbeResult") : null,
                tag.contains("createdAt", Tag.TAG_LONG) ? tag.getLong("createdAt") : 0L,
                tag.contains("lastStateChangeTime", Tag.TAG_LONG) ? tag.getLong("lastStateChangeTime") : 0L);
    }

    /**
     * Returns the fallback for a missing or empty name and for a name matching no constant, so an
     * unknown stored value never stops a record from loading.
     */
    private static <E extends Enum<E>> E readEnum(CompoundTag tag, String key,
                                                   Class<E> enumClass, E fallback) {
        String name = tag.getString(key);
        if (name == null || name.isEmpty()) return fallback;
        try {
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /** Returns a defensive copy of the optional probe diagnostics. */
    public CompoundTag lastProbeResult() {
        return lastProbeResult == null ? null : lastProbeResult.copy();
    }
}
