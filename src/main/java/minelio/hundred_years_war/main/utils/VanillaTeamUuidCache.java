/*
 * Gives each vanilla scoreboard team name a stable UUID, so RelationSystem can keep a vanilla
 * team as a relation subject like any player or HYW team. The UUID is derived from the name
 * (a name-based UUID of "hyw_vanilla_team:" + name), so the same team gets the same UUID after a
 * restart and relations.dat stays valid; the map only spares recomputing it.
 */
package minelio.hundred_years_war.main.utils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class VanillaTeamUuidCache {
    private static final Map<String, UUID> CACHE = new ConcurrentHashMap<>();

    private VanillaTeamUuidCache() {
    }

    public static UUID get(String teamName) {
        return CACHE.computeIfAbsent(teamName, name ->
                UUID.nameUUIDFromBytes(("hyw_vanilla_team:" + name).getBytes(StandardCharsets.UTF_8)));
    }
}
