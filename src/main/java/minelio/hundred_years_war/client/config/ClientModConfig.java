/*
 * Holds this client's own feature switches and sound cooldowns in one shared mutable singleton,
 * which the static getters read and the setters change and save at once. load reads a lenient
 * JSON5 file, fills absent keys with defaults, clamps the cooldowns, and always rewrites the file
 * in a fixed commented layout. The remote skin download switch is also seeded from an older
 * separate file. That file is handed off for archiving only after a successful write. Until load
 * runs, the getters return the field initializers.
 */
package minelio.hundred_years_war.client.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import minelio.hundred_years_war.main.utils.ConfigFileMigration;

/**
 * 客户端本地配置（不参与服务端同步，仅影响当前玩家本机表现）。
 * <p>
 * 用于控制客户端专属功能开关，例如是否启用部分战斗相关的客户端特效。
 */
public class ClientModConfig {
    /**
     * 客户端配置单例实例。
     */
    public static final ClientModConfig INSTANCE = new ClientModConfig();

    /**
     * 配置文件相对路径（相对于游戏运行目录 `.minecraft`）。
     */
    private static final String CONFIG_FILE = "config/hundredyearswar/hyw_client.json5";
    /**
     * An older file whose enableRemoteSkinDownloads key is the only value still carried over; any
     * other keys in it are ignored.
     */
    private static final File LEGACY_SKIN_SYNC_CONFIG_FILE =
            ConfigFileMigration.CONFIG_ROOT.resolve("entity_skin_sync_client.json5").toFile();

    /**
     * 是否启用客户端新增战斗音效。
     * 该开关只在当前客户端生效，不会改变服务端逻辑。
     */
    public boolean enableUnitCombatSounds = true;

    /**
     * 单个冲锋声对本玩家的监听冷却，单位为秒。
     */
    public double unitChargeSoundCooldownSeconds = 60.0;
    /**
     * 其它新增音效对本玩家的监听冷却，单位为秒。
     */
    public double unitSoundCooldownSeconds = 1.0;

    /**
     * These defaults are repeated in load, both in its absent-key handling and in its reset block,
     * so changing a default means changing it in all three places.
     */
    public boolean enableCombatBloodParticles = true;
    public boolean combatBloodOnlyHywUnits = false;
    public boolean enableUnitArrowTrails = true;
    public boolean renderTeamIndicatorOnLookedAtEntity = true;
    public boolean enableUnitProximityFade = true;
    public boolean enableSpoilerProtection = true;
    public boolean enableRepeatedMessageCounter = true;
    /**
     * The initializer lasts only until load runs, which replaces it with the legacy file's value
     * whenever hyw_client.json5 lacks the key or cannot be read.
     */
    public boolean enableRemoteSkinDownloads = true;
    public boolean showRtsKeyHints = true;

    /**
     * 从本地配置文件加载客户端模组配置。
     * <p>
     * 若文件不存在会自动创建默认配置；若读取或解析失败则回退为默认值，
     * 以保证客户端不会因为配置问题阻塞启动。
     */
    public static void load() {
        // Read before the try so the legacy value is also available to the reset path in the catch
        // block.
        boolean legacyRemoteSkinDownloads = loadLegacyRemoteSkinDownloads();
        try {
            ensureConfigDirectory();

            File configFile = new File(CONFIG_FILE);
            if (!configFile.exists()) {
                // On first run only the legacy switch carries over; every other field keeps its
                // initializer. The legacy file is archived only if the new file was actually
                // written, so its value is read again next time otherwise.
                INSTANCE.enableRemoteSkinDownloads = legacyRemoteSkinDownloads;
                if (saveInternal()) {
                    archiveLegacySkinSyncConfig();
                }
                return;
            }

            try (JsonReader reader = new JsonReader(Files.newBufferedReader(configFile.toPath(), StandardCharsets.UTF_8))) {
                // Lenient mode lets Gson accept the // comment lines that saveInternal writes
                // above each key.
                reader.setLenient(true);
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

                // An absent key counts as true here and for the other on-by-default switches. A
                // value that is not a JSON primitive throws and triggers the full reset below.
                INSTANCE.enableUnitCombatSounds = !json.has("enableUnitCombatSounds")
                        || json.get("enableUnitCombatSounds").getAsBoolean();
                INSTANCE.unitChargeSoundCooldownSeconds = readSoundCooldown(json, "unitChargeSoundCooldownSeconds", 60.0);
                INSTANCE.unitSoundCooldownSeconds = readSoundCooldown(json, "unitSoundCooldownSeconds", 1.0);
                // This is the one switch that defaults to false: it is true only when the key is
                // present and true.
                INSTANCE.combatBloodOnlyHywUnits = json.has("combatBloodOnlyHywUnits")
                        && json.get("combatBloodOnlyHywUnits").getAsBoolean();
                INSTANCE.enableCombatBloodParticles = !json.has("enableCombatBloodParticles")
                        || json.get("enableCombatBloodParticles").getAsBoolean();
                INSTANCE.enableUnitArrowTrails = !json.has("enableUnitArrowTrails")
                        || json.get("enableUnitArrowTrails").getAsBoolean();
                INSTANCE.renderTeamIndicatorOnLookedAtEntity = !json.has("renderTeamIndicatorOnLookedAtEntity")
                        || json.get("renderTeamIndicatorOnLookedAtEntity").getAsBoolean();
                INSTANCE.enableUnitProximityFade = !json.has("enableUnitProximityFade")
                        || json.get("enableUnitProximityFade").getAsBoolean();
                INSTANCE.enableSpoilerProtection = !json.has("enableSpoilerProtection")
                        || json.get("enableSpoilerProtection").getAsBoolean();
                INSTANCE.enableRepeatedMessageCounter = !json.has("enableRepeatedMessageCounter")
                        || json.get("enableRepeatedMessageCounter").getAsBoolean();
                // An absent key falls back to the legacy file's value rather than to a fixed
                // default, which is how the old setting migrates into this file.
                INSTANCE.enableRemoteSkinDownloads = json.has("enableRemoteSkinDownloads")
                        ? json.get("enableRemoteSkinDownloads").getAsBoolean()
                        : legacyRemoteSkinDownloads;
                INSTANCE.showRtsKeyHints = !json.has("showRtsKeyHints")
                        || json.get("showRtsKeyHints").getAsBoolean();
            }
            // The file is rewritten even after a good read, so absent keys are added and
            // out-of-range cooldowns are stored clamped; a saved 5000 comes back as 3600.0.
            if (saveInternal()) {
                archiveLegacySkinSyncConfig();
            }
        } catch (Exception e) {
            // Reached on any read or parse failure, including a root that is not an object. Every
            // field is reset, even those already assigned above, and the user's file is then
            // overwritten with these defaults.
            System.err.println("Error loading client config: " + e.getMessage());
            INSTANCE.enableUnitCombatSounds = true;
            INSTANCE.unitChargeSoundCooldownSeconds = 60.0;
            INSTANCE.unitSoundCooldownSeconds = 1.0;
            INSTANCE.enableCombatBloodParticles = true;
            INSTANCE.combatBloodOnlyHywUnits = false;
            INSTANCE.enableUnitArrowTrails = true;
            INSTANCE.renderTeamIndicatorOnLookedAtEntity = true;
            INSTANCE.enableUnitProximityFade = true;
            INSTANCE.enableSpoilerProtection = true;
            INSTANCE.enableRepeatedMessageCounter = true;
            INSTANCE.enableRemoteSkinDownloads = legacyRemoteSkinDownloads;
            INSTANCE.showRtsKeyHints = true;
            if (saveInternal()) {
                archiveLegacySkinSyncConfig();
            }
        }
    }

    /**
     * Returns the key's number clamped to 0..3600 seconds, or the fallback when the key is absent,
     * non-finite or not numeric. For example, 5000 gives 3600.0 and -2 gives 0.0.
     */
    private static double readSoundCooldown(JsonObject json, String key, double fallback) {
        try {
            double seconds = json.has(key) ? json.get(key).getAsDouble() : fallback;
            return Double.isFinite(seconds) ? Math.max(0.0, Math.min(3600.0, seconds)) : fallback;
        } catch (RuntimeException invalidValue) {
            return fallback;
        }
    }

    /**
     * 保存当前客户端配置到本地文件。
     */
    public static void save() {
        // The success flag is discarded; only load uses it, to decide whether to archive the
        // legacy file.
        saveInternal();
    }

    /**
     * Writes the text by hand instead of through Gson so each key gets a comment line above it.
     * Keys appear in a fixed order and only the last has no trailing comma. Returns false on an
     * IOException so that load skips archiving.
     */
    private static boolean saveInternal() {
        try {
            ensureConfigDirectory();

            // newBufferedWriter truncates an existing file, so each save replaces the whole
            // content.
            try (Writer writer = Files.newBufferedWriter(Path.of(CONFIG_FILE), StandardCharsets.UTF_8)) {
                writer.write("{\n");
                writer.write("  // 启用本客户端新增战斗音效，不影响原版声音 / Enable added combat sounds on this client only\n");
                writer.write("  \"enableUnitCombatSounds\": " + INSTANCE.enableUnitCombatSounds + ",\n");
                writer.write("  // 每段冲锋声对本玩家的冷却秒数 / Per charge sample listener cooldown\n");
                writer.write("  \"unitChargeSoundCooldownSeconds\": " + INSTANCE.unitChargeSoundCooldownSeconds + ",\n");
                writer.write("  // 其它每段新增音效对本玩家的冷却秒数 / Other added sample listener cooldown\n");
                writer.write("  \"unitSoundCooldownSeconds\": " + INSTANCE.unitSoundCooldownSeconds + ",\n");
                writer.write("  // Enable blood sprays and surface stains on this client only (true = on, false = off)\n");
                writer.write("  \"enableCombatBloodParticles\": " + INSTANCE.enableCombatBloodParticles + ",\n");
                writer.write("  // Show blood only when the victim is a HYW unit (false = all eligible living entities)\n");
                writer.write("  \"combatBloodOnlyHywUnits\": " + INSTANCE.combatBloodOnlyHywUnits + ",\n");
                writer.write("  // Whether HYW unit arrows render the extra full-charge crit trail on this client\n");
                writer.write("  \"enableUnitArrowTrails\": " + INSTANCE.enableUnitArrowTrails + ",\n");
                writer.write("  // Whether team indicators render when the crosshair is looking at a unit within command pick distance\n");
                writer.write("  \"renderTeamIndicatorOnLookedAtEntity\": " + INSTANCE.renderTeamIndicatorOnLookedAtEntity + ",\n");
                writer.write("  // Whether nearby friendly units fade when they are too close to the camera\n");
                writer.write("  \"enableUnitProximityFade\": " + INSTANCE.enableUnitProximityFade + ",\n");
                writer.write("  // Whether spoiler-protected creative tab entries are hidden until discovered on this client\n");
                writer.write("  \"enableSpoilerProtection\": " + INSTANCE.enableSpoilerProtection + ",\n");
                writer.write("  // Whether repeated overlay messages show a counter suffix on this client\n");
                writer.write("  \"enableRepeatedMessageCounter\": " + INSTANCE.enableRepeatedMessageCounter + ",\n");
                writer.write("  // Whether this client may download and use cached remote custom skins\n");
                writer.write("  \"enableRemoteSkinDownloads\": " + INSTANCE.enableRemoteSkinDownloads + ",\n");
                writer.write("  // Whether shortcut hints are shown while RTS camera mode is active\n");
                writer.write("  \"showRtsKeyHints\": " + INSTANCE.showRtsKeyHints + "\n");
                writer.write("}\n");
            }
            return true;
        } catch (IOException e) {
            System.err.println("Error saving client config: " + e.getMessage());
            return false;
        }
    }

    /**
     * The path is relative to the working directory. A failed mkdirs is not reported here; the
     * write that follows then fails with an IOException, which saveInternal catches.
     */
    private static void ensureConfigDirectory() {
        File configDir = new File("config/hundredyearswar");
        if (!configDir.exists() && configDir.mkdirs()) {
            System.out.println("Created config/hundredyearswar directory");
        }
    }

    /**
     * Returns true when the legacy file is absent or cannot be read or parsed, so downloads stay
     * on unless the old file explicitly turned them off.
     */
    private static boolean loadLegacyRemoteSkinDownloads() {
        if (!LEGACY_SKIN_SYNC_CONFIG_FILE.isFile()) {
            return true;
        }

        try {
            String jsonContent = Files.readString(
                    LEGACY_SKIN_SYNC_CONFIG_FILE.toPath(),
                    StandardCharsets.UTF_8
            );
            // Three rewrites turn the JSON5-style text into plain JSON: strip // comments to the
            // end of each line, quote bare keys, and drop a trailing comma before a closing brace.
            jsonContent = jsonContent.replaceAll("(?m)//.*$", "");
            // For example, enableRemoteSkinDownloads: false becomes "enableRemoteSkinDownloads":
            // false, while an already quoted key is left alone because its closing quote sits
            // between the name and the colon.
            jsonContent = jsonContent.replaceAll("([a-zA-Z_][a-zA-Z0-9_]*):", "\"$1\":");
            jsonContent = jsonContent.replaceAll(",\\s*}", "}");
            JsonObject json = JsonParser.parseString(jsonContent).getAsJsonObject();
            return json.has("enableRemoteSkinDownloads")
                    ? json.get("enableRemoteSkinDownloads").getAsBoolean()
                    : true;
        } catch (Exception e) {
            System.err.println("Error loading legacy entity skin sync config: " + e.getMessage());
            return true;
        }
    }

    private static void archiveLegacySkinSyncConfig() {
        // Called only after a successful save, passing the name of the file that now holds the
        // migrated setting.
        ConfigFileMigration.archiveDeprecated(LEGACY_SKIN_SYNC_CONFIG_FILE.toPath(), "hyw_client.json5");
    }

    /**
     * 是否启用"准星直视生物显示小队指示"功能。
     *
     * @return true 表示启用，false 表示关闭
     */
    public static boolean shouldRenderTeamIndicatorOnLookedAtEntity() {
        return INSTANCE.renderTeamIndicatorOnLookedAtEntity;
    }

    public static boolean isUnitProximityFadeEnabled() {
        return INSTANCE.enableUnitProximityFade;
    }

    /**
     * Saves at once; a direct write to the public field is not persisted until something calls
     * save.
     */
    public static void setSpoilerProtectionEnabled(boolean enabled) {
        INSTANCE.enableSpoilerProtection = enabled;
        save();
    }

    public static boolean isSpoilerProtectionEnabled() {
        return INSTANCE.enableSpoilerProtection;
    }

    public static boolean isRepeatedMessageCounterEnabled() {
        return INSTANCE.enableRepeatedMessageCounter;
    }

    public static boolean shouldShowRtsKeyHints() {
        return INSTANCE.showRtsKeyHints;
    }

    /**
     * Flips the current value and writes the new state straight away.
     */
    public static void toggleRtsKeyHints() {
        INSTANCE.showRtsKeyHints = !INSTANCE.showRtsKeyHints;
        save();
    }
}
