/*
 * Saved state of one hidden generation region: the simulated building it materializes, its
 * dimension and phase, the placement, the chunks hidden from players until it is done, the
 * simulation progress frozen when the world took over, the world building and task once they exist,
 * and its timestamps. save and load round-trip every field, leaving null ids out.
 */
package minelio.hundred_years_war.main.generation.materialization;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;

/** Immutable generation region record. */
public record HYWGenerationRegionRecord(
        UUID regionId,
        UUID simulationBuildingId,
        ResourceKey<Level> dimension,
        RegionPhase phase,
        SimulatedBuildingPlacement placement,
        Set<Long> hiddenChunks,
        float frozenSimulationProgress,
        UUID realBuildingId,
        UUID activeWorldTaskId,
        long createdAt,
        long updatedAt) {

    public HYWGenerationRegionRecord {
        dimension = dimension == null ? Level.OVERWORLD : dimension;
        phase = phase == null ? RegionPhase.PROBING_HIDDEN : phase;
        hiddenChunks = hiddenChunks == null
                ? Set.of()
                : java.util.Collections.unmodifiableSet(new LinkedHashSet<>(hiddenChunks));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Region", regionId);
        if (simulationBuildingId != null) tag.putUUID("Simulation", simulationBuildingId);
        tag.putString("Dimension", dimension.location().toString());
        tag.putString("Phase", phase.name());
        if (placement != null) tag.put("Placement", placement.save());
        tag.putLongArray("Hidden", hiddenChunks.stream().mapToLong(Long::longValue).toArray());
        tag.putFloat("FrozenProgress", frozenSimulationProgress);
        if (realBuildingId != null) tag.putUUID("Building", realBuildingId);
        if (activeWorldTaskId != null) tag.putUUID("Task", activeWorldTaskId);
        tag.putLong("CreatedAt", createdAt);
        tag.putLong("UpdatedAt", updatedAt);
        return tag;
    }

    /** An unknown phase loads as PROBING_HIDDEN and an unparsable dimension as the overworld. */
    public static HYWGenerationRegionRecord load(CompoundTag tag) {
        RegionPhase phase;
        try {
            phase = RegionPhase.valueOf(tag.getString("Phase"));
        } catch (IllegalArgumentException unknown) {
            phase = RegionPhase.PROBING_HIDDEN;
        }
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
        Set<Long> hidden = new LinkedHashSet<>();
        for (long key : tag.getLongArray("Hidden")) hidden.add(key);
        return new HYWGenerationRegionRecord(
                tag.getUUID("Region"),
                tag.hasUUID("Simulation") ? tag.getUUID("Simulation") : null,
                dimension == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, dimension),
                phase,
                tag.contains("Placement") ? SimulatedBuildingPlacement.load(tag.getCompound("Placement")) : null,
                hidden,
                tag.getFloat("FrozenProgress"),
                tag.hasUUID("Building") ? tag.getUUID("Building") : null,
                tag.hasUUID("Task") ? tag.getUUID("Task") : null,
                tag.getLong("CreatedAt"),
                tag.getLong("UpdatedAt"));
    }
}
