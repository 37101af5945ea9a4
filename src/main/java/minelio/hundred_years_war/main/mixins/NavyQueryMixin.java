/*
 * Adds large ship entities to Level.getEntities results when a living, non-galley entity makes the
 * query. After the normal query returns, NavyIndex is asked for ships in the same box. Ships that
 * pass the caller's predicate, are not the excluded entity and are not already listed get
 * appended. The original list is copied only when a ship is actually added, so most queries return
 * the normal list untouched.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;

@Mixin(Level.class)
public abstract class NavyQueryMixin {
    @Inject(
            method = "getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void hyw$largeShips(Entity except, AABB query, Predicate<? super Entity> predicate, CallbackInfoReturnable<List<Entity>> cir) {
        // A null or non-living excluded entity fails the instanceof test, so those queries and
        // queries from galleys keep the plain result.
        if (!(except instanceof LivingEntity) || except instanceof AbstractGalleyEntity) {
            return;
        }

        // Stays null until the first ship qualifies, which defers the copy.
        List<Entity> result = null;
        for (Entity ship : NavyIndex.query((Level) (Object) this, query)) {
            // Membership is checked against the original list, so a ship the normal query already
            // found is not listed twice.
            if (ship == except || !predicate.test(ship) || cir.getReturnValue().contains(ship)) {
                continue;
            }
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
