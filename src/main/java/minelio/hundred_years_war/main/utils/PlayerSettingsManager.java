/*
 * Keeps each player's formation choices in a static map keyed by UUID and mirrors it to a
 * pretty-printed JSON file whose top-level keys are UUID strings. load sets the file path and must
 * run before save does anything; every updateFormation rewrites the whole file. Values pass
 * through FormationTypes on every set, including while loading.
 */
package minelio.hundred_years_war.main.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerSettingsManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<UUID, PlayerSettings> SETTINGS = new HashMap<>();
    private static Path storagePath;

    public static void load(Path path) {
        storagePath = path;
        // The map is cleared even when the file is missing, so a fresh path starts with no stored
        // settings.
        SETTINGS.clear();

        if (!Files.exists(path)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(path)) {
            JsonElement rootElement = JsonParser.parseReader(reader);
            if (!rootElement.isJsonObject()) {
                return;
            }

            JsonObject root = rootElement.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                try {
                    // A key that is not a UUID string makes fromString throw
                    // IllegalArgumentException, which skips just that entry; a missing field keeps
                    // its default.
                    UUID uuid = UUID.fromString(entry.getKey());
                    JsonObject data = entry.getValue().getAsJsonObject();
                    PlayerSettings settings = new PlayerSettings();
                    if (data.has("currentFormation")) {
                        settings.setCurrentFormation(data.get("currentFormation").getAsString());
                    }
                    if (data.has("lastNonNoneFormation")) {
                        settings.setLastNonNoneFormation(data.get("lastNonNoneFormation").getAsString());
                    }
                    SETTINGS.put(uuid, settings);
                } catch (IllegalArgumentException ignored) {
                    // Entries whose key is not a valid UUID are skipped
                }
            }
        } catch (IOException | JsonParseException e) {
            // On a read error the entries parsed so far stay in the map.
            e.printStackTrace();
        }
    }

    public static void save() {
        if (storagePath == null) {
            return;
        }

        try {
            // A bare file name has no parent, so no directory is created.
            if (storagePath.getParent() != null) {
                Files.createDirectories(storagePath.getParent());
            }

            JsonObject root = new JsonObject();
            // Every entry is written, including defaults created by getSettings for players who
            // never changed anything.
            for (Map.Entry<UUID, PlayerSettings> entry : SETTINGS.entrySet()) {
                JsonObject data = new JsonObject();
                PlayerSettings settings = entry.getValue();
                data.addProperty("currentFormation", settings.getCurrentFormation());
                data.addProperty("lastNonNoneFormation", settings.getLastNonNoneFormation());
                root.add(entry.getKey().toString(), data);
            }

            // The file is replaced in full; entries are not merged with its earlier contents.
            try (Writer writer = Files.newBufferedWriter(storagePath)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static PlayerSettings getSettings(UUID uuid) {
        // Looking up an unknown player inserts a default entry rather than returning null.
        return SETTINGS.computeIfAbsent(uuid, key -> new PlayerSettings());
    }

    public static PlayerSettings getSettings(ServerPlayer player) {
        return getSettings(player.getUUID());
    }

    public static void updateFormation(UUID uuid, String currentFormation, String lastNonNoneFormation) {
        PlayerSettings settings = getSettings(uuid);
        settings.setCurrentFormation(currentFormation);
        settings.setLastNonNoneFormation(lastNonNoneFormation);
        // Saves on the calling thread each time.
        save();
    }

    public static class PlayerSettings {
        /**
         * Defaults used for new players and for fields missing from the file.
         */
        private String currentFormation = "none";
        private String lastNonNoneFormation = "tight";

        public String getCurrentFormation() {
            return currentFormation;
        }

        public void setCurrentFormation(String currentFormation) {
            this.currentFormation = FormationTypes.sanitize(currentFormation);
        }

        public String getLastNonNoneFormation() {
            return lastNonNoneFormation;
        }

        public void setLastNonNoneFormation(String lastNonNoneFormation) {
            this.lastNonNoneFormation = FormationTypes.sanitizeNonNone(lastNonNoneFormation);
        }
    }
}
