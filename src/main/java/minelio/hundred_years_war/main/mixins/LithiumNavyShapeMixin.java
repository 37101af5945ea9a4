/*
 * Replaces Lithium's combined entity and world-border collision list with ship-aware shapes when a
 * living entity moves near a galley. If the view is a Level, the mover is a LivingEntity but not a
 * galley, and the navy index finds a ship in the query box, the handler builds the list from
 * NavyEntityCollision.collect, may add the border shape, and returns it. Returning that value
 * skips Lithium's own body. In every other case it returns early and Lithium runs unchanged.
 * @Pseudo lets the mixin load when the Lithium class is absent.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.EntityGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyEntityCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;

/**
 * 附近有舰船时，为 LivingEntity（舰船自身除外）提供舰船碰撞形状；
 * 其他实体仍交回 Lithium 原逻辑。
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.lithium.common.entity.LithiumEntityCollisions", remap = false)
public abstract class LithiumNavyShapeMixin {

    /**
     * Bound to Lithium's own border test at runtime; the body only runs if the shadow fails to
     * bind, hence the AssertionError.
     */
    @Shadow(remap = false)
    public static boolean isWithinWorldBorder(WorldBorder worldBorder, AABB box) {
        throw new AssertionError();
    }

    @Inject(
            method = "getEntityWorldBorderCollisionIterable",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void hyw$personnelShapes(
            EntityGetter view,
            Entity mover,
            AABB query,
            boolean worldBorder,
            CallbackInfoReturnable<Iterable<VoxelShape>> callback
    ) {
        // Any failed guard leaves the callback untouched. The navy index lookup runs only after
        // the cheaper type checks pass.
        if (!(view instanceof Level level)
                || !(mover instanceof LivingEntity)
                || mover instanceof AbstractGalleyEntity
                || NavyIndex.query(level, query).isEmpty()) {
            return;
        }

        // The list must be modifiable, because the border shape may be appended below.
        List<VoxelShape> shapes = NavyEntityCollision.collect(level, mover, query);
        // The border shape is added only when border collision is asked for, the swept box leaves
        // the border, and the mover's current box is still inside it. A mover already outside the
        // border gets no border shape.
        if (worldBorder
                && !isWithinWorldBorder(level.getWorldBorder(), query)
                && isWithinWorldBorder(level.getWorldBorder(), mover.getBoundingBox())) {
            shapes.add(level.getWorldBorder().getCollisionShape());
        }
        callback.setReturnValue(shapes);
    }
}
