/*
 * Appends ships found through NavyIndex to the collision candidates returned by
 * WorldHelper.getEntitiesForCollision, so living movers other than galleys collide with them. It
 * injects at the same return point as the castle gate mixin and is gated by the same config-plugin
 * check on WorldHelper's bytes.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.EntityGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;

@Pseudo
@Mixin(
        targets = "net/caffeinemc/mods/lithium/common/world/WorldHelper",
        remap = false
)
public abstract class LithiumNavyCollisionMixin {
    @Inject(
            method = "getEntitiesForCollision",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void hyw$largeShips(
            EntityGetter view,
            AABB query,
            Entity mover,
            CallbackInfoReturnable<List<Entity>> cir
    ) {
        // A non-Level view, a null or non-living mover, or a galley mover returns early and leaves
        // the list unchanged.
        if (!(view instanceof Level level)
                || !(mover instanceof LivingEntity)
                || mover instanceof AbstractGalleyEntity) {
            return;
        }

        List<Entity> result = null;

        // Unlike the gate mixin, this makes no bounding-box test. Ships from NavyIndex.query are
        // added unless they are the mover itself, cannot be collided with, or are already listed.
        for (Entity ship : NavyIndex.query(level, query)) {
            if (ship == mover
                    || !ship.canBeCollidedWith()
                    || (mover != null && !mover.canCollideWith(ship))
                    || cir.getReturnValue().contains(ship)) {
                continue;
            }

            // Copied only when the first ship is added, so the original return value is never
            // mutated and stays in place if nothing is added.
            if (result == null) {
                result = new ArrayList<>(cir.getReturnValue());
            }
            result.add(ship);
        }

        if (result != null) {
            cir.setReturnValue(result);
        }
    }
}
