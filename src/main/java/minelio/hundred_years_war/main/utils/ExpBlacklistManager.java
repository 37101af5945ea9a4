/*
 * Keeps the experience blacklist: entity ids, or "namespace:" wildcards, whose kills give HYW units
 * no experience. It lives in exp_blacklist.json5 in the target-lists directory, next to the target
 * lists and in their format (a JSON5 array, // comments allowed); a legacy copy in the config root
 * is moved in, and a missing file is written with an empty list and a comment explaining it.
 */
package minelio.hundred_years_war.main.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

public final class ExpBlacklistManager {
    private static final String FILE_NAME = "exp_blacklist.json5";
    private static volatile Set<String> blacklist = Set.of();

    private ExpBlacklistManager() {
    }

    public static void loadExpBlacklist() {
        Path file = ConfigFileMigration.moveLegacyFile(
                ConfigFileMigration.CONFIG_ROOT.resolve(FILE_NAME),
                ConfigFileMigration.TARGET_LISTS_DIR.resolve(FILE_NAME));
        try {
            if (!Files.isRegularFile(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, "// Entity ids whose kills give HYW units no experience.\n"
                        + "// Example: [\"minecraft:zombie\", \"somemod:\"] (\"namespace:\" matches the whole mod)\n"
                        + "[]\n", StandardCharsets.UTF_8);
            }
            String text = Files.readString(file, StandardCharsets.UTF_8).replaceAll("(?m)//.*$", "");
            Set<String> loaded = new LinkedHashSet<>();
            for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) {
                String id = element.getAsString().trim();
                if (!id.isEmpty()) {
                    loaded.add(id);
                }
            }
            blacklist = Set.copyOf(loaded);
            HywLogger.LOGGER.info("Loaded {} exp blacklist entries", loaded.size());
        } catch (IOException | RuntimeException e) {
            HywLogger.LOGGER.error("Failed to load exp blacklist {}", file, e);
        }
    }

    /**
     * Matched as the target lists are: minecraft:zombie is listed by "minecraft:zombie" or "minecraft:".
     */
    public static boolean isBlacklisted(LivingEntity entity) {
        return TargetListManager.matchesEntity(blacklist, entity);
    }
}
