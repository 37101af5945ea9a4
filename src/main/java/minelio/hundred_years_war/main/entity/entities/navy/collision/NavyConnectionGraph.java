/*
 * Pure graph helpers over per-ship connection lists supplied by a callback. component() walks the
 * motion-bearing ship-to-ship bridges breadth-first from one ship. leader() then picks a
 * deterministic representative of such a member list, so every caller agrees on the same ship.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** Deterministic topology helpers for the connected galley body. */
public final class NavyConnectionGraph {
	private NavyConnectionGraph() {
	}

	/**
	 * Leader of a component: the target of its earliest motion-bearing
	 * connection between members (by established time, then id), or the
	 * smallest member UUID if there is none.
	 */
	public static UUID leader(List<UUID> members, Function<UUID, List<NavyConnection>> edges) {
		// An empty member list has no leader and returns null.
		if (members.isEmpty()) return null;
		Set<UUID> present = Set.copyOf(members);
		Comparator<NavyConnection> order = Comparator.comparingLong(NavyConnection::established)
				.thenComparing(NavyConnection::id);
		NavyConnection first = null;
		for (UUID member : members) {
			List<NavyConnection> links = edges.apply(member);
			if (links == null) continue;
			for (NavyConnection edge : links) {
				// Edges with an end outside members, such as a shore anchor id, are ignored, as
				// are retracting bridges.
				if (edge.constrainsMotion()
						&& present.contains(edge.from())
						&& present.contains(edge.to())
						&& (first == null || order.compare(edge, first) < 0)) {
					first = edge;
				}
			}
		}
		// For example, with no qualifying edge, members {b, a} yield the smaller UUID; otherwise
		// the earliest edge's target wins, with ties broken by id.
		return first == null
				? members.stream().min(UUID::compareTo).orElseThrow()
				: first.to();
	}

	/** Collision assembly membership. Shore bridges do not bond ships. */
	public static List<UUID> component(UUID start,
			Function<UUID, List<NavyConnection>> loadedEdges, int limit) {
		// Insertion order is kept, so the result follows BFS discovery order and is stable for a
		// stable callback.
		LinkedHashSet<UUID> found = new LinkedHashSet<>();
		ArrayDeque<UUID> pending = new ArrayDeque<>();
		pending.add(start);
		// Stops expanding once limit ids are found; a limit of 0 returns an empty list.
		while (!pending.isEmpty() && found.size() < limit) {
			UUID id = pending.removeFirst();
			if (found.contains(id)) continue;
			List<NavyConnection> edges = loadedEdges.apply(id);
			// Unloaded ids are neither included nor expanded, so the walk never passes through
			// them.
			if (edges == null) continue; // This body has not been loaded/read.
			found.add(id);
			for (NavyConnection edge : edges) {
				// The endpoint check skips edges listed under id that do not actually touch it.
				if (edge.constrainsMotion() && !edge.shore()
						&& (edge.from().equals(id) || edge.to().equals(id))) {
					pending.addLast(edge.other(id));
				}
			}
		}
		return List.copyOf(found);
	}
}
