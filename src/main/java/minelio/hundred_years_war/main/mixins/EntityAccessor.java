/*
 * Exposes Entity's level field and its two protected passenger checks, so goals, commands and
 * packet handlers can read an entity's level and ask a vehicle whether it would take a rider.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Entity.class)
public interface EntityAccessor {
    @Accessor("level")
    Level getLevel();

    /**
     * The vehicle's own check that it can take a rider at all, before any particular passenger is
     * considered.
     */
    @Invoker("couldAcceptPassenger")
    boolean invokeCouldAcceptPassenger();

    @Invoker("canAddPassenger")
    boolean invokeCanAddPassenger(Entity passenger);
}
