/*
 * Resolves a namespaced equipment path to parsed EquipmentData. Definitions installed through
 * installDefinitions are consulted first. Otherwise the file is read from the classpath once, and
 * the outcome is memoised in CACHE, including a miss.
 */
package minelio.hundred_years_war.main.entity.utils.json;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class EquipmentDataCache {
    private static final Gson GSON = new Gson();
    /**
     * Results are wrapped in Optional because ConcurrentHashMap cannot store null. An empty
     * Optional records that a path had no readable file, so it is not retried until clear or
     * installDefinitions runs.
     */
    private static final ConcurrentMap<String, Optional<EquipmentData>> CACHE = new ConcurrentHashMap<>();
    /**
     * Volatile so that a map swapped in by installDefinitions is seen by every thread without
     * locking.
     */
    private static volatile Map<String, EquipmentData> definitions = Map.of();

    private EquipmentDataCache() {
    }

    public static EquipmentData load(Class<?> resourceContext, String namespacedPath) {
        if (resourceContext == null || namespacedPath == null || namespacedPath.isBlank()) {
            return null;
        }
        EquipmentData configured = definitions.get(namespacedPath);
        if (configured != null) {
            return configured;
        }
        return CACHE.computeIfAbsent(namespacedPath, path -> Optional.ofNullable(loadUncached(resourceContext, path)))
                .orElse(null);
    }

    /**
     * Drops memoised classpath results only; installed definitions stay in place.
     */
    public static void clear() {
        CACHE.clear();
    }

    public static void installDefinitions(Map<String, EquipmentData> preparedDefinitions) {
        definitions = preparedDefinitions;
        // Cleared so that paths cached before the swap are looked up again against the new
        // definitions.
        CACHE.clear();
    }

    private static EquipmentData loadUncached(Class<?> resourceContext, String namespacedPath) {
        // The limit of 2 keeps any later colons in the path. "ns:a/b.json" reads
        // "/assets/ns/a/b.json", and a path without a colon yields null.
        String[] parts = namespacedPath.split(":", 2);
        if (parts.length != 2) {
            return null;
        }
        String fullPath = "/assets/" + parts[0] + "/" + parts[1];
        InputStream stream = resourceContext.getResourceAsStream(fullPath);
        if (stream == null) {
            return null;
        }
        try (InputStream inputStream = stream;
             Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, EquipmentData.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
