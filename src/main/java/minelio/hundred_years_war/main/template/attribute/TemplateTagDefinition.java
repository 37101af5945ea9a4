/*
 * A building tag that a template can list under building_tags, with the attribute values the tag
 * implies. TemplateMetadata fills those values into attributes the template leaves unset.
 */
package minelio.hundred_years_war.main.template.attribute;

import com.google.gson.JsonElement;

import java.util.Map;

/** Immutable building tag definition. */
public record TemplateTagDefinition(String id, Map<String, JsonElement> attributeValues) {
    public TemplateTagDefinition {
        attributeValues = Map.copyOf(attributeValues);
    }
}
