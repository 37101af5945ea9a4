/*
 * An entity that can carry a relation identity copied from another entity (for example a
 * summoner's), so relation checks keep answering for it after the source is gone. The marker has
 * three states: none, known with no owner, or known with an owner UUID. ServerRelationHelper reads
 * and writes it; an entity mixin implements it.
 */
package minelio.hundred_years_war.main.utils;

import java.util.UUID;

public interface RelationOwnerMarkedEntity {
    boolean hyw$hasRelationIdentityMarker();

    /** Owner stored by the marker, or null when it has none. */
    UUID hyw$getMarkedRelationOwnerUUID();

    boolean hyw$isKnownNullRelationOwner();

    void hyw$markRelationOwnerUUID(UUID ownerUUID);

    void hyw$markKnownNullRelationOwner();

    void hyw$clearRelationIdentityMarker();
}
