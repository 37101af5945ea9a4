/*
 * Edits the collision candidates returned by WorldHelper.getEntitiesForCollision. It removes
 * listed castle gates whose own bounding box misses the query box and adds gates found through
 * GateIndex that do touch it. @Pseudo lets the target class be absent, and the config plugin
 * applies this mixin only when that method name is found in WorldHelper's bytes.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.EntityGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;

@Pseudo
@Mixin(
        targets = "net/caffeinemc/mods/lithium/common/world/WorldHelper",
        remap = false
)
public abstract class LithiumCastleGateCollisionMixin {
    @Inject(
            method = "getEntitiesForCollision",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void hyw$includeGateParts(
            EntityGetter view,
            AABB query,
            Entity mover,
            CallbackInfoReturnable<List<Entity>> cir
    ) {
        // GateIndex.query needs a Level, so for other views the returned list is left unchanged.
        if (!(view instanceof Level level)) {
            return;
        }

        // The list is copied lazily and the returned list is never mutated. A new list replaces it
        // only when a gate is removed or added.
        List<Entity> result = null;

        // Drop gates whose actual bounding box no longer touches the query.
        for (Entity existing : cir.getReturnValue()) {
            // The loop reads the original list while removals go to the copy, so the iteration is
            // never disturbed.
            if (existing instanceof CastleGateEntity && !existing.getBoundingBox().intersects(query)) {
                if (result == null) {
                    result = new ArrayList<>(cir.getReturnValue());
                }
                result.remove(existing);
            }
        }

        for (CastleGateEntity gate : GateIndex.query(level, query)) {
            // The contains test reads the original list. A gate dropped above is still not
            // re-added, because it also fails the intersects test. A null mover skips the
            // canCollideWith check.
            if (gate == mover
                    || !gate.canBeCollidedWith()
                    || !gate.getBoundingBox().intersects(query)
                    || (mover != null && !mover.canCollideWith(gate))
                    || cir.getReturnValue().contains(gate)) {
                continue;
            }

            if (result == null) {
                result = new ArrayList<>(cir.getReturnValue());
            }
            result.add(gate);
        }

        if (result != null) {
            cir.setReturnValue(result);
        }
    }
}
