/*
 * Lists the NPC factions, each with a UUID derived deterministically from its id, plus reverse
 * lookups by UUID or id. A unit joins a faction by having that UUID stored as its owner, and
 * defaultPoints gives the starting relation score between two owner UUIDs.
 */
package minelio.hundred_years_war.main.utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import minelio.hundred_years_war.main.entity.entities.siege.CrewOperatedSiegeWeapon;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;

public enum NpcFaction {
    FRANCE("france"),
    ENGLAND("england"),
    MERCENARIES("mercenaries"),
    UNDEAD("undead"),
    DESERT_RAIDERS("desert_raiders"),
    BANDITS("bandits");

    private static final Map<UUID, NpcFaction> BY_UUID;
    private static final Map<String, NpcFaction> BY_ID;

    private final String id;
    private final UUID uuid;

    static {
        // Runs after every constant's constructor, so id and uuid are already set; the copied maps
        // are unmodifiable, and lookups of unknown keys return null.
        Map<UUID, NpcFaction> uuids = new HashMap<>();
        Map<String, NpcFaction> ids = new HashMap<>();
        for (NpcFaction faction : values()) {
            uuids.put(faction.uuid, faction);
            ids.put(faction.id, faction);
        }
        BY_UUID = Map.copyOf(uuids);
        BY_ID = Map.copyOf(ids);
    }

    NpcFaction(String id) {
        this.id = id;
        // A name-based UUID, so each faction gets the same UUID on every run and saved ownership
        // keeps pointing at it.
        this.uuid = UUID.nameUUIDFromBytes(
                ("hundred_years_war:npc:" + id).getBytes(StandardCharsets.UTF_8)
        );
    }

    public String id() {
        return id;
    }

    public UUID uuid() {
        return uuid;
    }

    public String translationKey() {
        return "relation.npc." + id;
    }

    public static NpcFaction byUUID(UUID uuid) {
        return uuid == null ? null : BY_UUID.get(uuid);
    }

    public static NpcFaction byId(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    public void assignTo(BaseCombatSupport unit) {
        if (unit instanceof CrewOperatedSiegeWeapon) {
            throw new IllegalArgumentException("Assign the siege crew instead of the siege weapon");
        }
        // Only an unowned unit, one whose owner is a hostile special subject, or one already owned
        // by an NPC faction can be reassigned.
        if (unit.getOwnerUUID() != null
                && !SpecialRelationSubjects.isHostile(unit.getOwnerUUID())
                && byUUID(unit.getOwnerUUID()) == null) {
            throw new IllegalArgumentException("Cannot replace a player's ownership with an NPC faction");
        }

        unit.setOwnerUUID(uuid);
    }

    public static int defaultPoints(UUID first, UUID second) {
        if (first.equals(second)) {
            return 1000;
        }

        NpcFaction a = byUUID(first);
        NpcFaction b = byUUID(second);
        // Checked before the hostile rule, so bandits and desert raiders score 100 with each other
        // although both are hostile by default. Example: FRANCE with UNDEAD gives -1000, FRANCE
        // with ENGLAND -100, FRANCE with MERCENARIES or two player UUIDs 0.
        if ((a == BANDITS && b == DESERT_RAIDERS) || (b == BANDITS && a == DESERT_RAIDERS)) {
            return 100;
        }
        if (hostileByDefault(a) || hostileByDefault(b)) {
            return -1000;
        }
        if ((a == FRANCE && b == ENGLAND) || (a == ENGLAND && b == FRANCE)) {
            return -100;
        }
        return 0;
    }

    private static boolean hostileByDefault(NpcFaction faction) {
        return faction == UNDEAD || faction == BANDITS || faction == DESERT_RAIDERS;
    }
}
