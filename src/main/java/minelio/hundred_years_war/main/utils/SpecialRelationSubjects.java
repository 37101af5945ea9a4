/*
 * Gives a fixed name-based UUID that stands for the shared hostile relation subject, with checks
 * that compare owner UUIDs against it.
 */
package minelio.hundred_years_war.main.utils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Synthetic relation subject values and helpers for checking them.
 */
public final class SpecialRelationSubjects {

    /** Shared hostile relation subject. */
    public static final UUID HOSTILE = UUID.nameUUIDFromBytes("hundred_years_war:relation:hostile".getBytes(StandardCharsets.UTF_8));

    private SpecialRelationSubjects() {
    }

    /** Returns {@code true} when the supplied UUID is the hostile subject. */
    public static boolean isHostile(final UUID owner) {
        // A null owner compares unequal to HOSTILE, so null is never treated as hostile.
        return HOSTILE.equals(owner);
    }

    /**
     * Returns {@code true} when either UUID is the hostile subject.
     */
    public static boolean hasHostile(final UUID first, final UUID second) {
        return isHostile(first) || isHostile(second);
    }
}
