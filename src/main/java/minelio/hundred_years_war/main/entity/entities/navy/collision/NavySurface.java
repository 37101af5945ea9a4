/*
 * Represents one walkable surface of a galley, either its deck or a connected bridge, by owning
 * ship, id, frame and bounds. The deck uses the ship's own UUID as its id, which is how isDeck
 * tells it apart. all lists the deck first and then the bridges from NavyConnections; find builds
 * the deck on demand or searches the bridges in order, returning null when no id matches.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

/** Deck and connected bridges as one owner-relative navigation namespace. */
public record NavySurface(AbstractGalleyEntity owner, UUID id, NavyFrame frame,
        NavyBounds bounds, NavyBounds walkingBounds) {
    /**
     * Walking bounds default to the same bounds as collision.
     */
    public NavySurface(AbstractGalleyEntity owner, UUID id, NavyFrame frame, NavyBounds bounds) {
        this(owner, id, frame, bounds, bounds);
    }

    public boolean isDeck() {
        return id.equals(owner.getUUID());
    }

    public static List<NavySurface> all(AbstractGalleyEntity owner) {
        List<NavySurface> result = new ArrayList<>();
        result.add(new NavySurface(owner, owner.getUUID(), owner.getNavyFrame(),
                NavyCollision.deckBounds(owner)));
        for (NavySurface bridge : NavyConnections.bridges(owner)) result.add(bridge);
        return result;
    }

    @Nullable public static NavySurface find(AbstractGalleyEntity owner, UUID id) {
        // A new deck surface is built on every call rather than cached.
        if (owner.getUUID().equals(id)) return new NavySurface(owner, id, owner.getNavyFrame(),
                NavyCollision.deckBounds(owner));
        for (NavySurface bridge : NavyConnections.bridges(owner)) if (bridge.id.equals(id)) return bridge;
        return null;
    }
}
