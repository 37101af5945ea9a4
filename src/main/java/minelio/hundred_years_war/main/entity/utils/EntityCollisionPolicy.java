/*
 * Decides whether collision between two entities is skipped by asking the march-formation,
 * group-entry and deck-bridge rules in turn, and never skips it when the first entity is null or
 * either entity is a galley.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckBridgeEntryCollision;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;

public final class EntityCollisionPolicy {
    private EntityCollisionPolicy() {
    }

    /**
     * The rule checks stop at the first one that allows skipping, so later rules are consulted
     * only when earlier ones decline.
     */
    public static boolean ignores(@Nullable Entity first, Entity second) {
        // Collisions involving a galley are never ignored; other pairs are ignored when the march,
        // group-entry or deck-bridge rules allow it.
        return first != null
                && !(first instanceof AbstractGalleyEntity)
                && !(second instanceof AbstractGalleyEntity)
                && (MarchFormationManager.ignoresCollision(first, second)
                || GroupPathingManager.ignoresEntryCollision(first, second)
                || DeckBridgeEntryCollision.ignores(first, second));
    }
}
