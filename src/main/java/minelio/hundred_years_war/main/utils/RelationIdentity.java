/*
 * The owner an entity answers to for relation checks, in three states: unknown (nothing decided
 * yet, relations fall back to defaults), known with no owner (deliberately ownerless), or known
 * with an owner UUID.
 */
package minelio.hundred_years_war.main.utils;

import java.util.UUID;

public record RelationIdentity(boolean isKnown, UUID ownerUUID) {
    private static final RelationIdentity UNKNOWN = new RelationIdentity(false, null);
    private static final RelationIdentity KNOWN_NULL_OWNER = new RelationIdentity(true, null);

    public static RelationIdentity unknown() {
        return UNKNOWN;
    }

    public static RelationIdentity knownNullOwner() {
        return KNOWN_NULL_OWNER;
    }

    /** Known identity; a null owner gives the known-no-owner state. */
    public static RelationIdentity owner(UUID ownerUUID) {
        return ownerUUID == null ? KNOWN_NULL_OWNER : new RelationIdentity(true, ownerUUID);
    }

    public boolean isKnownNullOwner() {
        return isKnown && ownerUUID == null;
    }

    public boolean hasOwnerUUID() {
        return ownerUUID != null;
    }
}
