/*
 * Loads one recruitment table per RecruitmentCategory from bundled JSON, merges optional
 * compatibility overlays into it when those mods are loaded, registers race translation keys, and
 * caches the result in a static map keyed by category id. Lookups start loadAllConfigs lazily if
 * nothing is loaded yet. They then read a category's unit types either from the per-race layout
 * (races, then categories, then unit lists) or, when there are no races, from the flat unitTypes
 * map. Levels that contain disabled entities are hidden everywhere, and canPlayerRecruit also
 * checks conditions and the experience cost.
 */
package minelio.hundred_years_war.main.recruitment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.HywRaceRegistry;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;
import minelio.hundred_years_war.main.utils.TaczIntegration;

public class RecruitmentConfigManager {
    public static final String DEFAULT_RACE_ID = "mercenary";
    private static final Logger LOGGER = HywLogger.LOGGER;
    /**
     * Every load, install and clear swaps in a new map instead of emptying the old one, so a map
     * passed to installConfigs is used exactly as given.
     */
    private static volatile Map<String, RecruitmentConfig> cachedConfigs = new HashMap<>();
    /**
     * Guards the lazy load in getAvailableUnitTypes and getUnitTypeConfig. loadAllConfigs sets it
     * only after every category has been stored, and installConfigs sets it directly.
     */
    private static boolean isLoaded = false;
    /**
     * Besides parsing resources, this instance deep-copies level configs through a JSON round trip
     * in getAvailableUnitTypes.
     */
    private static final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    public static void loadAllConfigs() {
        LOGGER.info("Loading recruitment configs...");
        cachedConfigs = new HashMap<>();

        // Every category gets an entry, even when its resource is missing or broken, because
        // loadCategoryConfig falls back to an empty config.
        for (RecruitmentCategory category : RecruitmentCategory.values()) {
            loadCategoryConfig(category);
        }

        isLoaded = true;
        LOGGER.info("Finished loading recruitment configs");
    }

    private static void loadCategoryConfig(RecruitmentCategory category) {
        // For a category whose getId returns X, this reads
        // /assets/hundred_years_war/recruitment/X.json from the classpath.
        String configPath = "/assets/hundred_years_war/recruitment/" + category.getId() + ".json";

        RecruitmentConfig config = readConfig(configPath, true);

        // A null here means the file is missing, is invalid JSON or failed to read. An empty
        // config still gives the overlays something to merge into.
        if (config == null) {
            config = new RecruitmentConfig();
        }

        // Overlays are merged before registerConfiguredRaces so that races added only by an
        // overlay also get their translation keys registered. Both overlays append to the same
        // lists, so Iron's Spellbooks entries come before TACZ entries.
        applyCompatOverlay(config, category.getId(), "irons_spellbooks", IronsSpellbooksIntegration.isModLoaded());
        applyCompatOverlay(config, category.getId(), "tacz", TaczIntegration.isModLoaded());
        registerConfiguredRaces(config);

        cachedConfigs.put(category.getId(), config);
        LOGGER.info("Loaded config: {}", category.getId());
    }

    public static void reloadConfigs() {
        LOGGER.info("Reloading recruitment configs...");
        // clearConfigs resets isLoaded to false. loadAllConfigs sets it back to true once every
        // category is loaded again.
        clearConfigs();
        loadAllConfigs();
    }

    /**
     * Setting isLoaded stops the next lookup from lazily reloading from resources and discarding
     * this map.
     */
    public static void installConfigs(Map<String, RecruitmentConfig> configs) {
        cachedConfigs = configs;
        isLoaded = true;
    }

    public static void clearConfigs() {
        cachedConfigs = new HashMap<>();
        isLoaded = false;
    }

    /**
     * Builds new UnitTypeConfig objects, so the cached tree is not touched. Only levels whose
     * units are all enabled are kept, and a unit type with no such level is left out entirely. A
     * missing category gives an empty list.
     */
    public static List<RecruitmentConfig.UnitTypeConfig> getAvailableUnitTypes(Player player, RecruitmentCategory category) {
        if (!isLoaded) {
            loadAllConfigs();
        }

        RecruitmentConfig config = cachedConfigs.get(category.getId());
        if (config == null) {
            LOGGER.warn("Recruitment config empty, category id: {}", category.getId());
            return new ArrayList<>();
        }

        List<RecruitmentConfig.UnitTypeConfig> unitTypes = getUnitTypesForCategory(config, category.getId());
        if (unitTypes == null) {
            LOGGER.warn("unitTypes is null, category id: {}", category.getId());
            return new ArrayList<>();
        }

        List<RecruitmentConfig.UnitTypeConfig> availableUnitTypes = new ArrayList<>();

        for (RecruitmentConfig.UnitTypeConfig unitType : unitTypes) {
            RecruitmentConfig.UnitTypeConfig availableUnitType = new RecruitmentConfig.UnitTypeConfig();
            availableUnitType.setId(unitType.getId());
            availableUnitType.setRaceId(normalizeRaceId(unitType.getRaceId()));
            availableUnitType.setTranslationKey(unitType.getTranslationKey());

            List<RecruitmentConfig.ArmyLevelConfig> availableLevels = new ArrayList<>();
            for (RecruitmentConfig.ArmyLevelConfig level : unitType.getLevels()) {
                if (!isLevelEnabled(level)) {
                    continue;
                }

                // The copy is made by serialising to JSON and parsing back. Setting the flags
                // below on this copy leaves the cached level unchanged for other players.
                RecruitmentConfig.ArmyLevelConfig copy = gson.fromJson(gson.toJson(level), RecruitmentConfig.ArmyLevelConfig.class);
                // Recruitable needs both the unit-type unlock and this level's conditions.
                // Formation recruitability does not depend on that; it needs a formation that is
                // present, valid and whose requirements are met.
                copy.setRecruitable(RecruitmentUnlockData.canRecruitUnit(player, unitType) && RecruitmentConditionChecker.checkConditions(player, level));
                copy.setFormationRecruitable(level.getFormation() != null
                        && level.getFormation().valid()
                        && RecruitmentConditionChecker.checkRequirements(player, level.getFormation().requirements));
                availableLevels.add(copy);
            }

            if (!availableLevels.isEmpty()) {
                availableUnitType.setLevels(availableLevels);
                availableUnitTypes.add(availableUnitType);
            }
        }

        LOGGER.info("Category {} available unit types: {}", category.getId(), availableUnitTypes.size());
        return availableUnitTypes;
    }

    /**
     * Returns the first enabled level with this number. A disabled entry with the same number is
     * skipped in favour of a later enabled one. Returns null when the unit type is unknown or no
     * enabled level matches.
     */
    public static RecruitmentConfig.ArmyLevelConfig getArmyLevelConfig(String categoryId, String unitTypeId, int level) {
        RecruitmentConfig.UnitTypeConfig unitType = getUnitTypeConfig(categoryId, unitTypeId);
        if (unitType == null) return null;

        for (RecruitmentConfig.ArmyLevelConfig levelConfig : unitType.getLevels()) {
            if (levelConfig.getLevel() == level && isLevelEnabled(levelConfig)) {
                return levelConfig;
            }
        }
        return null;
    }

    public static boolean canPlayerAccessUnit(Player player, String categoryId, String unitTypeId) {
        RecruitmentConfig.UnitTypeConfig unitType = getUnitTypeConfig(categoryId, unitTypeId);
        // Only the unlock state and at least one enabled level are checked here. Conditions and
        // costs are checked in canPlayerRecruit.
        return unitType != null
                && unitType.getLevels().stream().anyMatch(RecruitmentConfigManager::isLevelEnabled)
                && RecruitmentUnlockData.canRecruitUnit(player, unitType);
    }

    private static boolean isLevelEnabled(RecruitmentConfig.ArmyLevelConfig level) {
        // noneMatch is true for an empty unit list, so a level with no units counts as enabled.
        return level.getUnits().stream().noneMatch(unit -> HywEntityRegistry.isDisabledContent(unit.getEntityType()));
    }

    /**
     * Searches by exact id and the first match wins. If an overlay appends a unit type whose id
     * already exists, the base entry is the one returned.
     */
    private static RecruitmentConfig.UnitTypeConfig getUnitTypeConfig(String categoryId, String unitTypeId) {
        if (!isLoaded) {
            loadAllConfigs();
        }

        RecruitmentConfig config = cachedConfigs.get(categoryId);
        if (config == null) return null;

        List<RecruitmentConfig.UnitTypeConfig> unitTypes = getUnitTypesForCategory(config, categoryId);
        if (unitTypes == null) return null;

        for (RecruitmentConfig.UnitTypeConfig unitType : unitTypes) {
            if (unitType.getId().equals(unitTypeId)) {
                return unitType;
            }
        }
        return null;
    }

    /**
     * Checks run in this order: the level exists and is enabled, the unit type is unlocked, then
     * creative players skip conditions and cost. Experience is only compared here and is not
     * deducted.
     */
    public static boolean canPlayerRecruit(Player player, String categoryId, String unitTypeId, int level) {
        RecruitmentConfig.ArmyLevelConfig armyConfig = getArmyLevelConfig(categoryId, unitTypeId, level);
        if (armyConfig == null) return false;
        if (!canPlayerAccessUnit(player, categoryId, unitTypeId)) return false;

        if (player.isCreative()) return true;

        if (!RecruitmentConditionChecker.checkConditions(player, armyConfig)) {
            return false;
        }

        int playerExp = getTotalExperience(player);
        if (playerExp < armyConfig.getExpCost()) {
            return false;
        }

        return true;
    }

    private static int getTotalExperience(Player player) {
        // The fraction of the current level is truncated. For example, at level 5 (55 points
        // total) with progress 0.5 and 17 points needed for the next level, this gives 8 + 55 =
        // 63.
        int currentExp = (int)(player.experienceProgress * player.getXpNeededForNextLevel()) +
                getTotalExperienceForLevel(player.experienceLevel);
        return currentExp;
    }

    // Total experience points needed to reach the given level, per level bracket.
    private static int getTotalExperienceForLevel(int level) {
        if (level < 0) return 0;
        // For example, level 16 gives 256 + 96 = 352.
        if (level <= 16) {
            return level * level + 6 * level;
        } else if (level <= 31) {
            // For example, level 17 gives (int)(722.5 - 688.5 + 360) = 394.
            return (int)(2.5 * level * level - 40.5 * level + 360.0);
        } else {
            // For example, level 32 gives (int)(4608 - 5200 + 2220) = 1628.
            return (int)(4.5 * level * level - 162.5 * level + 2220.0);
        }
    }

    public static List<RecruitmentCategory> getAllCategories() {
        // Returns a fixed-size list backed by a fresh copy of the enum values, so adding or
        // removing elements throws.
        return Arrays.asList(RecruitmentCategory.values());
    }

    public static String normalizeRaceId(String raceId) {
        return HywRaceRegistry.normalizeRaceId(raceId);
    }

    /**
     * Returns null when the resource is missing, the JSON is invalid or reading fails. An empty
     * document, for which Gson yields null, becomes an empty config instead. Overlays pass
     * warnIfMissing as false because they are optional.
     */
    private static RecruitmentConfig readConfig(String configPath, boolean warnIfMissing) {
        try (InputStream is = RecruitmentConfigManager.class.getResourceAsStream(configPath)) {
            if (is == null) {
                if (warnIfMissing) {
                    LOGGER.warn("Recruitment config not found: {}", configPath);
                }
                return null;
            }
            Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            RecruitmentConfig config = gson.fromJson(reader, RecruitmentConfig.class);
            return config != null ? config : new RecruitmentConfig();
        } catch (JsonParseException e) {
            LOGGER.error("Invalid recruitment config JSON: {}", configPath, e);
        } catch (IOException e) {
            LOGGER.error("Failed to load recruitment config: {}", configPath, e);
        }
        return null;
    }

    private static void applyCompatOverlay(RecruitmentConfig config, String categoryId, String modId, boolean enabled) {
        if (!enabled) {
            return;
        }

        // For example, with modId tacz and a category whose id is X, the path is
        // /assets/hundred_years_war/recruitment/compat/tacz/X.json.
        String compatPath = "/assets/hundred_years_war/recruitment/compat/" + modId + "/" + categoryId + ".json";
        RecruitmentConfig compatConfig = readConfig(compatPath, false);
        if (compatConfig == null) {
            return;
        }

        mergeConfig(config, compatConfig);
    }

    /**
     * The merge only adds and never replaces. Unit lists are appended per category, unknown races
     * are inserted as the overlay's own objects, and an existing race gains a translation key only
     * when its own key is blank.
     */
    private static void mergeConfig(RecruitmentConfig target, RecruitmentConfig overlay) {
        if (target == null || overlay == null) {
            return;
        }

        if (overlay.getUnitTypes() != null && !overlay.getUnitTypes().isEmpty()) {
            Map<String, List<RecruitmentConfig.UnitTypeConfig>> targetUnitTypes = target.getUnitTypes();
            if (targetUnitTypes == null) {
                targetUnitTypes = new LinkedHashMap<>();
                target.setUnitTypes(targetUnitTypes);
            }
            mergeUnitTypeMap(targetUnitTypes, overlay.getUnitTypes());
        }

        if (overlay.getRaces() != null && !overlay.getRaces().isEmpty()) {
            Map<String, RecruitmentConfig.RaceConfig> targetRaces = target.getRaces();
            if (targetRaces == null) {
                targetRaces = new LinkedHashMap<>();
                target.setRaces(targetRaces);
            }

            for (Map.Entry<String, RecruitmentConfig.RaceConfig> entry : overlay.getRaces().entrySet()) {
                String raceId = entry.getKey();
                RecruitmentConfig.RaceConfig overlayRace = entry.getValue();
                if (overlayRace == null) {
                    continue;
                }

                RecruitmentConfig.RaceConfig targetRace = targetRaces.get(raceId);
                if (targetRace == null) {
                    targetRaces.put(raceId, overlayRace);
                    continue;
                }

                if ((targetRace.getTranslationKey() == null || targetRace.getTranslationKey().isBlank())
                        && overlayRace.getTranslationKey() != null && !overlayRace.getTranslationKey().isBlank()) {
                    targetRace.setTranslationKey(overlayRace.getTranslationKey());
                }

                Map<String, List<RecruitmentConfig.UnitTypeConfig>> targetCategories = targetRace.getCategories();
                // This creates an empty categories map on an existing race even when the overlay
                // race has no categories.
                if (targetCategories == null) {
                    targetCategories = new LinkedHashMap<>();
                    targetRace.setCategories(targetCategories);
                }
                if (overlayRace.getCategories() != null && !overlayRace.getCategories().isEmpty()) {
                    mergeUnitTypeMap(targetCategories, overlayRace.getCategories());
                }
            }
        }
    }

    private static void mergeUnitTypeMap(Map<String, List<RecruitmentConfig.UnitTypeConfig>> target,
                                         Map<String, List<RecruitmentConfig.UnitTypeConfig>> overlay) {
        for (Map.Entry<String, List<RecruitmentConfig.UnitTypeConfig>> entry : overlay.entrySet()) {
            // Null or empty overlay lists are skipped, so they never add empty category keys to
            // the target.
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            target.computeIfAbsent(entry.getKey(), ignored -> new ArrayList<>()).addAll(entry.getValue());
        }
    }

    private static void registerConfiguredRaces(RecruitmentConfig config) {
        if (config == null || config.getRaces() == null) {
            return;
        }

        // Race keys are normalised before registration. Races without a non-blank translation key
        // are skipped.
        for (Map.Entry<String, RecruitmentConfig.RaceConfig> raceEntry : config.getRaces().entrySet()) {
            String raceId = HywRaceRegistry.normalizeRaceId(raceEntry.getKey());
            RecruitmentConfig.RaceConfig raceConfig = raceEntry.getValue();
            if (raceConfig == null || raceConfig.getTranslationKey() == null || raceConfig.getTranslationKey().isBlank()) {
                continue;
            }
            HywRaceRegistry.register(raceId, raceConfig.getTranslationKey());
        }
    }

    private static List<RecruitmentConfig.UnitTypeConfig> getUnitTypesForCategory(RecruitmentConfig config, String categoryId) {
        if (config == null) {
            return null;
        }

        // If the races map is non-empty, the flat unitTypes map is ignored completely, even if it
        // has entries. In this layout a missing category gives an empty list rather than null.
        if (config.getRaces() != null && !config.getRaces().isEmpty()) {
            List<RecruitmentConfig.UnitTypeConfig> flattened = new ArrayList<>();
            for (Map.Entry<String, RecruitmentConfig.RaceConfig> raceEntry : config.getRaces().entrySet()) {
                String raceId = normalizeRaceId(raceEntry.getKey());
                RecruitmentConfig.RaceConfig raceConfig = raceEntry.getValue();
                if (raceConfig == null || raceConfig.getCategories() == null) {
                    continue;
                }

                List<RecruitmentConfig.UnitTypeConfig> categoryUnits = raceConfig.getCategories().get(categoryId);
                if (categoryUnits == null) {
                    continue;
                }

                for (RecruitmentConfig.UnitTypeConfig unitType : categoryUnits) {
                    if (unitType == null) {
                        continue;
                    }
                    if (unitType.getRaceId() == null || unitType.getRaceId().isBlank()) {
                        // The normalised race key is written onto the cached unit type itself, so
                        // it stays set for later calls.
                        unitType.setRaceId(raceId);
                    }
                    flattened.add(unitType);
                }
            }
            return flattened;
        }

        if (config.getUnitTypes() == null) {
            return null;
        }
        return config.getUnitTypes().get(categoryId);
    }

}
