// Stand-in for TaCZ's com.tacz.guns.util.EntityUtil: which living entity a bullet's path hits.
package com.tacz.guns.util;

import java.util.Comparator;
import java.util.List;

import com.tacz.guns.entity.EntityKineticBullet.EntityResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EntityUtil {
    private EntityUtil() {
    }

    /** The nearest living entity on the path from start to end that gives a hit result; the owner and whoever shares its vehicle are passed. */
    public static EntityResult findEntityOnPath(Projectile bulletEntity, Vec3 startVec, Vec3 endVec) {
        Entity owner = bulletEntity.getOwner();
        List<Entity> entities = bulletEntity.level().getEntities(bulletEntity, new AABB(startVec, endVec).inflate(1.0),
                entity -> entity instanceof LivingEntity && entity.isAlive() && (owner == null || !owner.isPassengerOfSameVehicle(entity)));
        entities.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(startVec)));
        for (Entity entity : entities) {
            EntityResult result = getHitResult(bulletEntity, entity, startVec, endVec);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /** A result when the path crosses the entity's box, else null. */
    protected static EntityResult getHitResult(Projectile bulletEntity, Entity entity, Vec3 startVec, Vec3 endVec) {
        return entity.getBoundingBox().clip(startVec, endVec).isPresent() ? new EntityResult(entity) : null;
    }
}
