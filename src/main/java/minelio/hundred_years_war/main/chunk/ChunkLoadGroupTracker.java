/*
 * Remembers the chunk-key set of each named load group (a generation region or a probe) and
 * reports, for every change of one group, which keys that group gained and which it lost. The
 * caller reference-counts tickets per chunk from these deltas, so overlapping groups keep a chunk
 * loaded until the last group releases it. Not thread-safe: HywChunkManager uses it on the server
 * thread only.
 */
package minelio.hundred_years_war.main.chunk;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Diffs named chunk groups into added/removed key deltas. */
public final class ChunkLoadGroupTracker {
    private final Map<UUID, Set<Long>> groups = new HashMap<>();

    /** Keys a group gained and lost by one change, each in input order. */
    public record Delta(Set<Long> addedChunkKeys, Set<Long> removedChunkKeys) {
        public static final Delta EMPTY = new Delta(Set.of(), Set.of());
    }

    /**
     * Replaces the group's key set. Example: {A,B} replaced by {B,C} gives added {C}, removed {A}.
     * An empty set removes the group.
     */
    public Delta upsertGroup(UUID groupId, Set<Long> chunkKeys) {
        if (groupId == null) {
            return Delta.EMPTY;
        }
        Set<Long> next = chunkKeys == null ? Set.of() : new LinkedHashSet<>(chunkKeys);
        Set<Long> previous = next.isEmpty() ? groups.remove(groupId) : groups.put(groupId, next);
        if (previous == null) {
            previous = Set.of();
        }
        Set<Long> added = new LinkedHashSet<>();
        for (Long key : next) {
            if (!previous.contains(key)) {
                added.add(key);
            }
        }
        Set<Long> removed = new LinkedHashSet<>();
        for (Long key : previous) {
            if (!next.contains(key)) {
                removed.add(key);
            }
        }
        return added.isEmpty() && removed.isEmpty() ? Delta.EMPTY : new Delta(added, removed);
    }

    /** Drops the group; every key it held is reported removed. */
    public Delta removeGroup(UUID groupId) {
        Set<Long> previous = groupId == null ? null : groups.remove(groupId);
        return previous == null || previous.isEmpty() ? Delta.EMPTY : new Delta(Set.of(), previous);
    }
}
