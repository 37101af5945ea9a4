/*
 * Picks a fixed translatable full name for an NPC from per-nation pools of given-name and
 * family-name translation keys. The pools load once, on first use, from a bundled JSON resource.
 * They sit on top of built-in one-entry fallbacks for england and france, and any read or
 * validation error keeps the fallbacks and logs a warning. create seeds its random source from the
 * NPC's UUID, so the same identity always gets the same name.
 */
package minelio.hundred_years_war.main.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

import minelio.hundred_years_war.main.utils.HywLogger;

public final class NpcNamePool {

    private static final String RESOURCE = "/data/hundred_years_war/npc/name_pools.json";

    private record Pool(List<String> given, List<String> family) {
    }

    private static final class Pools {

        /**
         * load runs when this holder class is first initialized, which is the first create call,
         * not when NpcNamePool itself loads.
         */
        private static final Map<String, Pool> VALUES = load();
    }

    private NpcNamePool() {

    }

    public static Component create(String nation, UUID identity) {
        // An unknown nation falls back to the england pool, which always exists because load puts
        // it in before anything can fail.
        Pool pool = Pools.VALUES.getOrDefault(nation, Pools.VALUES.get("england"));
        // Folding both UUID halves into the seed makes the picks repeatable per identity; the
        // given name is drawn before the family name, so swapping the two draws would rename every
        // NPC.
        RandomSource random = RandomSource.create(identity.getMostSignificantBits() ^ identity.getLeastSignificantBits());
        return Component.translatable(
                "npc_name.hundred_years_war.full",
                Component.translatable(pool.given().get(random.nextInt(pool.given().size()))),
                Component.translatable(pool.family().get(random.nextInt(pool.family().size())))
        );
    }

    private static Map<String, Pool> load() {
        Map<String, Pool> result = new HashMap<>();
        result.put("england", new Pool(
                List.of("npc_name.hundred_years_war.england.given.henry"),
                List.of("npc_name.hundred_years_war.england.family.smith")
        ));
        result.put("france", new Pool(
                List.of("npc_name.hundred_years_war.france.given.jean"),
                List.of("npc_name.hundred_years_war.france.family.dubois")
        ));
        // Parsed pools go into a separate map and are merged only after both nations succeed, so a
        // bad file never leaves one nation half-replaced.
        try (InputStream stream = NpcNamePool.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                throw new IOException("Missing name pool");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Pool> parsed = new HashMap<>();
            for (String nation : List.of("england", "france")) {
                // A missing nation object comes back as null and then fails in parts with a
                // RuntimeException, which the catch below turns into the fallback path.
                JsonObject entry = root.getAsJsonObject(nation);
                parsed.put(nation, new Pool(parts(entry, nation, "given"), parts(entry, nation, "family")));
            }
            result.putAll(parsed);
        } catch (IOException | RuntimeException exception) {
            HywLogger.LOGGER.warn("Cannot load NPC names from {}; using fallback names", RESOURCE, exception);
        }
        return Map.copyOf(result);
    }

    /**
     * Every key must start with the nation and part prefix, for example
     * "npc_name.hundred_years_war.england.given." for england given names, and must not repeat;
     * one bad key rejects the whole file.
     */
    private static List<String> parts(JsonObject entry, String nation, String part) {
        List<String> values = new ArrayList<>();
        String prefix = "npc_name.hundred_years_war." + nation + "." + part + ".";
        for (JsonElement value : entry.getAsJsonArray(part)) {
            String key = value.getAsString();
            if (key.startsWith(prefix) && !values.contains(key)) {
                values.add(key);
            }
            else {
                throw new IllegalArgumentException("Invalid name part: " + key);
            }
        }
        // An empty list is refused because create passes the list size to nextInt, which needs a
        // positive bound.
        if (values.isEmpty()) {
            throw new IllegalArgumentException("Empty name pool");
        }
        return List.copyOf(values);
    }

}
