// Stand-in for net.minecraft.world.level.EntityGetter: entity queries by box, class and UUID, and the player list.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface EntityGetter {
    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate);

    List<? extends Player> players();

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(clazz), box, predicate);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) {
        return getEntitiesOfClass(clazz, box, EntitySelector.NO_SPECTATORS);
    }

    default List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, EntitySelector.NO_SPECTATORS); }

    default boolean isUnobstructed(Entity entity, VoxelShape shape) {
        if (shape.isEmpty()) return true;
        for (Entity e : getEntities(entity, shape.bounds())) {
            // Any entity meeting the shape's bounding box blocks here. Minecraft also requires the
            // entity's box to overlap the shape itself.
            if (!e.isRemoved() && e.blocksBuilding && (entity == null || !e.isPassengerOfSameVehicle(entity))) return false;
        }
        return true;
    }

    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        if (box.getSize() < 1.0E-7) return List.of();
        Predicate<Entity> predicate = entity == null ? EntitySelector.CAN_BE_COLLIDED_WITH : EntitySelector.NO_SPECTATORS.and(entity::canCollideWith);
        List<VoxelShape> shapes = new ArrayList<>();
        for (Entity e : getEntities(entity, box.inflate(1.0E-7), predicate)) shapes.add(Shapes.create(e.getBoundingBox()));
        return shapes;
    }

    default Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> predicate) {
        double best = -1.0;
        Player found = null;
        for (Player p : players()) {
            if (predicate != null && !predicate.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && (best == -1.0 || d < best)) { best = d; found = p; }
        }
        return found;
    }

    default Player getNearestPlayer(Entity entity, double distance) { return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false); }

    default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        Predicate<Entity> p = creativePlayers ? EntitySelector.NO_SPECTATORS.and(e -> !(e instanceof Player pl && pl.isCreative())) : EntitySelector.NO_SPECTATORS;
        return getNearestPlayer(x, y, z, distance, p);
    }

    default Player getNearestPlayer(net.minecraft.world.entity.ai.targeting.TargetingConditions conditions, net.minecraft.world.entity.LivingEntity source) {
        return getNearestEntity(players(), conditions, source, source.getX(), source.getY(), source.getZ());
    }

    default Player getNearestPlayer(net.minecraft.world.entity.ai.targeting.TargetingConditions conditions, net.minecraft.world.entity.LivingEntity source, double x, double y, double z) {
        return getNearestEntity(players(), conditions, source, x, y, z);
    }

    default Player getNearestPlayer(net.minecraft.world.entity.ai.targeting.TargetingConditions conditions, double x, double y, double z) {
        return getNearestEntity(players(), conditions, null, x, y, z);
    }

    default <T extends net.minecraft.world.entity.LivingEntity> T getNearestEntity(Class<? extends T> clazz, net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
            net.minecraft.world.entity.LivingEntity source, double x, double y, double z, AABB box) {
        return getNearestEntity(getEntitiesOfClass(clazz, box, e -> true), conditions, source, x, y, z);
    }

    default <T extends net.minecraft.world.entity.LivingEntity> T getNearestEntity(List<? extends T> entities, net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
            net.minecraft.world.entity.LivingEntity source, double x, double y, double z) {
        double best = -1.0;
        T found = null;
        for (T e : entities) {
            if (!conditions.test(source, e)) continue;
            double d = e.distanceToSqr(x, y, z);
            if (best == -1.0 || d < best) { best = d; found = e; }
        }
        return found;
    }

    default Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (uuid.equals(p.getUUID())) return p;
        return null;
    }
}
