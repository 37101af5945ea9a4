/*
 * Remembers which players have joined the current world before, in first_join.json under the
 * world root (a JSON array of UUID strings), and gives a player's first login its base setup:
 * the player's default settings entry and, when enableFirstJoinManual is on, one Conqueror's
 * Manual, dropped at the player's feet if the inventory is full. The set is read at server start
 * and written at server stop; a missing or broken file starts an empty set.
 */
package minelio.hundred_years_war.main.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class FirstJoinHandler {
    private static final String FILE_NAME = "first_join.json";
    private static final Set<UUID> JOINED = new LinkedHashSet<>();

    private FirstJoinHandler() {
    }

    public static synchronized void loadFirstJoinData(Path worldRoot) {
        JOINED.clear();
        Path file = worldRoot.resolve(FILE_NAME);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            for (JsonElement element : root.getAsJsonArray()) {
                try {
                    JOINED.add(UUID.fromString(element.getAsString()));
                } catch (RuntimeException e) {
                    HywLogger.LOGGER.warn("Skipping invalid first-join entry {}", element);
                }
            }
        } catch (IOException | RuntimeException e) {
            HywLogger.LOGGER.error("Failed to read first-join data {}", file, e);
        }
    }

    public static synchronized void saveFirstJoinData(Path worldRoot) {
        JsonArray root = new JsonArray();
        for (UUID id : JOINED) {
            root.add(id.toString());
        }
        Path file = worldRoot.resolve(FILE_NAME);
        try {
            Files.createDirectories(worldRoot);
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            HywLogger.LOGGER.error("Failed to save first-join data {}", file, e);
        }
    }

    /** Does nothing for a player seen before in this world. */
    public static void handlePlayerFirstJoin(ServerPlayer player) {
        synchronized (FirstJoinHandler.class) {
            if (!JOINED.add(player.getUUID())) {
                return;
            }
        }
        PlayerSettingsManager.getSettings(player);
        if (ServerModConfig.INSTANCE.isEnableFirstJoinManual()) {
            ItemStack manual = new ItemStack(HywItemRegistry.CONQUERORS_MANUAL.get());
            if (!player.getInventory().add(manual)) {
                player.drop(manual, false);
            }
        }
        HywLogger.LOGGER.info("First join of {}", player.getGameProfile().getName());
    }
}
