/*
 * Holds the server-wide multipliers that scale HYW units' damage, health, movement speed and
 * recruitment time, in one shared instance kept in step with hyw_global_modifiers.json5 under
 * config/hundredyearswar. load() reads the file leniently; a missing, unreadable, negative or
 * non-finite value falls back to 1.0, and the file is rewritten whenever a fallback was used so
 * it always lists every key with a comment line. Callers read the values through INSTANCE's
 * getters on every use, so a reload at server start takes effect at once.
 */
package minelio.hundred_years_war.main.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import minelio.hundred_years_war.main.utils.ConfigFileMigration;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class HywGlobalModifierConfig {
    public static final HywGlobalModifierConfig INSTANCE = new HywGlobalModifierConfig();

    private static final Path CONFIG_FILE = ConfigFileMigration.CONFIG_ROOT.resolve("hyw_global_modifiers.json5");

    /** Applied to every outgoing damage of a HYW unit, including its projectiles. */
    private volatile double extraDamageMultiplier = 1.0;
    /** Applied on top of the extra multiplier where a caller asks for the global one. */
    private volatile double globalDamageMultiplier = 1.0;
    private volatile double taczDamageMultiplier = 1.0;
    private volatile double ironSpellDamageMultiplier = 1.0;
    /** 1.0 leaves a horse's maximum health unchanged; 2.0 doubles it. */
    private volatile double extraHealthMultiplier = 1.0;
    private volatile double globalMovementSpeedMultiplier = 1.0;
    /** Scales the wait before a recruitment order delivers its first unit. */
    private volatile double recruitmentTimeMultiplier = 1.0;

    private HywGlobalModifierConfig() {
    }

    public double getExtraDamageMultiplier() { return extraDamageMultiplier; }
    public double getGlobalDamageMultiplier() { return globalDamageMultiplier; }
    public double getTaczDamageMultiplier() { return taczDamageMultiplier; }
    public double getIronSpellDamageMultiplier() { return ironSpellDamageMultiplier; }
    public double getExtraHealthMultiplier() { return extraHealthMultiplier; }
    public double getGlobalMovementSpeedMultiplier() { return globalMovementSpeedMultiplier; }
    public double getRecruitmentTimeMultiplier() { return recruitmentTimeMultiplier; }

    /**
     * Reads the file into INSTANCE, then writes it back when it was missing, incomplete or held an
     * invalid value. Errors are logged and leave the defaults in force.
     */
    public static synchronized void load() {
        JsonObject json = read();
        boolean[] rewrite = {json == null};
        if (json == null) {
            json = new JsonObject();
        }
        INSTANCE.extraDamageMultiplier = get(json, "extraDamageMultiplier", rewrite);
        INSTANCE.globalDamageMultiplier = get(json, "globalDamageMultiplier", rewrite);
        INSTANCE.taczDamageMultiplier = get(json, "taczDamageMultiplier", rewrite);
        INSTANCE.ironSpellDamageMultiplier = get(json, "ironSpellDamageMultiplier", rewrite);
        INSTANCE.extraHealthMultiplier = get(json, "extraHealthMultiplier", rewrite);
        INSTANCE.globalMovementSpeedMultiplier = get(json, "globalMovementSpeedMultiplier", rewrite);
        INSTANCE.recruitmentTimeMultiplier = get(json, "recruitmentTimeMultiplier", rewrite);
        if (rewrite[0]) {
            save();
        }
        HywLogger.LOGGER.info("Loaded global modifier config");
    }

    public static synchronized void save() {
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
                writer.write("{\n");
                entry(writer, "Multiplier for all damage dealt by HYW units", "extraDamageMultiplier", INSTANCE.extraDamageMultiplier, false);
                entry(writer, "Global damage multiplier applied on top of the extra multiplier", "globalDamageMultiplier", INSTANCE.globalDamageMultiplier, false);
                entry(writer, "Multiplier for TACZ gun damage dealt by HYW units", "taczDamageMultiplier", INSTANCE.taczDamageMultiplier, false);
                entry(writer, "Multiplier for Iron's Spellbooks spell damage dealt by HYW units", "ironSpellDamageMultiplier", INSTANCE.ironSpellDamageMultiplier, false);
                entry(writer, "Multiplier for the maximum health of HYW mounts", "extraHealthMultiplier", INSTANCE.extraHealthMultiplier, false);
                entry(writer, "Multiplier for the movement speed of HYW mounts", "globalMovementSpeedMultiplier", INSTANCE.globalMovementSpeedMultiplier, false);
                entry(writer, "Multiplier for recruitment waiting time", "recruitmentTimeMultiplier", INSTANCE.recruitmentTimeMultiplier, true);
                writer.write("}\n");
            }
        } catch (IOException e) {
            HywLogger.LOGGER.error("Failed to save global modifier config {}", CONFIG_FILE, e);
        }
    }

    private static void entry(Writer writer, String comment, String key, double value, boolean last) throws IOException {
        writer.write("  // " + comment + " (1.0 = unchanged)\n");
        writer.write("  \"" + key + "\": " + value + (last ? "\n" : ",\n\n"));
    }

    /**
     * A missing key, a non-number, a negative or a non-finite value gives 1.0 and flags a
     * rewrite.
     */
    private static double get(JsonObject json, String key, boolean[] rewrite) {
        try {
            JsonElement element = json.get(key);
            if (element != null && element.isJsonPrimitive()) {
                double value = element.getAsDouble();
                if (Double.isFinite(value) && value >= 0.0) {
                    return value;
                }
            }
        } catch (RuntimeException ignored) {
        }
        rewrite[0] = true;
        return 1.0;
    }

    private static JsonObject read() {
        if (!Files.isRegularFile(CONFIG_FILE)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
            JsonReader jsonReader = new JsonReader(reader);
            jsonReader.setLenient(true);
            JsonElement element = JsonParser.parseReader(jsonReader);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            HywLogger.LOGGER.error("Failed to read global modifier config {}", CONFIG_FILE, e);
            return null;
        }
    }
}
