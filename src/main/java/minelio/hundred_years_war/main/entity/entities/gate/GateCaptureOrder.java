/*
 * Keeps the UUIDs of present occupants in first-seen order across calls and returns the earliest
 * one still present as the capturer. It returns null when nobody is present or when any present
 * occupant is a defender.
 */
package minelio.hundred_years_war.main.entity.entities.gate;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/** Tracks occupant arrival order; yields the earliest arrival unless a defender is present. */
public final class GateCaptureOrder {
    private final LinkedHashSet<UUID> arrivals = new LinkedHashSet<>();

    public UUID update(Collection<UUID> occupants, Predicate<UUID> defender) {
        Set<UUID> present = new HashSet<>(occupants);
        arrivals.retainAll(present);
        // Newcomers from the same call are appended in UUID order, so ties are stable; existing
        // entries keep their place because LinkedHashSet ignores a repeated add.
        present.stream().sorted().forEach(arrivals::add);
        if (present.stream().anyMatch(defender)) return null;
        return arrivals.isEmpty() ? null : arrivals.iterator().next();
    }
}
