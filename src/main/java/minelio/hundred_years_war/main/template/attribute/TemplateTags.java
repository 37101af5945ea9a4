/*
 * The building tags a template can carry in its building_tags attribute. A tag stands for a kind
 * of building and implies attribute values: a fortress is held by hostile forces, takes longer to
 * capture and collapses when badly damaged; a village is captured quickly and joined by narrow
 * roads; a ruin gets no roads. The values only fill attributes the template leaves unset.
 */
package minelio.hundred_years_war.main.template.attribute;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

/** Registry of building tags. */
public final class TemplateTags {
    private static final Map<String, TemplateTagDefinition> TAGS = new LinkedHashMap<>();

    static {
        register("fortress", Map.of(
                "structure_owner", new JsonPrimitive("hostile"),
                "capture_time", new JsonPrimitive(120),
                "damage_threshold", new JsonPrimitive(0.3D)));
        register("village", Map.of(
                "capture_time", new JsonPrimitive(60),
                "road_width", new JsonPrimitive(3)));
        register("ruin", Map.of(
                "road_width", new JsonPrimitive(0)));
    }

    private TemplateTags() {
    }

    private static void register(String id, Map<String, JsonElement> values) {
        TAGS.put(id, new TemplateTagDefinition(id, values));
    }

    /** The tag definition, or null for an unknown id. */
    public static TemplateTagDefinition get(String tagId) {
        return tagId == null ? null : TAGS.get(tagId.trim().toLowerCase(java.util.Locale.ROOT));
    }

    /** Deep copies of the values the tag implies; empty for an unknown tag. */
    public static Map<String, JsonElement> createAttributeValues(String tagId) {
        Map<String, JsonElement> values = new LinkedHashMap<>();
        TemplateTagDefinition definition = get(tagId);
        if (definition != null) {
            definition.attributeValues().forEach((key, value) -> values.put(key, value.deepCopy()));
        }
        return values;
    }
}
