/*
 * Immutable record holding everything one placement probe needs: the template id, dimension,
 * placement, source, probe kind, check switches, burial bounds, support depth, frozen check
 * positions, per-chunk terrain modes, template attributes and terrain basis. The compact
 * constructor replaces nulls with defaults, clamps and orders the burial bounds, and copies every
 * collection into an unmodifiable one. The shorter constructors chain into it with empty
 * attributes and the LOCAL_WORLD basis. save writes the record to NBT, and load reads the same
 * keys back through the canonical constructor, so that loaded contexts get the same normalisation.
 */
package minelio.hundred_years_war.main.generation.probe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;

/**
 * Immutable probe input for one placement evaluation.
 *
 * <p>Position sets, chunk modes and template attributes are frozen copies.</p>
 */
/*不可变 probe 输入：把一次采样所需的 placement、模式、阈值和冻结的检查位置一起带走。 */
public record ProbeContext(
        String templateId,
        ResourceKey<Level> dimension,
        SimulatedBuildingPlacement placement,
        SimulatedBuildingStates.PlacementSource placementSource,
        ProbeContext.ProbeKind probeKind,
        boolean terrainCheck,

        boolean validateWaterSurface,

        double minBurialRate,

        double maxBurialRate,

        int supportMaxDepth,

        Set<BlockPos> burialCheckPositions,

        Set<BlockPos> waterSurfaceCheckPositions,

        Set<BlockPos> supportColumnCheckPositions,

        Map<Long, TerrainSamplingService.TerrainMode> chunkModes,

        Map<String, JsonElement> templateAttributes,

        ProbeContext.TerrainBasis terrainBasis
) {
    /**
     * Selects which terrain the probe is sampled against; both the shorter constructors and load
     * fall back to LOCAL_WORLD.
     */
    public enum TerrainBasis {
        /*世界种子地形基线。 */
        SEED_BASELINE,
        /*当前世界地形。 */
        LOCAL_WORLD
    }

    public enum ProbeKind {
        /*只做 probe 和 verdict。 */
        PROBE_ONLY,
        /*probe 之后进入建造。 */
        PROBE_THEN_MATERIALIZE
    }

    /**
     * Chains to the canonical constructor with the LOCAL_WORLD terrain basis.
     */
    public ProbeContext(
            String templateId,
            ResourceKey<Level> dimension,
            SimulatedBuildingPlacement placement,
            SimulatedBuildingStates.PlacementSource placementSource,
            ProbeKind probeKind,
            boolean terrainCheck,
            boolean validateWaterSurface,
            double minBurialRate,
            double maxBurialRate,
            int supportMaxDepth,
            Set<BlockPos> burialCheckPositions,
            Set<BlockPos> waterSurfaceCheckPositions,
            Set<BlockPos> supportColumnCheckPositions,
            Map<Long, TerrainSamplingService.TerrainMode> chunkModes,
            Map<String, JsonElement> templateAttributes
    ) {
        this(
                templateId,
                dimension,
                placement,
                placementSource,
                probeKind,
                terrainCheck,
                validateWaterSurface,
                minBurialRate,
                maxBurialRate,
                supportMaxDepth,
                burialCheckPositions,
                waterSurfaceCheckPositions,
                supportColumnCheckPositions,
                chunkModes,
                templateAttributes,
                TerrainBasis.LOCAL_WORLD
        );
    }

    /**
     * Chains through the 15-argument constructor with empty template attributes, which also gives
     * the LOCAL_WORLD basis.
     */
    public ProbeContext(
            String templateId,
            ResourceKey<Level> dimension,
            SimulatedBuildingPlacement placement,
            SimulatedBuildingStates.PlacementSource placementSource,
            ProbeKind probeKind,
            boolean terrainCheck,
            boolean validateWaterSurface,
            double minBurialRate,
            double maxBurialRate,
            int supportMaxDepth,
            Set<BlockPos> burialCheckPositions,
            Set<BlockPos> waterSurfaceCheckPositions,
            Set<BlockPos> supportColumnCheckPositions,
            Map<Long, TerrainSamplingService.TerrainMode> chunkModes
    ) {
        this(
                templateId,
                dimension,
                placement,
                placementSource,
                probeKind,
                terrainCheck,
                validateWaterSurface,
                minBurialRate,
                maxBurialRate,
                supportMaxDepth,
                burialCheckPositions,
                waterSurfaceCheckPositions,
                supportColumnCheckPositions,
                chunkModes,
                Map.of()
        );
    }

    /*Compact constructor：补齐空值默认，规范阈值边界并冻结集合。 */
    public ProbeContext {
        // The null defaults are an empty template id, the overworld, AUTO_SYSTEM as the source and
        // PROBE_ONLY as the kind. This means no accessor other than the collection and attribute
        // maps built below ever returns null.
        templateId = templateId == null ? "" : templateId;
        dimension = dimension == null ? Level.OVERWORLD : dimension;
        // A null placement becomes a placeholder at BlockPos.ZERO with chunk (0,0) and no required
        // chunks, so relatedChunkKeys and save can always dereference it.
        placement = placement == null
                ? new SimulatedBuildingPlacement(BlockPos.ZERO,
                0,
                BlockPos.ZERO,
                BlockPos.ZERO,
                new ChunkPos(0, 0),
                Set.of())
                : placement;
        placementSource = placementSource == null
                ? SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM
                : placementSource;
        probeKind = probeKind == null ? ProbeKind.PROBE_ONLY : probeKind;
        terrainBasis = terrainBasis == null ? TerrainBasis.LOCAL_WORLD : terrainBasis;
        // Both bounds are clamped to [0,1] and swapped if they are reversed. For example, (0.8,
        // 1.5) becomes (0.8, 1.0), and (0.7, 0.3) becomes (0.3, 0.7). The burial check in
        // validation relies on min <= max.
        double clampedMin = clamp01(minBurialRate);
        double clampedMax = clamp01(maxBurialRate);
        if (clampedMin <= clampedMax) {
            minBurialRate = clampedMin;
            maxBurialRate = clampedMax;
        } else {
            minBurialRate = clampedMax;
            maxBurialRate = clampedMin;
        }
        // A negative support depth is raised to 0.
        supportMaxDepth = Math.max(0, supportMaxDepth);
        // The positions are copied here, so later changes to the caller's sets do not reach this
        // record.
        burialCheckPositions = freezePositions(burialCheckPositions);
        waterSurfaceCheckPositions = freezePositions(waterSurfaceCheckPositions);
        supportColumnCheckPositions = freezePositions(supportColumnCheckPositions);
        chunkModes = freezeChunkModes(chunkModes);
        // The attributes are deep-copied JsonElements, so mutating the caller's JSON afterwards
        // leaves this context unchanged.
        templateAttributes = freezeAttributes(templateAttributes);
    }

    /**
     * A chunk with no stored mode is treated as NOISE_SIMULATED.
     */
    public TerrainSamplingService.TerrainMode chunkMode(long chunkKey) {
        return chunkModes.getOrDefault(chunkKey, TerrainSamplingService.TerrainMode.NOISE_SIMULATED);
    }

    /**
     * Returns the anchor chunk key first, followed by the placement's required chunks. Duplicates
     * collapse, for example when the anchor is also listed as required, and the set is read-only.
     */
    public Set<Long> relatedChunkKeys() {
        LinkedHashSet<Long> chunkKeys = new LinkedHashSet<>();
        chunkKeys.add(placement.anchorChunk().toLong());
        chunkKeys.addAll(placement.requiredChunks());
        return Collections.unmodifiableSet(chunkKeys);
    }

    /**
     * Enums are stored by name, the template attributes as one JSON string, the position sets as
     * packed long arrays, and the chunk modes as a list of chunkKey/mode compounds. load reads
     * exactly these keys.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("templateId", templateId);
        tag.putString("dimension", dimension.location().toString());
        tag.put("placement", placement.save());
        tag.putString("placementSource", placementSource.name());
        tag.putString("probeKind", probeKind.name());
        tag.putString("terrainBasis", terrainBasis.name());
        tag.putBoolean("terrainCheck", terrainCheck);
        tag.putBoolean("validateWaterSurface", validateWaterSurface);
        tag.putDouble("minBurialRate", minBurialRate);
        tag.putDouble("maxBurialRate", maxBurialRate);
        tag.putInt("supportMaxDepth", supportMaxDepth);

        JsonObject attributes = new JsonObject();
        // Each stored JsonElement is added into one JSON object, which is then written as its
        // string form under templateAttributes.
        templateAttributes.forEach(attributes::add);
        tag.putString("templateAttributes", attributes.toString());

        tag.putLongArray("burialCheckPositions", burialCheckPositions.stream().mapToLong(BlockPos::asLong).toArray());
        tag.putLongArray("waterSurfaceCheckPositions", waterSurfaceCheckPositions.stream().mapToLong(BlockPos::asLong).toArray());
        tag.putLongArray("supportColumnCheckPositions", supportColumnCheckPositions.stream().mapToLong(BlockPos::asLong).toArray());

        ListTag chunkModeList = new ListTag();
        for (Map.Entry<Long, TerrainSamplingService.TerrainMode> entry : chunkModes.entrySet()) {
            CompoundTag chunkTag = new CompoundTag();
            chunkTag.putLong("chunkKey", entry.getKey());
            chunkTag.putString("mode", entry.getValue().name());
            chunkModeList.add(chunkTag);
        }
        tag.put("chunkModes", chunkModeList);
        return tag;
    }

    /**
     * A null tag yields a default context with no placement, both checks off, burial bounds [0,1]
     * and no positions, modes or attributes.
     */
    public static ProbeContext load(CompoundTag tag) {
        if (tag == null) {
            return new ProbeContext(
                    "",
                    Level.OVERWORLD,
                    null,
                    SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM,
                    ProbeKind.PROBE_ONLY,
                    false,
                    false,
                    0.0D,
                    1.0D,
                    0,
                    Set.of(),
                    Set.of(),
                    Set.of(),
                    Map.of()
            );
        }

        Map<Long, TerrainSamplingService.TerrainMode> chunkModes = new LinkedHashMap<>();
        // A stored mode name that no longer matches a TerrainMode constant is read back as
        // NOISE_SIMULATED rather than failing the load.
        ListTag chunkModeList = tag.getList("chunkModes", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < chunkModeList.size(); i++) {
            CompoundTag chunkTag = chunkModeList.getCompound(i);
            String modeName = chunkTag.getString("mode");
            TerrainSamplingService.TerrainMode mode;
            try {
                mode = TerrainSamplingService.TerrainMode.valueOf(modeName);
            } catch (IllegalArgumentException ignored) {
                mode = TerrainSamplingService.TerrainMode.NOISE_SIMULATED;
            }
            chunkModes.put(chunkTag.getLong("chunkKey"), mode);
        }

        // A dimension string that tryParse cannot turn into a ResourceLocation falls back to the
        // overworld key.
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString("dimension"));
        // Reconstruction goes through the canonical constructor, so loaded values are clamped and
        // frozen exactly like freshly built ones. An unknown source, kind or basis name falls back
        // through readEnum.
        return new ProbeContext(
                tag.getString("templateId"),
                ResourceKey.create(Registries.DIMENSION, dimensionId == null ? Level.OVERWORLD.location() : dimensionId),
            SimulatedBuildingPlacement.load(tag.getCompound("placement")),
                readEnum(tag.getString("placementSource"), SimulatedBuildingStates.PlacementSource.class, SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM),
                readEnum(tag.getString("probeKind"), ProbeKind.class, ProbeKind.PROBE_ONLY),
                tag.getBoolean("terrainCheck"),
                tag.getBoolean("validateWaterSurface"),
                tag.getDouble("minBurialRate"),
                tag.getDouble("maxBurialRate"),
                tag.getInt("supportMaxDepth"),
                thawPositions(tag.getLongArray("burialCheckPositions")),
                thawPositions(tag.getLongArray("waterSurfaceCheckPositions")),
                thawPositions(tag.getLongArray("supportColumnCheckPositions")),
                chunkModes,
                readAttributes(tag),
                readEnum(tag.getString("terrainBasis"), TerrainBasis.class, TerrainBasis.LOCAL_WORLD)
        );
    }

    /**
     * Entries with a null key or value are dropped, the rest are deep-copied in insertion order,
     * and the result is read-only. A null or empty input gives an empty map.
     */
    private static Map<String, JsonElement> freezeAttributes(Map<String, JsonElement> attributes) {
        if (attributes == null || attributes.isEmpty()) {
            return Map.of();
        }
        Map<String, JsonElement> copy = new LinkedHashMap<>();
        attributes.forEach((key, value) -> {
            if (key != null && value != null) {
                copy.put(key, value.deepCopy());
            }
        });
        return Collections.unmodifiableMap(copy);
    }

    /**
     * When the key is absent the result is an empty map. Otherwise the stored string is parsed
     * with Gson and must be a JSON object; Gson's parse or cast exceptions are not caught here and
     * propagate out of load. The mutable map returned here is frozen by the constructor.
     */
    private static Map<String, JsonElement> readAttributes(CompoundTag tag) {
        if (!tag.contains("templateAttributes", Tag.TAG_STRING)) {
            return Map.of();
        }
        JsonObject attributes = JsonParser.parseString(tag.getString("templateAttributes")).getAsJsonObject();
        Map<String, JsonElement> result = new LinkedHashMap<>();
        attributes.entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        return result;
    }

    /*复制位置集合：跳过 null，可变坐标转成不可变坐标，结果不可修改。 */
    private static Set<BlockPos> freezePositions(Set<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) {
            return Set.of();
        }
        // Insertion order is kept, and a mutable position is converted to an immutable copy so
        // that it cannot change after it is stored.
        LinkedHashSet<BlockPos> frozen = new LinkedHashSet<>(positions.size());
        for (BlockPos pos : positions) {
            if (pos == null) {
                continue;
            }
            frozen.add(pos instanceof BlockPos.MutableBlockPos ? pos.immutable() : pos);
        }
        return Collections.unmodifiableSet(frozen);
    }

    /**
     * Decodes the packed longs written by save using BlockPos.of. Equal positions collapse, and
     * the returned set is read-only.
     */
    private static Set<BlockPos> thawPositions(long[] encodedPositions) {
        if (encodedPositions == null || encodedPositions.length == 0) {
            return Set.of();
        }
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>(encodedPositions.length);
        for (long encodedPosition : encodedPositions) {
            positions.add(BlockPos.of(encodedPosition));
        }
        return Collections.unmodifiableSet(positions);
    }

    /*复制区块模式映射，丢弃空键或空值的条目。 */
    private static Map<Long, TerrainSamplingService.TerrainMode> freezeChunkModes(Map<Long, TerrainSamplingService.TerrainMode> chunkModes) {
        if (chunkModes == null || chunkModes.isEmpty()) {
            return Map.of();
        }
        // Insertion order of the remaining entries is kept, so save writes the chunk modes in the
        // same order the caller supplied them.
        LinkedHashMap<Long, TerrainSamplingService.TerrainMode> frozen = new LinkedHashMap<>();
        for (Map.Entry<Long, TerrainSamplingService.TerrainMode> entry : chunkModes.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            frozen.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(frozen);
    }


    /*burial rate 阈值统一钳到 [0,1]。 */
    private static double clamp01(double value) {
        // For example, -0.2 becomes 0.0, 1.3 becomes 1.0, and 0.45 is kept as it is.
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Returns the fallback for a null or empty name and for a name with no matching constant, so
     * an unknown or blank saved value never makes load throw.
     */
    private static <E extends Enum<E>> E readEnum(String name, Class<E> enumClass, E fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        try {
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
