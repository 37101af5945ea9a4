/*
 * One structure group: several templates placed together as a layout. The first template is the
 * anchor, placed at the group's grid position; the others are placed between minDistance and
 * maxDistance blocks from it with at least minGap blocks between members, trying up to attempts
 * layouts. weight replaces the anchor template's own generation weight, and bindCampaign makes a
 * placed group start a battle campaign between its two contact markers.
 */
package minelio.hundred_years_war.main.generation.group;

import java.util.List;

/** Immutable group definition; the template list is copied. */
public record StructureGroupDefinition(
        String id,
        boolean enabled,
        boolean bindCampaign,
        int weight,
        double minDistance,
        double maxDistance,
        int minGap,
        int attempts,
        List<String> templates) {

    public StructureGroupDefinition {
        id = id == null ? "" : id;
        templates = templates == null ? List.of() : List.copyOf(templates);
    }

    /** The first template, or an empty id for a group without templates. */
    public String anchor() {
        return templates.isEmpty() ? "" : templates.get(0);
    }
}
