/*
 * Corrects Level.getEntities(except, box, filter) for castle gates, whose bounding boxes can reach
 * beyond what vanilla's section lookup finds. After vanilla returns, gates listed whose actual box
 * misses the query are removed. Gates from GateIndex.query are appended when they are not the
 * excluded entity, intersect the box, pass the filter and are not already in vanilla's list.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;

@Mixin(Level.class)
public abstract class CastleGateQueryMixin {

    @Inject(
            method = "getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void hyw$includeLargeGates(
            Entity except, AABB box, Predicate<? super Entity> filter,
            CallbackInfoReturnable<List<Entity>> cir
    ) {
        // Drops gates whose real box misses the query and adds indexed gates the
        // section lookup missed; the returned list is only copied when it changes.
        List<Entity> result = null;
        // The raw cast lets the loop read vanilla's list elements as Entity regardless of the
        // declared wildcard type.
        for (Entity existing : (List<Entity>) (List) cir.getReturnValue()) {
            if (existing instanceof CastleGateEntity && !existing.getBoundingBox().intersects(box)) {
                if (result == null) {
                    // The copy is made once, from vanilla's list, so the loop keeps walking the
                    // unmodified original while removals go to the copy.
                    result = new ArrayList<>((Collection) cir.getReturnValue());
                }
                result.remove(existing);
            }
        }
        for (Entity gate : GateIndex.query(
                (Level) (Object) this, box
        )) {
            if (gate != except
                    && gate.getBoundingBox().intersects(box)
                    && filter.test(gate)
                    && !((List) cir.getReturnValue()).contains(gate)) {
                if (result == null) {
                    result = new ArrayList<>((Collection) cir.getReturnValue());
                }
                result.add(gate);
            }
        }
        // When neither loop changed anything, vanilla's list is returned as it was.
        if (result != null) {
            cir.setReturnValue(result);
        }
    }
}
