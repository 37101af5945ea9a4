/*
 * Keeps the player's skin pack choices as override maps, keyed by pack id or by pack id plus
 * texture path; a key with no stored value falls back to the catalog's own default. The state
 * lives in one replaceable static instance that Gson fills from a commented file. Every load and
 * every setter bumps a static revision counter and, unless reading the file failed, rewrites the
 * file at once, so callers can
 * compare getRevision with an earlier reading to notice changes.
 */
package minelio.hundred_years_war.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import minelio.hundred_years_war.main.entity.skin.EntitySkinPackCatalog;
import minelio.hundred_years_war.main.utils.ConfigFileMigration;

public final class EntitySkinPackClientConfig {

    private static final Path LEGACY_CONFIG_PATH =
            ConfigFileMigration.CONFIG_ROOT.resolve("entity_skin_packs_client.json5");
    private static final Path CONFIG_PATH = ConfigFileMigration.CLIENT_DATA_DIR
            .resolve("entity_skin_packs_client.json5");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * load replaces this object wholesale. Gson builds it through the private no-argument
     * constructor, so the field initializers run before the file's values are applied.
     */
    private static EntitySkinPackClientConfig instance = new EntitySkinPackClientConfig();
    /**
     * Never reset; each load or change adds one, so any difference from an earlier reading means
     * the settings may have changed.
     */
    private static long revision;

    public Map<String, Boolean> skinPacks = new HashMap<>();
    public Map<String, Boolean> skinEntries = new HashMap<>();
    public Map<String, PackOptions> packOptions = new HashMap<>();

    private EntitySkinPackClientConfig() {
    }

    public static void init() {
        load();
    }

    public static void load() {
        // Reads from whichever path moveLegacyFile returns, while save always writes CONFIG_PATH.
        Path activeConfigPath = ConfigFileMigration.moveLegacyFile(LEGACY_CONFIG_PATH, CONFIG_PATH);
        // With no file, the config starts empty and a file is written so the header and empty maps
        // exist for editing.
        if (!Files.isRegularFile(activeConfigPath)) {
            instance = new EntitySkinPackClientConfig();
            revision++;
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(activeConfigPath, StandardCharsets.UTF_8)) {
            // Gson returns null for empty input, and a key written as null leaves its map null,
            // hence the checks below.
            EntitySkinPackClientConfig loaded = GSON.fromJson(stripJson5(reader), EntitySkinPackClientConfig.class);
            instance = loaded == null ? new EntitySkinPackClientConfig() : loaded;
            if (instance.skinPacks == null) {
                instance.skinPacks = new HashMap<>();
            }
            if (instance.skinEntries == null) {
                instance.skinEntries = new HashMap<>();
            }
            if (instance.packOptions == null) {
                instance.packOptions = new HashMap<>();
            }
        } catch (IOException | JsonParseException ignored) {
            instance = new EntitySkinPackClientConfig();
            revision++;
            return;
        }
        // Bumped even when nothing changed, so anything cached against the old revision is rebuilt
        // after a reload.
        revision++;
        save();
    }

    /**
     * Failures are not reported; if the directory or the write fails, the in-memory values stay as
     * they are.
     */
    public static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
        } catch (IOException ignored) {
            return;
        }

        try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
            writer.write("// Hundred Years War client skin pack configuration\n");
            writer.write("// Missing packs and skins use their built-in defaultEnabled value.\n");
            writer.write("// Missing pack options use the defaults declared by that skin pack.\n");
            // The header lines above are // comments, which stripJson5 removes before the next
            // parse.
            GSON.toJson(instance, writer);
            writer.write("\n");
        } catch (IOException ignored) {
        }
    }

    public static boolean isPackEnabled(EntitySkinPackCatalog.SkinPack pack) {
        Boolean configured = instance.skinPacks.get(pack.id());
        return configured != null ? configured : pack.defaultEnabled();
    }

    public static void setPackEnabled(String packId, boolean enabled) {
        instance.skinPacks.put(packId, enabled);
        revision++;
        save();
    }

    public static boolean isEntryEnabled(EntitySkinPackCatalog.SkinPackEntry entry) {
        Boolean configured = instance.skinEntries.get(entryKey(entry));
        return configured != null ? configured : entry.defaultEnabled();
    }

    public static void setEntryEnabled(EntitySkinPackCatalog.SkinPackEntry entry, boolean enabled) {
        instance.skinEntries.put(entryKey(entry), enabled);
        revision++;
        save();
    }

    public static boolean hideArmorByDefault(EntitySkinPackCatalog.SkinPack pack) {
        PackOptions configured = instance.packOptions.get(pack.id());
        // Both the options object and its field may be missing; either case falls back to the
        // pack's declared option.
        return configured != null && configured.hideArmorByDefault != null
                ? configured.hideArmorByDefault
                : pack.options().hideArmorByDefault();
    }

    public static void setHideArmorByDefault(EntitySkinPackCatalog.SkinPack pack, boolean hideArmor) {
        // Creates the options object the first time a pack gets an override.
        PackOptions configured = instance.packOptions.computeIfAbsent(pack.id(), ignored -> new PackOptions());
        configured.hideArmorByDefault = hideArmor;
        revision++;
        save();
    }

    public static long getRevision() {
        return revision;
    }

    /**
     * Lists only keys stored with a value other than true, so an entry that is off by default but
     * has no stored value is not included. A new set is returned on each call.
     */
    public static Set<String> getDisabledEntryKeys() {
        Set<String> disabled = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : instance.skinEntries.entrySet()) {
            if (!Boolean.TRUE.equals(entry.getValue())) {
                disabled.add(entry.getKey());
            }
        }
        return disabled;
    }

    private static String entryKey(EntitySkinPackCatalog.SkinPackEntry entry) {
        // For example, pack "knights" with texture "a.png" gives "knights:a.png".
        return entry.packId() + ":" + entry.texturePath();
    }

    /**
     * Reads the whole stream, then removes // comments and any trailing comma before } or ] so
     * Gson sees plain JSON.
     */
    private static String stripJson5(Reader reader) throws IOException {
        StringBuilder content = new StringBuilder();
        char[] buffer = new char[1024];
        int length;
        while ((length = reader.read(buffer)) != -1) {
            content.append(buffer, 0, length);
        }
        return content.toString()
                .replaceAll("(?m)//.*$", "")
                .replaceAll(",\\s*}", "}")
                .replaceAll(",\\s*]", "]");
    }

    public static final class PackOptions {
        /**
         * A Boolean rather than a boolean, so that null can mean no override.
         */
        public Boolean hideArmorByDefault;
    }
}
