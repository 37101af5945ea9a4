/*
 * Maps the structure_owner template attribute to an owner UUID and label, and reduces owner UUIDs
 * to the relation subject used for capture counts and loot access.
 */
package minelio.hundred_years_war.main.template.capture;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.main.utils.NpcFaction;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.SpecialRelationSubjects;

public final class StructureOwnership {
    public static final String ATTRIBUTE = "structure_owner";

    private StructureOwnership() {}

    /**
     * Allowed attribute values: "none", "hostile", then each NPC faction ID.
     */
    public static List<String> choices() {
        List<String> values = new ArrayList<>(List.of("none", "hostile"));
        for (NpcFaction faction : NpcFaction.values()) values.add(faction.id());
        return List.copyOf(values);
    }

    /**
     * Trims and lowercases; anything not in choices, including missing or non-primitive values,
     * becomes "none".
     */
    public static String normalize(JsonElement value) {
        String id = value != null && value.isJsonPrimitive()
                ? value.getAsString().trim().toLowerCase(Locale.ROOT) : "none";
        return choices().contains(id) ? id : "none";
    }

    /**
     * "hostile" gives the special hostile UUID and a faction ID gives its faction UUID; "none" or
     * anything else gives null, meaning unclaimed.
     */
    public static UUID owner(String id) {
        if ("hostile".equals(id)) return SpecialRelationSubjects.HOSTILE;
        NpcFaction faction = NpcFaction.byId(id);
        return faction == null ? null : faction.uuid();
    }

    public static Component label(String id) {
        if ("hostile".equals(id)) return Component.translatable("relation.special.hostile");
        NpcFaction faction = NpcFaction.byId(id);
        return faction == null
                ? Component.translatable("structure_capture.unclaimed")
                : Component.translatable(faction.translationKey());
    }

    /**
     * Hostile, faction and team UUIDs are already subjects and are returned unchanged, and null
     * stays null. A player maps to the smallest UUID among their teams, so all members of a team
     * share one subject, or to themselves when they have no team.
     */
    public static UUID subject(UUID owner) {
        if (owner == null || SpecialRelationSubjects.isHostile(owner)
                || NpcFaction.byUUID(owner) != null
                || RelationSystem.getTeamRelationData(owner) != null) return owner;
        return RelationSystem.getPlayerTeams(owner).stream().min(UUID::compareTo).orElse(owner);
    }
}
