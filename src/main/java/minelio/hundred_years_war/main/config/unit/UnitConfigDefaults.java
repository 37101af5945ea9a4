/*
 * Assembles one JSON object of defaults from classpath resources. It holds a "recruitment" object
 * keyed "category/unitId" and an "equipment" object keyed by resource location. Each
 * RecruitmentCategory's base file is required. The Irons Spellbooks and TaCZ compat files are read
 * only when those mods are loaded and may be absent. Units from every source share one map, so a
 * key repeated across files fails the whole load with IOException. The equipment files are listed
 * by a required manifest, and each one must exist.
 */
package minelio.hundred_years_war.main.config.unit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import minelio.hundred_years_war.main.recruitment.RecruitmentCategory;
import minelio.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;
import minelio.hundred_years_war.main.utils.TaczIntegration;

/**
 * Builds the bundled default unit configuration from the recruitment files,
 * the loaded compatibility packs and the equipment manifest.
 */
final class UnitConfigDefaults {
    private UnitConfigDefaults() {
    }

    /**
     * Categories are processed in enum order, with the base file before the compat files. Because
     * duplicates throw instead of overriding, this order only affects the order in which keys are
     * inserted.
     */
    static JsonObject load() throws IOException {
        JsonObject root = new JsonObject();
        JsonObject recruitment = new JsonObject();
        JsonObject equipment = new JsonObject();
        root.add("recruitment", recruitment);
        root.add("equipment", equipment);

        for (RecruitmentCategory category : RecruitmentCategory.values()) {
            String id = category.getId();
            appendRecruitment(recruitment, read("/assets/hundred_years_war/recruitment/" + id + ".json", true), id);
            if (IronsSpellbooksIntegration.isModLoaded()) {
                appendRecruitment(recruitment,
                        read("/assets/hundred_years_war/recruitment/compat/irons_spellbooks/" + id + ".json", false), id);
            }
            if (TaczIntegration.isModLoaded()) {
                appendRecruitment(recruitment,
                        read("/assets/hundred_years_war/recruitment/compat/tacz/" + id + ".json", false), id);
            }
        }

        JsonArray manifest = read("/assets/hundred_years_war/hyw/unit_equipment_manifest.json", true)
                .getAsJsonArray("resources");
        for (JsonElement element : manifest) {
            String resource = element.getAsString();
            // Splitting at the first colon maps "namespace:path" to "/assets/namespace/path"; for
            // example "hundred_years_war:a/b.json" becomes "/assets/hundred_years_war/a/b.json".
            // An entry without a colon yields a one-element array, and parts[1] then throws
            // ArrayIndexOutOfBoundsException.
            String[] parts = resource.split(":", 2);
            equipment.add(resource, read("/assets/" + parts[0] + "/" + parts[1], true));
        }
        return root;
    }

    /**
     * Two layouts are accepted. In the first, a non-empty "races" object holds races that each
     * carry "categories" keyed by category id, and the race key becomes the default race.
     * Otherwise, "unitTypes" keyed by category is used, with "mercenary" as the default race. An
     * empty "races" object falls through to the unitTypes branch. A null source, meaning a missing
     * optional file, adds nothing.
     */
    private static void appendRecruitment(JsonObject target, JsonObject source, String category) throws IOException {
        if (source == null) {
            return;
        }
        if (source.has("races") && !source.getAsJsonObject("races").entrySet().isEmpty()) {
            for (Map.Entry<String, JsonElement> race : source.getAsJsonObject("races").entrySet()) {
                JsonObject byCategory = race.getValue().getAsJsonObject().getAsJsonObject("categories");
                if (byCategory != null && byCategory.has(category)) {
                    appendUnits(target, byCategory.getAsJsonArray(category), category, race.getKey());
                }
            }
        } else if (source.has("unitTypes") && source.getAsJsonObject("unitTypes").has(category)) {
            appendUnits(target, source.getAsJsonObject("unitTypes").getAsJsonArray(category), category, "mercenary");
        }
    }

    private static void appendUnits(JsonObject target, JsonArray units, String category, String raceId) throws IOException {
        for (JsonElement element : units) {
            // Copying lets a raceId be added without altering the parsed source tree.
            JsonObject unit = element.getAsJsonObject().deepCopy();
            // A raceId that is missing, JSON null or blank is filled with the normalized id of the
            // enclosing race; explicit values are kept as written.
            if (!unit.has("raceId") || unit.get("raceId").isJsonNull() || unit.get("raceId").getAsString().isBlank()) {
                unit.addProperty("raceId", RecruitmentConfigManager.normalizeRaceId(raceId));
            }
            // A unit with id "archer" under category id "x" is stored as "x/archer".
            String key = category + "/" + unit.get("id").getAsString();
            if (target.has(key)) {
                throw new IOException("Duplicate bundled recruitment key: " + key);
            }
            target.add(key, unit);
        }
    }

    /**
     * The leading slash makes the path absolute on the classpath. A missing required file throws
     * IOException. A missing optional file returns null, which appendRecruitment treats as nothing
     * to add. try-with-resources closes the reader and its stream. getAsJsonObject throws if the
     * top-level value is not an object.
     */
    private static JsonObject read(String path, boolean required) throws IOException {
        InputStream stream = UnitConfigDefaults.class.getResourceAsStream(path);
        if (stream == null) {
            if (required) {
                throw new IOException("Missing bundled configuration: " + path);
            }
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
