/*
 * Keeps march order as the key order of a unit-to-group map, plus a revision per group. Restores
 * and merges carrying an older revision are rejected.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class MarchNavalRoster {
    /**
     * Key order is column order; registering a unit that is already present keeps its place.
     */
    private final Map<UUID, UUID> groups = new LinkedHashMap<>();
    /**
     * Groups that have never been restored read as revision 0.
     */
    private final Map<UUID, Long> revisions = new LinkedHashMap<>();

    void register(UUID unit, UUID group) {
        groups.put(unit, group);
    }

    void remove(UUID unit) {
        groups.remove(unit);
    }

    long revision(UUID group) {
        return revisions.getOrDefault(group, 0L);
    }

    boolean isEmpty() {
        return groups.isEmpty();
    }

    boolean containsGroup(UUID group) {
        return groups.containsValue(group);
    }

    List<UUID> order() {
        return List.copyOf(groups.keySet());
    }

    UUID group(UUID unit) {
        return groups.get(unit);
    }

    List<UUID> members(UUID group) {
        return groups.entrySet().stream()
                .filter(entry -> group.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .toList();
    }

    void restore(UUID group, List<UUID> expected) {
        restore(group, expected, revision(group));
    }

    /**
     * Rejects only older revisions; an equal revision is accepted. The group's existing slots are
     * refilled in the expected order with duplicates removed. Extra units go to the end, and spare
     * slots vanish. For example, [a:G, x:H, b:G] restored to [c, d, e] becomes [c:G, x:H, d:G,
     * e:G].
     */
    boolean restore(UUID group, List<UUID> expected, long revision) {
        if (revision < revision(group)) return false;
        Map<UUID, UUID> updated = new LinkedHashMap<>();
        Iterator<UUID> next = expected.stream().distinct().iterator();
        for (Map.Entry<UUID, UUID> entry : groups.entrySet()) {
            if (group.equals(entry.getValue())) {
                if (next.hasNext()) updated.put(next.next(), group);
            } else {
                updated.put(entry.getKey(), entry.getValue());
            }
        }
        while (next.hasNext()) updated.put(next.next(), group);
        groups.clear();
        groups.putAll(updated);
        revisions.put(group, revision);
        return true;
    }

    /**
     * Only units named in liveOrder move, and they fill the slots the live units already held. For
     * example, keys [a, b, c] with liveOrder [c, a] become [c, b, a], each unit keeping its group.
     */
    void order(List<UUID> liveOrder) {
        List<UUID> live = liveOrder.stream()
                .filter(groups::containsKey)
                .distinct()
                .toList();
        Iterator<UUID> next = live.iterator();
        Map<UUID, UUID> ordered = new LinkedHashMap<>();
        for (UUID id : groups.keySet()) {
            UUID unit = live.contains(id) ? next.next() : id;
            ordered.put(unit, groups.get(unit));
        }
        groups.clear();
        groups.putAll(ordered);
    }

    void transfer(MarchNavalRoster target, Set<UUID> selections) {
        if (target == this) return;
        // Iterates a copy of the keys because entries are removed inside the loop; the target
        // keeps the higher of the two revisions.
        for (UUID id : new ArrayList<>(groups.keySet())) {
            if (selections.contains(groups.get(id))) {
                target.register(id, groups.get(id));
                groups.remove(id);
            }
        }
        for (UUID group : selections) {
            if (revisions.containsKey(group)) {
                target.revisions.merge(group, revisions.remove(group), Math::max);
            }
        }
    }

    <T> void transfer(MarchNavalRoster target, Set<UUID> selections,
                      Map<UUID, T> sourceGroups, Map<UUID, T> targetGroups) {
        // Moves the per-group metadata first, skipping groups that have none, then the units.
        if (target == this) return;
        for (UUID group : selections) {
            T metadata = sourceGroups.remove(group);
            if (metadata != null) targetGroups.put(group, metadata);
        }
        transfer(target, selections);
    }

    /**
     * Takes each source group whose revision is at least ours. Our members of that group are
     * replaced by the source's members, appended at the end. The source is then emptied, which
     * also discards its rejected groups.
     */
    void merge(MarchNavalRoster source) {
        Set<UUID> accepted = new HashSet<>();
        for (UUID group : source.groups.values()) {
            if (source.revision(group) >= revision(group)) accepted.add(group);
        }
        groups.entrySet().removeIf(entry -> accepted.contains(entry.getValue()));
        source.groups.forEach((unit, group) -> {
            if (accepted.contains(group)) groups.put(unit, group);
        });
        for (UUID group : accepted) revisions.put(group, source.revision(group));
        source.groups.clear();
        source.revisions.clear();
    }

    boolean allPresent(Set<UUID> present) {
        // An empty roster never counts as all present.
        return !groups.isEmpty() && present.containsAll(groups.keySet());
    }
}
