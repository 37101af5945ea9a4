/*
 * Finds the nearest ship part crossed by a projectile's path segment, skipping the galley that
 * fired it. The public clip gathers galleys from NavyIndex around the segment and uses their
 * precise bounds. The generic clip ray-tests each part and keeps the closest contact within the
 * squared distance limit.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

public final class NavyProjectileHit {
    private NavyProjectileHit() {
    }

    @Nullable
    public static EntityHitResult clip(Level level, Projectile projectile, Vec3 from, Vec3 to, Predicate<Entity> filter, double maxDistanceSqr) {
        Entity owner = projectile.getOwner();
        AbstractGalleyEntity source = owner instanceof AbstractGalleyEntity ship ? ship : null;
        // The 1.0E-7 inflation gives the box volume even when the segment is flat along an axis,
        // so ships it touches are still returned.
        var hit = clip(NavyIndex.query(level, new AABB(from, to).inflate(1.0E-7D)), source, filter, NavyCollision::preciseBounds, from, to, maxDistanceSqr);
        return hit == null ? null : new EntityHitResult(hit.target(), hit.point());
    }

    record Contact<T>(T target, Vec3 point) {
    }

    @Nullable
    static <T> Contact<T> clip(Iterable<T> candidates, @Nullable T source, Predicate<? super T> filter, Function<T, NavyBounds> bounds, Vec3 from, Vec3 to, double maxDistanceSqr) {
        Contact<T> closest = null;
        double nearest = maxDistanceSqr;
        AABB region = new AABB(from, to).inflate(1.0E-7D);
        for (T candidate : candidates) {
            if (candidate == source || !filter.test(candidate)) {
                continue;
            }
            for (ShipPart part : bounds.apply(candidate).queryParts(region)) {
                Vec3 point = part.clipRay(from, to);
                if (point == null) {
                    continue;
                }
                double distance = from.distanceToSqr(point);
                // The first contact is accepted up to maxDistanceSqr inclusive, and later ones
                // only if strictly nearer. With a limit of 100, contacts at 36, 36 and 25 keep the
                // first 36, then switch to 25.
                if (distance <= nearest && (closest == null || distance < nearest)) {
                    closest = new Contact<>(candidate, point);
                    nearest = distance;
                }
            }
        }
        return closest;
    }
}
