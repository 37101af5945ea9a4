/*
 * The known custom attributes of a template (the JSON map stored with each template) and their
 * defaults. Keys are normalised to lower snake case, so "buildTime", "Build-Time" and "build_time"
 * name the same attribute. Values are coerced to the attribute's type and clamped to its range;
 * JSON null always stays null, meaning "unset", which is what lets building tags fill it in. Keys
 * of settings that moved to fixed template fields are reported as removed and are dropped by the
 * setters. Unknown keys are kept as they are, so other features may add their own attributes.
 */
package minelio.hundred_years_war.main.template.attribute;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Registry of known template attributes. */
public final class TemplateAttributes {
    public enum Type { STRING, BOOLEAN, INTEGER, NUMBER, STRING_LIST, OBJECT }

    /**
     * One attribute. inDefaults says whether the default is written into every template's map;
     * author and description are not, so the template's own fields can fill them.
     */
    public record AttributeDefinition(String key, Type type, JsonElement defaultValue, double min, double max,
                                      boolean inDefaults) {
        public JsonElement createDefaultValue() {
            return defaultValue == null ? JsonNull.INSTANCE : defaultValue.deepCopy();
        }
    }

    private static final Map<String, AttributeDefinition> DEFINITIONS = new LinkedHashMap<>();
    /** Settings that now live in fixed template fields. */
    private static final Set<String> REMOVED = Set.of(
            "enable_generation", "generation_weight", "connection_layer_depth",
            "min_generation_height", "max_generation_height", "generate_on_surface");

    static {
        define("author", Type.STRING, JsonNull.INSTANCE, 0, 0, false);
        define("description", Type.STRING, JsonNull.INSTANCE, 0, 0, false);
        define("building_tags", Type.STRING_LIST, new JsonArray(), 0, 0, true);
        define("biome_blacklist", Type.STRING_LIST, new JsonArray(), 0, 0, true);
        define("biome_whitelist", Type.STRING_LIST, new JsonArray(), 0, 0, true);
        define("biome_proportions", Type.OBJECT, new JsonObject(), 0, 0, true);
        define("generate_underwater", Type.BOOLEAN, new JsonPrimitive(false), 0, 0, true);
        define("generate_on_water_surface", Type.BOOLEAN, new JsonPrimitive(false), 0, 0, true);
        define("min_repeat_distance", Type.INTEGER, new JsonPrimitive(0), 0, 100_000, true);
        define("terrain_transition_radius", Type.INTEGER, new JsonPrimitive(0), 0, 64, true);
        define("min_burial_rate", Type.NUMBER, new JsonPrimitive(0.0D), 0, 1, true);
        define("max_burial_rate", Type.NUMBER, new JsonPrimitive(1.0D), 0, 1, true);
        define("min_support_rate", Type.NUMBER, new JsonPrimitive(0.9D), 0, 1, true);
        define("enable_connection_layer", Type.BOOLEAN, new JsonPrimitive(false), 0, 0, true);
        define("connection_layer_blocks", Type.OBJECT, new JsonObject(), 0, 0, true);
        define("enable_replacement_check", Type.BOOLEAN, new JsonPrimitive(false), 0, 0, true);
        JsonArray replaceable = new JsonArray();
        replaceable.add("tag:minecraft:replaceable");
        replaceable.add("tag:minecraft:leaves");
        replaceable.add("tag:minecraft:flowers");
        define("replaceable_blocks", Type.STRING_LIST, replaceable, 0, 0, true);
        define("base_build_time", Type.INTEGER, new JsonPrimitive(10), 0, 86_400, true);
        define("demolish_time", Type.INTEGER, new JsonPrimitive(10), 0, 86_400, true);
        define("build_time", Type.INTEGER, JsonNull.INSTANCE, 0, 86_400, true);
        // Unset by default so building tags can supply them.
        define("damage_threshold", Type.NUMBER, JsonNull.INSTANCE, 0, 1, true);
        define("capture_time", Type.INTEGER, JsonNull.INSTANCE, 1, 9_999_999, true);
        define("structure_owner", Type.STRING, JsonNull.INSTANCE, 0, 0, true);
        define("road_width", Type.INTEGER, JsonNull.INSTANCE, 0, 15, true);
        define("road_clearance_height", Type.INTEGER, JsonNull.INSTANCE, 1, 16, true);
    }

    private TemplateAttributes() {
    }

    private static void define(String key, Type type, JsonElement defaultValue, double min, double max, boolean inDefaults) {
        DEFINITIONS.put(key, new AttributeDefinition(key, type, defaultValue, min, max, inDefaults));
    }

    /** The definition of a known key (after normalising), or null. */
    public static AttributeDefinition getDefinition(String key) {
        String normalised = normaliseKey(key);
        return normalised == null ? null : DEFINITIONS.get(normalised);
    }

    public static boolean isRemovedAttribute(String key) {
        String normalised = normaliseKey(key);
        return normalised != null && REMOVED.contains(normalised);
    }

    /** Lower snake case; null for a null or blank key. */
    public static String normaliseKey(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        String trimmed = key.trim();
        StringBuilder builder = new StringBuilder(trimmed.length() + 4);
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isUpperCase(c) && i > 0 && Character.isLowerCase(trimmed.charAt(i - 1))) {
                builder.append('_');
            }
            builder.append(c == '-' || Character.isWhitespace(c) ? '_' : c);
        }
        return builder.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Coerces a value to its attribute's type. Unknown keys keep a copy of the value; null and
     * JSON null become JSON null; a value that cannot be coerced becomes the default.
     */
    public static JsonElement normaliseValue(String key, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        AttributeDefinition definition = getDefinition(key);
        if (definition == null) {
            return value.deepCopy();
        }
        return switch (definition.type()) {
            case STRING -> value.isJsonPrimitive()
                    ? new JsonPrimitive(value.getAsString().trim()) : definition.createDefaultValue();
            case BOOLEAN -> toBoolean(value, definition);
            case INTEGER -> {
                Double number = toNumber(value);
                yield number == null ? definition.createDefaultValue()
                        : new JsonPrimitive((long) Math.round(clamp(number, definition)));
            }
            case NUMBER -> {
                Double number = toNumber(value);
                yield number == null ? definition.createDefaultValue() : new JsonPrimitive(clamp(number, definition));
            }
            case STRING_LIST -> {
                JsonArray list = new JsonArray();
                if (value.isJsonArray()) {
                    for (JsonElement item : value.getAsJsonArray()) {
                        if (item != null && item.isJsonPrimitive()) list.add(item.getAsString().trim());
                    }
                } else if (value.isJsonPrimitive()) {
                    list.add(value.getAsString().trim());
                }
                yield list;
            }
            case OBJECT -> value.isJsonObject() ? value.deepCopy() : definition.createDefaultValue();
        };
    }

    private static JsonElement toBoolean(JsonElement value, AttributeDefinition definition) {
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) return new JsonPrimitive(primitive.getAsBoolean());
            if (primitive.isNumber()) return new JsonPrimitive(primitive.getAsDouble() != 0.0D);
            String text = primitive.getAsString().trim();
            if (text.equalsIgnoreCase("true")) return new JsonPrimitive(true);
            if (text.equalsIgnoreCase("false")) return new JsonPrimitive(false);
        }
        return definition.createDefaultValue();
    }

    private static Double toNumber(JsonElement value) {
        if (!value.isJsonPrimitive()) return null;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isNumber()) return primitive.getAsDouble();
        if (primitive.isString()) {
            try {
                return Double.parseDouble(primitive.getAsString().trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static double clamp(double value, AttributeDefinition definition) {
        if (!Double.isFinite(value)) return definition.min();
        return Math.max(definition.min(), Math.min(definition.max(), value));
    }

    /** Every default written into a template's map, as fresh copies in definition order. */
    public static Map<String, JsonElement> createDefaultValues() {
        Map<String, JsonElement> values = new LinkedHashMap<>();
        for (AttributeDefinition definition : DEFINITIONS.values()) {
            if (definition.inDefaults()) values.put(definition.key(), definition.createDefaultValue());
        }
        return values;
    }

    /** Adds the defaults of attributes the map lacks; present values, even null, are kept. */
    public static void ensureDefaults(Map<String, JsonElement> target) {
        if (target == null) return;
        for (AttributeDefinition definition : DEFINITIONS.values()) {
            if (definition.inDefaults() && !target.containsKey(definition.key())) {
                target.put(definition.key(), definition.createDefaultValue());
            }
        }
    }

    /** Numbers and numeric strings, rounded; anything else (null included) gives the fallback. */
    public static int getIntOrDefault(Map<String, JsonElement> attributes, String key, int fallback) {
        Double number = attributes == null ? null : numberOf(attributes.get(key));
        return number == null ? fallback : (int) Math.round(number);
    }

    public static double getDoubleOrDefault(Map<String, JsonElement> attributes, String key, double fallback) {
        Double number = attributes == null ? null : numberOf(attributes.get(key));
        return number == null ? fallback : number;
    }

    private static Double numberOf(JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        Double number = toNumber(value);
        return number == null || !Double.isFinite(number) ? null : number;
    }
}
