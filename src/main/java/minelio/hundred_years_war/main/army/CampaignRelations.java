/*
 * Holds per-server relation overrides between campaign pairs in static concurrent maps. set writes
 * each pair in both directions, and clear drops a server's overrides. getRelation returns an
 * override from any server before falling back to RelationSystem.
 */
package minelio.hundred_years_war.main.army;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * Campaign-only relation overrides, consulted before the normal RelationSystem.
 */
public final class CampaignRelations {
    private CampaignRelations() {
    }

    private record Pair(UUID first, UUID second) {
    }

    /**
     * Overrides are grouped by server so that clear can drop one server's set; concurrent maps
     * allow lookups and writes from any thread.
     */
    private static final Map<MinecraftServer, Map<Pair, RelationSystem.RelationType>> SERVERS = new ConcurrentHashMap<>();

    /**
     * Drops all overrides stored for the server.
     */
    static void clear(MinecraftServer server) {
        SERVERS.remove(server);
    }

    /**
     * Stores the relation for the pair in both directions for the server.
     */
    static void set(MinecraftServer server, UUID first, UUID second, RelationSystem.RelationType relation) {
        var pairs = SERVERS.computeIfAbsent(server, ignored -> new ConcurrentHashMap<>());
        pairs.put(new Pair(first, second), relation);
        pairs.put(new Pair(second, first), relation);
    }

    /**
     * @return the campaign override for the pair if one is stored, otherwise the normal relation
     */
    public static RelationSystem.RelationType getRelation(UUID first, UUID second) {
        // Null or identical ids never consult the overrides and go straight to RelationSystem.
        if (first != null && second != null && !first.equals(second)) {
            Pair key = new Pair(first, second);
            // getRelation receives no server, so every server's overrides are searched and the
            // first match is returned.
            for (var overrides : SERVERS.values()) {
                var override = overrides.get(key);
                if (override != null) {
                    return override;
                }
            }
        }
        return RelationSystem.getRelation(first, second);
    }
}
