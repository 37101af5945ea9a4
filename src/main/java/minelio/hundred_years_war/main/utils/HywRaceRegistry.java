/*
 * Maps race ids to translation keys in registration order, filled with the built-in races when the
 * class loads. Lookups normalise the id first, while register stores it as given, so only trimmed
 * lowercase ids can be matched.
 */
package minelio.hundred_years_war.main.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HywRaceRegistry {
    public static final String DEFAULT_RACE_ID = "mercenary";
    private static final Map<String, String> RACE_TRANSLATION_KEYS = new LinkedHashMap<>();

    static {
        register(DEFAULT_RACE_ID, "recruitment.hundred_years_war.race.mercenary");
        register("undead", "recruitment.hundred_years_war.race.undead");
        register("bandit", "recruitment.hundred_years_war.race.bandit");
        register("desert_raider", "recruitment.hundred_years_war.race.desert_raider");
        register("wood_elf", "recruitment.hundred_years_war.race.wood_elf");
        register("french", "recruitment.hundred_years_war.race.french");
        register("english", "recruitment.hundred_years_war.race.english");
    }

    private HywRaceRegistry() {
    }

    public static void register(String raceId, String translationKey) {
        if (raceId == null || raceId.isBlank()) return;
        // Registering an id a second time replaces its key but keeps its original position.
        RACE_TRANSLATION_KEYS.put(raceId, translationKey);
    }

    public static String normalizeRaceId(String raceId) {
        return raceId == null || raceId.isBlank() ? DEFAULT_RACE_ID : raceId.trim().toLowerCase(Locale.ROOT);
    }

    public static String getTranslationKey(String raceId) {
        String normalized = normalizeRaceId(raceId);
        // An unknown id falls back to the prefix plus the id, so " Orc " becomes
        // recruitment.hundred_years_war.race.orc, while null or blank uses mercenary.
        return RACE_TRANSLATION_KEYS.getOrDefault(normalized, "recruitment.hundred_years_war.race." + normalized);
    }

    public static List<String> getRegisteredRaceIds() {
        // Returns a fresh list in registration order, so changes to it leave the registry
        // untouched.
        return new ArrayList<>(RACE_TRANSLATION_KEYS.keySet());
    }
}
