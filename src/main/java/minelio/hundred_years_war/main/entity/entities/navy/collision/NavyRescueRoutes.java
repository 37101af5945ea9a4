/*
 * Walks breadth-first from a target ship over connections that are loaded on both ends and returns
 * the ship ids it reaches, up to a limit. A null edge list from loadedEdges means that ship is not
 * loaded and is skipped.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** Collects the ships reachable from a target over loaded, traversable, non-shore connections. */
final class NavyRescueRoutes {
    private NavyRescueRoutes() {
    }

    static Set<UUID> domain(NavyAnchor target, Function<UUID, List<NavyConnection>> loadedEdges, int limit) {
        // World anchors, non-finite anchors and an unloaded target ship all yield an empty set.
        if (target == null || target.isWorld() || !target.finite()) {
            return Set.of();
        }
        List<NavyConnection> targetEdges = loadedEdges.apply(target.ship());
        if (targetEdges == null) {
            return Set.of();
        }
        // An anchor on a surface other than the ship itself needs that surface to be a traversable
        // connection leaving the target ship.
        if (!target.ship().equals(target.surface()) && targetEdges.stream()
                .noneMatch(edge -> edge.id().equals(target.surface()) && edge.from().equals(target.ship())
                        && edge.acceptsNewTraversal())) {
            return Set.of();
        }
        LinkedHashSet<UUID> found = new LinkedHashSet<>();
        ArrayDeque<UUID> pending = new ArrayDeque<>();
        pending.add(target.ship());
        // The limit caps found, so a limit of 0 returns an empty set.
        while (!pending.isEmpty() && found.size() < limit) {
            UUID id = pending.removeFirst();
            if (found.contains(id)) {
                continue;
            }
            List<NavyConnection> links = loadedEdges.apply(id);
            if (links == null) {
                continue;
            }
            found.add(id);
            for (NavyConnection edge : links) {
                // Shore connections and edges that do not touch this node are not followed.
                if (!edge.acceptsNewTraversal() || edge.shore()
                        || (!id.equals(edge.from()) && !id.equals(edge.to()))) {
                    continue;
                }
                UUID other = edge.other(id);
                List<NavyConnection> opposite = loadedEdges.apply(other);
                // An edge is followed only if the far ship is loaded and lists the same edge.
                if (opposite == null || !opposite.contains(edge) || found.contains(other)) {
                    continue;
                }
                pending.addLast(other);
            }
        }
        // The returned copy is immutable and drops visit order.
        return Set.copyOf(found);
    }
}
