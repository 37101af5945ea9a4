/*
 * Records in memory which unknown rectangles, members or whole regions have been revealed. It
 * answers queries by walking from a region up through the parents it inherits from. Three kinds of
 * reveal are kept apart: obstacle rectangles per region, whole regions, and member ids per region.
 * Any one of them along the chain makes a query true. crossed is a stateless helper that decides
 * whether a chunk move left the bounds across the edge an obstacle lies against.
 */
package minelio.hundred_years_war.main.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

/** In-memory Creative reveals, per region, inherited along parent regions. */
final class CreativeVisibilityReveals {
    private final Map<UUID, Set<ChunkVisibilityObstacle>> revealed = new HashMap<>();
    private final Set<UUID> revealedRegions = new HashSet<>();
    private final Map<UUID, Set<String>> revealedMembers = new HashMap<>();
    /**
     * Maps a region to the single region it inherits reveals from.
     */
    private final Map<UUID, UUID> parents = new HashMap<>();

    /** Reveal a single obstacle for the region. */
    void reveal(UUID region, ChunkVisibilityObstacle obstacle) {
        if (region != null) revealed.computeIfAbsent(region, ignored -> new HashSet<>()).add(obstacle);
    }

    /** Reveal the member, or the whole region when no member is given; the obstacle itself is not recorded. */
    void reveal(UUID region, String memberId, ChunkVisibilityObstacle obstacle) {
        if (region == null) return;
        if (!memberId.isEmpty()) revealedMembers.computeIfAbsent(region, ignored -> new HashSet<>()).add(memberId);
        else revealedRegions.add(region);
    }
    boolean isRevealed(UUID region, ChunkVisibilityObstacle obstacle) {
        return isRevealed(region, "", obstacle);
    }
    boolean isRevealed(UUID region, String memberId, ChunkVisibilityObstacle obstacle) {
        Set<UUID> visited = new HashSet<>();
        // The visited set ends the walk if parent links form a cycle.
        for (UUID id = region; id != null && visited.add(id); id = parents.get(id)) {
            if (revealedRegions.contains(id)) return true;
            if (!memberId.isEmpty() && revealedMembers.getOrDefault(id, Set.of()).contains(memberId)) return true;
            // A stored rectangle counts only if it fully contains the queried obstacle; partial
            // overlap is not enough.
            if (revealed.getOrDefault(id, Set.of()).stream().anyMatch(part -> part.minChunkX() <= obstacle.minChunkX()
                    && part.maxChunkX() >= obstacle.maxChunkX() && part.minChunkZ() <= obstacle.minChunkZ()
                    && part.maxChunkZ() >= obstacle.maxChunkZ())) return true;
        }
        return false;
    }
    void inherit(UUID source, UUID target) {
        // A target keeps one parent, so a later call replaces it; self-links are ignored.
        if (source != null && target != null && !source.equals(target)) parents.put(target, source);
    }

    /** True only when a move starting inside the bounds crossed the edge that this obstacle borders. */
    static boolean crossed(ChunkVisibilityObstacle obstacle, ChunkVisibilityBounds bounds, ChunkPos before, ChunkPos after) {
        if (bounds == null || !bounds.containsCenter(before.x, before.z)) return false;
        // The obstacle must lie directly outside the crossed edge. With a west edge of 10, an
        // obstacle ending at x 9 matches a move to x 9 or less, while one ending at x 8 does not.
        return bounds.westInclusive() != null && after.x < bounds.westInclusive()
                && obstacle.maxChunkX() + 1 == bounds.westInclusive()
                || bounds.eastExclusive() != null && after.x >= bounds.eastExclusive()
                && obstacle.minChunkX() == bounds.eastExclusive()
                || bounds.northInclusive() != null && after.z < bounds.northInclusive()
                && obstacle.maxChunkZ() + 1 == bounds.northInclusive()
                || bounds.southExclusive() != null && after.z >= bounds.southExclusive()
                && obstacle.minChunkZ() == bounds.southExclusive();
    }
}
