// Stand-in for net.minecraft.server.players.GameProfileCache: the names and UUIDs of players the server has seen, kept in a JSON file of the server's folder (usercache.json) and read back at start.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();
    private final Path file;

    /** Reads the profiles saved in file; a missing file is an empty cache, an unreadable one is logged and left out. */
    public GameProfileCache(Path file) {
        this.file = file;
        try {
            for (JsonElement entry : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject profile = entry.getAsJsonObject();
                put(new GameProfile(UUID.fromString(profile.get("uuid").getAsString()), profile.get("name").getAsString()));
            }
        } catch (NoSuchFileException e) {
            // a server's first start
        } catch (IOException | RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(GameProfileCache.class).warn("Failed to load profile cache {}", file, e);
        }
    }

    /** Remembers the profile and saves the cache. */
    public synchronized void add(GameProfile profile) {
        put(profile);
        JsonArray entries = new JsonArray();
        for (GameProfile known : byId.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", known.getName());
            entry.addProperty("uuid", known.getId().toString());
            entries.add(entry);
        }
        try {
            Files.writeString(file, entries.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            org.slf4j.LoggerFactory.getLogger(GameProfileCache.class).warn("Failed to save profile cache {}", file, e);
        }
    }

    private void put(GameProfile profile) {
        GameProfile old = byId.put(profile.getId(), profile);
        if (old != null) byName.remove(old.getName().toLowerCase(Locale.ROOT));
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    public synchronized Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }

    /** Names match regardless of case, as account names do. */
    public synchronized Optional<GameProfile> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }
}
