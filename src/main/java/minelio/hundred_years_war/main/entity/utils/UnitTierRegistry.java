/*
 * Translates per-entity equipment levels into public unit tiers and back. The levels come from
 * registerTier calls and are kept in TIERS_BY_ENTITY. The level-to-tier mapping comes from a JSON
 * layout that is read once from the classpath when the class initialises, and any level missing
 * from the layout maps to itself. getSupportedTiers reduces the registered levels to one
 * representative (lowest) level per tier, and most other lookups build on it. Results therefore
 * depend on which registerTier calls have already run.
 */
package minelio.hundred_years_war.main.entity.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * Game-facing equipment tiers. Equipment levels registered per entity are
 * mapped to public unit tiers through the unit tier layout.
 */
public final class UnitTierRegistry {
private static final int[] DEFAULT_TIERS = {0};

/**
 * The shape is {entityId: {levelString: tier}}. On any load failure it is an empty object, which
 * turns every getUnitTier call into an identity mapping.
 */
private static final JsonObject UNIT_TIERS = loadUnitTiers();

private static JsonObject loadUnitTiers() {
    try (var stream = UnitTierRegistry.class.getResourceAsStream("/assets/hundred_years_war/hyw/unit_tiers.json")) {
        if (stream == null) {
            throw new IllegalStateException("Missing unit_tiers.json");
        }
        try (var reader = new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8)) {
            JsonObject layout = new Gson().fromJson(reader, JsonObject.class);
            if (layout == null) {
                throw new IllegalStateException("Empty unit_tiers.json");
            }
            return layout;
        }
    } catch (Exception exception) {
        HywLogger.LOGGER.error("Unable to load unit tier layout", exception);
        return new JsonObject();
    }
}

/**
 * A null type skips the layout and returns the level unchanged; otherwise the entity's registry id
 * string is the layout key.
 */
public static int getUnitTier(EntityType<?> type, int equipmentLevel) {
    return type == null
            ? equipmentLevel
            : getUnitTier(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString(), equipmentLevel);
}

public static int getUnitTier(String entityId, int equipmentLevel) {
    JsonObject levels = UNIT_TIERS.getAsJsonObject(entityId);
    String key = Integer.toString(equipmentLevel);
    // Example: a layout entry {"2": 1} turns level 2 into tier 1, while level 3, being absent,
    // stays 3.
    return levels != null && levels.has(key) ? levels.get(key).getAsInt() : equipmentLevel;
}

/**
 * Converts each representative level back to its tier. With registered levels {1,2,3,4} and a
 * layout of 1→1, 2→1, 3→2, 4→3, this gives [1, 2, 3].
 */
public static int[] getSupportedUnitTiers(EntityType<?> type) {
    return Arrays.stream(getSupportedTiers(type))
        .map(level -> getUnitTier(type, level))
        .distinct()
        .sorted()
        .toArray();
}

/**
 * Scans representatives in tier order, so the lowest registered level with that tier wins. A tier
 * with no match falls back to the first representative: tier 9 in the example above yields level
 * 1.
 */
public static int getEquipmentLevelForTier(EntityType<?> type, int tier) {
    for (int level : getSupportedTiers(type)) {
        if (getUnitTier(type, level) == tier) {
            return level;
        }
    }
    return getDefaultTier(type);
}

public static int getAppearanceLevel(EntityType<?> type, int equipmentLevel) {
    int active = getActiveEquipmentLevel(type, equipmentLevel);
    // Reports 0 only when the active level is 4 and its tier is 1; every other active level passes
    // through.
    return active == 4 && getUnitTier(type, active) == 1 ? 0 : active;
}

/**
 * Maps a supported equipment level to the representative equipment level of
 * its unit tier; unsupported levels are returned unchanged.
 */
public static int getActiveEquipmentLevel(EntityType<?> type, int equipmentLevel) {
    if (!supportsTier(type, equipmentLevel)) {
        return equipmentLevel;
    }
    // With the example layout, level 2 (tier 1) becomes level 1, the lowest level sharing that
    // tier.
    return getEquipmentLevelForTier(type, getUnitTier(type, equipmentLevel));
}
    /**
     * Registered equipment levels per entity type, keyed by reference identity. TreeSet keeps them
     * ascending and drops duplicates.
     */
    private static final Map<EntityType<?>, NavigableSet<Integer>> TIERS_BY_ENTITY = new IdentityHashMap<>();

    private UnitTierRegistry() {
    }

    public static void registerTier(EntityType<?> entityType, int tier) {
        // Null types and negative levels are silently ignored, so any key present in the map
        // always holds a non-empty set.
        if (entityType == null || tier < 0) {
            return;
        }
        TIERS_BY_ENTITY.computeIfAbsent(entityType, ignored -> new TreeSet<>()).add(tier);
    }

    public static boolean hasRegisteredTiers(EntityType<?> entityType) {
        return entityType != null && TIERS_BY_ENTITY.containsKey(entityType);
    }

    /** One representative equipment level per public tier, ordered by tier. */
    public static int[] getSupportedTiers(EntityType<?> entityType) {
        var tiers = TIERS_BY_ENTITY.get(entityType);
        if (tiers == null || tiers.isEmpty()) {
            // A copy is returned so callers cannot alter the shared DEFAULT_TIERS array;
            // unregistered types therefore report level 0 only.
            return Arrays.copyOf(DEFAULT_TIERS, DEFAULT_TIERS.length);
        }
        var publicTiers = new TreeMap<Integer, Integer>();
        for (int level : tiers) {
            // Levels iterate in ascending order and putIfAbsent keeps the first, so each tier
            // keeps its lowest level. The TreeMap orders the result by tier: {1:1, 2:3, 3:4}
            // returns [1, 3, 4].
            publicTiers.putIfAbsent(getUnitTier(entityType, level), level);
        }
        return publicTiers.values().stream().mapToInt(Integer::intValue).toArray();
    }

    /** First supported tier, or 0 when there is none. */
    public static int getDefaultTier(EntityType<?> entityType) {
        int[] tiers = getSupportedTiers(entityType);
        return tiers.length == 0 ? 0 : tiers[0];
    }

    public static boolean supportsTier(EntityType<?> entityType, int tier) {
        var registered = TIERS_BY_ENTITY.get(entityType);
        // Checks the raw registered levels, not tiers; an unregistered type supports only 0.
        return registered != null && !registered.isEmpty()
                ? registered.contains(tier)
                : tier == 0;
    }

    public static int normalizeTier(EntityType<?> entityType, int tier) {
        if (supportsTier(entityType, tier)) {
            return tier;
        }
        // Unsupported values fall back to the representative level of the lowest tier.
        int[] tiers = getSupportedTiers(entityType);
        return tiers.length == 0 ? 0 : tiers[0];
    }

    /**
     * Converts a legacy equipment level to a registered tier, with special
     * cases for some units.
     */
    public static int normalizeLegacyEquipmentLevel(EntityType<?> entityType, int legacyEquipmentLevel) {
        if (entityType != null) {
            String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString();
            if ("hundred_years_war:french_royal_knight".equals(entityId)) {
                // Levels 2 to 4 shift down by one (3 becomes 2); anything else becomes 1, without
                // checking registration.
                return legacyEquipmentLevel >= 2 && legacyEquipmentLevel <= 4 ? legacyEquipmentLevel - 1 : 1;
            }
            if (("hundred_years_war:english_armored_knight".equals(entityId)
                            || "hundred_years_war:french_shieldman".equals(entityId))
                    && supportsTier(entityType, 2)) {
                // These two types map every legacy level to 2 whenever 2 is registered.
                return 2;
            }
        }
        var registered = TIERS_BY_ENTITY.get(entityType);
        // Uses the raw registered levels in ascending order rather than the per-tier
        // representatives.
        int[] tiers = registered == null || registered.isEmpty()
            ? DEFAULT_TIERS
            : registered.stream().mapToInt(Integer::intValue).toArray();
        if (tiers.length == 1) {
            // With a single candidate, that level is returned whatever the input.
            return tiers[0];
        }
        for (int tier : tiers) {
            // Legacy levels sit one above the registered ones: with {0, 1, 2}, legacy 2 returns 1.
            if (legacyEquipmentLevel == tier + 1) {
                return tier;
            }
        }
        // Reached when nothing matches, such as legacy 0 above; supported inputs come back
        // unchanged and others go to the first representative.
        return normalizeTier(entityType, legacyEquipmentLevel);
    }
}
