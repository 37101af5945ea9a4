/*
 * The hidden content this client has discovered. Each SpoilerUnlockPacket adds its key (an item
 * id) to the set, which is saved at once to config/hundredyearswar/spoiler_unlocks.json and read
 * back on start. SpoilerProtectionRegistry asks isUnlocked (by reflection) when building the
 * creative tabs, so after any change the tabs are rebuilt.
 */
package minelio.hundred_years_war.client.spoiler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;

import minelio.hundred_years_war.main.utils.ConfigFileMigration;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class ClientSpoilerUnlocks {
    private static final Path FILE = ConfigFileMigration.CONFIG_ROOT.resolve("spoiler_unlocks.json");
    private static final Set<String> UNLOCKED = new TreeSet<>();

    private ClientSpoilerUnlocks() {
    }

    public static synchronized void load() {
        UNLOCKED.clear();
        if (!Files.isRegularFile(FILE)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (root.isJsonArray()) {
                for (JsonElement element : root.getAsJsonArray()) {
                    if (element.isJsonPrimitive()) {
                        UNLOCKED.add(element.getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            HywLogger.LOGGER.warn("Could not read spoiler unlocks from {}: {}", FILE, e.toString());
        }
    }

    public static synchronized boolean isUnlocked(ResourceLocation id) {
        return id != null && UNLOCKED.contains(id.toString());
    }

    public static void unlock(ResourceLocation key) {
        boolean added;
        synchronized (ClientSpoilerUnlocks.class) {
            added = key != null && UNLOCKED.add(key.toString());
            if (added) {
                save();
            }
        }
        if (added) {
            refreshCreativeTabs();
        }
    }

    /**
     * Rebuilds every creative tab's contents for the current world, so placeholders follow the
     * unlock list and the spoiler protection switch. Does nothing outside a world.
     */
    public static void refreshCreativeTabs() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(
                minecraft.level.enabledFeatures(), minecraft.player.canUseGameMasterBlocks(), minecraft.level.registryAccess());
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            try {
                tab.buildContents(parameters);
            } catch (RuntimeException e) {
                HywLogger.LOGGER.warn("Could not rebuild a creative tab: {}", e.toString());
            }
        }
    }

    private static void save() {
        JsonArray array = new JsonArray();
        UNLOCKED.forEach(array::add);
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                writer.write(array.toString());
            }
        } catch (IOException e) {
            HywLogger.LOGGER.warn("Could not save spoiler unlocks to {}: {}", FILE, e.toString());
        }
    }
}
