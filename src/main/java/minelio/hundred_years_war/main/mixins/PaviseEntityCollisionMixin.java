/*
 * Replaces Level's entity-collision lookup. Each collidable entity near the query box contributes
 * whatever shape NavyEntityCollision returns for it, or nothing when that is null. With no
 * querying entity, any entity that can be collided with counts; otherwise only non-spectators the
 * entity can collide with.
 */
package minelio.hundred_years_war.main.mixins;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.level.EntityGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyEntityCollision;

@Mixin(Level.class)
public abstract class PaviseEntityCollisionMixin implements EntityGetter {
    public List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB query) {
        // A near-zero query box yields no shapes at all.
        if (query.getSize() < 1.0E-7) return List.of();
        Predicate<Entity> predicate = entity == null ? EntitySelector.CAN_BE_COLLIDED_WITH : EntitySelector.NO_SPECTATORS.and(entity::canCollideWith);
        // The box is grown by 1.0E-7 so entities just touching it are still found.
        List<Entity> candidates = getEntities(entity, query.inflate(1.0E-7), predicate);
        if (candidates.isEmpty()) return List.of();
        ImmutableList.Builder<VoxelShape> result = ImmutableList.builderWithExpectedSize(candidates.size());
        for (Entity candidate : candidates) {
            VoxelShape shape = NavyEntityCollision.shape(entity, candidate, query);
            if (shape != null) result.add(shape);
        }
        return result.build();
    }
}
