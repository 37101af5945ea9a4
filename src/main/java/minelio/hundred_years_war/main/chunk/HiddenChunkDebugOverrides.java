/*
 * Per-chunk debug overrides of one level's hidden state, set by "/hyw_structure hidden_chunks
 * toggle". An override stores the forced state of a chunk; it is dropped again as soon as it would
 * only repeat the state the hidden counts already give (the base state passed in by the caller).
 */
package minelio.hundred_years_war.main.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Debug hide/show toggles keyed by chunk key. */
public final class HiddenChunkDebugOverrides {
    private final Map<Long, Boolean> overrides = new LinkedHashMap<>();

    /** Effective hidden state: the override when present, else the base state. */
    public boolean isHidden(long chunkKey, boolean baseHidden) {
        Boolean forced = overrides.get(chunkKey);
        return forced != null ? forced : baseHidden;
    }

    /**
     * Flips the effective state and returns it. Example: base hidden with no override gives a
     * "shown" override and false; toggling again drops the override and gives true.
     */
    public boolean toggle(long chunkKey, boolean baseHidden) {
        boolean next = !isHidden(chunkKey, baseHidden);
        if (next == baseHidden) {
            overrides.remove(chunkKey);
        } else {
            overrides.put(chunkKey, next);
        }
        return next;
    }

    /** Copy of the keys that currently carry an override, in toggle order. */
    public Set<Long> snapshotOverrideKeys() {
        return overrides.isEmpty() ? Set.of() : Set.copyOf(overrides.keySet());
    }

    public void clear() {
        overrides.clear();
    }
}
