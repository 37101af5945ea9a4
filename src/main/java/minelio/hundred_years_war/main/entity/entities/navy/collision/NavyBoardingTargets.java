/*
 * Decides whether a target may be boarded given the surface it was seen on: naval surfaces always
 * qualify, otherwise the root of the target's vehicle chain must pass NavyShore.standingTarget.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;

public final class NavyBoardingTargets {
    private NavyBoardingTargets() {
    }

    public static boolean eligible(Entity target, @Nullable CombatSurfaceTarget observed) {
        // A missing observation, a removed target or a fully submerged living target never
        // qualifies.
        if (observed == null || target.isRemoved()) return false;
        if (target instanceof LivingEntity living && CombatTargetingHelper.fullySubmerged(living)) return false;
        if (observed.isNaval()) return true;
        // Combat units are resolved to their DeckTraversal body before the vehicle walk.
        Entity body = target instanceof BaseCombatEntity unit ? DeckTraversal.body(unit) : target;
        // Walk up to the root vehicle, guarding against cyclic vehicle chains.
        Set<Entity> exact = Collections.newSetFromMap(new IdentityHashMap<>());
        while (body.getVehicle() != null && exact.add(body)) body = body.getVehicle();
        return NavyShore.standingTarget(body);
    }
}
