/*
 * Works out which collision shape, if any, each nearby entity presents to a mover's movement
 * query, applying the navy rules. shape() first drops pairs the general policy or ship rules
 * ignore. A living, non-galley mover against a galley gets bounds fitted to the query, while
 * everything else uses the plain bounding box. Pavise shapes are then dropped when they miss the
 * query or let the mover through. collect() gathers candidates with the vanilla selectors and
 * keeps only the non-null shapes.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseShapeAccess;
import minelio.hundred_years_war.main.entity.utils.EntityCollisionPolicy;

/** Applies navy-specific rules to ordinary entity collisions. */
public final class NavyEntityCollision {
    private NavyEntityCollision() { }

    /** Returns the collision shape one entity presents to a mover's query, or null when it is ignored. */
    @Nullable
    public static VoxelShape shape(@Nullable Entity mover, Entity candidate, AABB query) {
        if (EntityCollisionPolicy.ignores(mover, candidate)) return null;
        if (NavyCollision.ignoresShipCollision(mover, candidate)) return null;

        VoxelShape shape;
        // Ships colliding with ships, and non-living movers, use the candidate's plain box.
        if (candidate instanceof AbstractGalleyEntity ship && mover instanceof LivingEntity
                && !(mover instanceof AbstractGalleyEntity)) {
            NavyBounds hull = NavyCollision.personnelBounds(mover, ship, query);
            // Returns null when the fitted hull bounds miss the query box.
            if (!hull.intersects(query)) return null;
            shape = hull.shape();
        } else {
            shape = Shapes.create(candidate.getBoundingBox());
        }

        // Applies to any resulting shape; a null lookup means it carries no pavise bounds.
        PaviseBounds pavise = PaviseShapeAccess.bounds(shape);
        return pavise != null && (!pavise.intersectsBox(query) || pavise.allowsPassage(mover)) ? null : shape;
    }

    /** Collects collision shapes for all collidable entities overlapping the mover's query. */
    public static List<VoxelShape> collect(Level level, @Nullable Entity mover, AABB query) {
        return collect(level, mover, query, candidate -> true);
    }

    /** Collects collision shapes for collidable entities that also pass the given filter. */
    public static List<VoxelShape> collect(Level level, @Nullable Entity mover, AABB query,
            Predicate<Entity> filter) {
        // With no mover, the vanilla collidable selector is used; otherwise spectators are
        // excluded and the mover decides what it can collide with.
        Predicate<Entity> collidable = mover == null
                ? EntitySelector.CAN_BE_COLLIDED_WITH
                : EntitySelector.NO_SPECTATORS.and(mover::canCollideWith);
        // The mover is passed as the excluded entity, so it is never its own candidate.
        List<Entity> candidates = level.getEntities(mover, query,
                collidable.and(filter));
        List<VoxelShape> result = new ArrayList<>(candidates.size());
        for (Entity candidate : candidates) {
            VoxelShape shape = shape(mover, candidate, query);
            if (shape != null) result.add(shape);
        }
        return result;
    }
}
