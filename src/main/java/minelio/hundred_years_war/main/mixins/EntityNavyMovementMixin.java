/*
 * Connects ordinary entity movement to the navy collision system. Entity.collide is exposed
 * through an invoker for NavyMovementAccess. Its results are passed through NavyCollision for
 * living, non-galley entities that have physics. Every finished move is reported to
 * NavyPlatformService. Entity-to-entity collision can be turned off by any of three ignore rules.
 * Galleys are added to or removed from NavyIndex as their level callback is set or cleared.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyMovementAccess;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.utils.EntityCollisionPolicy;

@Mixin(Entity.class)
public abstract class EntityNavyMovementMixin implements NavyMovementAccess {

    /**
     * The invoker lets code outside Entity run this entity's collide on any movement vector. Since
     * the injection below targets the same method, calls through the invoker also get deck
     * stepping for living bodies.
     */
    @Override
    @Invoker("collide")
    public abstract Vec3 hyw$collideNavyMove(Vec3 movement);

    @Inject(
            method = "collide(Lnet/minecraft/world/phys/Vec3;)"
                    + "Lnet/minecraft/world/phys/Vec3;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void hyw$stepDetailedDeck(
            Vec3 movement, CallbackInfoReturnable<Vec3> cir
    ) {
        Entity body = (Entity) (Object) this;
        // Galleys themselves, non-living entities and entities with noPhysics keep vanilla's
        // collided movement.
        if (body instanceof LivingEntity
                && !(body instanceof AbstractGalleyEntity)
                && !body.noPhysics) {
            // stepMovement receives both the requested movement and the movement vanilla's
            // collision already allowed, and its answer replaces the result.
            cir.setReturnValue(NavyCollision.stepMovement(
                    body, movement, cir.getReturnValue()
            ));
        }
    }

    @Inject(
            method = "move(Lnet/minecraft/world/entity/MoverType;"
                    + "Lnet/minecraft/world/phys/Vec3;)V",
            at = @At("TAIL")
    )
    private void hyw$navySupport(
            MoverType type, Vec3 movement, CallbackInfo ci
    ) {
        // At TAIL every move of every entity is reported, after vanilla has applied the new
        // position.
        NavyPlatformService.observe((Entity) (Object) this);
    }

    @Inject(
            method = "canCollideWith(Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"),
            cancellable = true
    )
    private void hyw$excludeOnlyCarrier(
            Entity other, CallbackInfoReturnable<Boolean> cir
    ) {
        // Any one of the three rules is enough to report no collision. Otherwise nothing is set,
        // and vanilla canCollideWith decides.
        if (NavyCollision.ignored(other)
                || NavyCollision.ignoresShipCollision(
                (Entity) (Object) this, other)
                || EntityCollisionPolicy.ignores(
                (Entity) (Object) this, other)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(
            method = "setLevelCallback("
                    + "Lnet/minecraft/world/level/entity/EntityInLevelCallback;)V",
            at = @At("TAIL")
    )
    private void hyw$indexRegisteredShip(
            EntityInLevelCallback callback, CallbackInfo ci
    ) {
        if ((Entity) (Object) this instanceof AbstractGalleyEntity ship) {
            // Receiving the NULL callback is treated as leaving the level, so the ship is taken
            // out of the index. Any other callback refreshes its collision entry.
            if (callback == EntityInLevelCallback.NULL) {
                NavyIndex.remove(ship);
            } else {
                NavyCollision.refresh(ship);
            }
        }
    }
}
