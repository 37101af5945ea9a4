// Stand-in for net.minecraft.world.entity.projectile.ProjectileUtil: entity hit tests along a segment and the arrow a mob shoots.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static helpers that find the nearest entity a segment passes through and build the arrow a mob
 * shoots.
 */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The entity whose box (inflated by its pick radius) the segment enters first, within maxDistanceSqr. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        Level level = shooter.level();
        double best = maxDistanceSqr;
        Entity hitEntity = null;
        Vec3 hitPos = null;
        for (Entity entity : level.getEntities(shooter, box, filter)) {
            AABB bb = entity.getBoundingBox().inflate(entity.getPickRadius());
            Optional<Vec3> clip = bb.clip(start, end);
            if (bb.contains(start)) {
                if (best >= 0.0D) {
                    hitEntity = entity;
                    hitPos = clip.orElse(start);
                    best = 0.0D;
                }
            } else if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                if (d < best || best == 0.0D) {
                    if (entity.getRootVehicle() == shooter.getRootVehicle()) {
                        if (best == 0.0D) { hitEntity = entity; hitPos = clip.get(); }
                    } else {
                        hitEntity = entity;
                        hitPos = clip.get();
                        best = d;
                    }
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitPos);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, start, end, box, filter, 0.3F);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        Entity hitEntity = null;
        for (Entity entity : level.getEntities(projectile, box, filter)) {
            AABB bb = entity.getBoundingBox().inflate(inflate);
            Optional<Vec3> clip = bb.clip(start, end);
            if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                if (d < best) {
                    hitEntity = entity;
                    best = d;
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity);
    }

    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack arrowStack, float velocity, ItemStack weapon) {
        // Always builds a plain Arrow, whereas the game asks the arrow item to create its own
        // kind, so spectral or tipped ammo becomes a plain arrow.
        Arrow arrow = new Arrow(shooter.level(), shooter, arrowStack.copyWithCount(1), weapon);
        // The offset here is fixed, while the game scales it with world difficulty.
        arrow.setBaseDamage(velocity * 2.0F + 0.22D + (shooter.getRandom().nextDouble() - shooter.getRandom().nextDouble()) * 0.57425D);
        return arrow;
    }
}
