/*
 * Classifies how a combat unit can reach a living target so that target choice can skip or defer
 * unreachable ones. evaluate yields an Access: LOCAL when the target is on the same footing or
 * attackable now, CROSSING when reaching it means moving between surfaces, WAITING when the loaded
 * state cannot decide, and DENIED. It builds on CombatSurfaceTarget.capture, entryConnectivity and
 * the water-rescue rules. The remaining methods are thin wrappers over evaluate for retaining,
 * naval approach and keeping the current target.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyWaterRescue;

public final class CombatTargetAccess {
    public enum Access {
        /**
         * Only the non-negative priorities, LOCAL and CROSSING, are selectable; WAITING and DENIED
         * share -1.
         */
        LOCAL(0),
        CROSSING(1),
        WAITING(-1),
        DENIED(-1);

        private final int priority;

        Access(int priority) {
            this.priority = priority;
        }

        public int priority() {
            return priority;
        }

        public boolean selectable() {
            return priority >= 0;
        }
    }

    private CombatTargetAccess() {
    }

    public static boolean canAttackNow(BaseCombatEntity unit,
                                       @Nullable LivingEntity target) {
        // Requires a live target on the same level and within attack range.
        if (target == null || !target.isAlive() || target.isRemoved()
                || target.level() != unit.level()
                || !unit.isTargetWithinAttackRange(target)) {
            return false;
        }
        // Ranged units only need to be able to prepare a shot; others must be able to fire and
        // have no melee obstruction.
        return FormationCombatTactics.isRanged(unit)
                ? unit.canPrepareRangedAttackAtTarget(target)
                : unit.canFireAtTarget(target)
                        && !unit.isMeleeAttackObstructed(target);
    }

    public static Access evaluate(BaseCombatEntity unit,
                                  @Nullable LivingEntity target) {
        if (target == null || !target.isAlive() || target.isRemoved()
                || target.level() != unit.level()) {
            return Access.DENIED;
        }
        // Galleys decide through their own ship-combat check and never get CROSSING or WAITING.
        if (unit instanceof AbstractGalleyEntity ship) {
            return ship.canAcquireShipCombatTarget(target)
                    ? Access.LOCAL
                    : Access.DENIED;
        }
        // Ship targets and targets the unit does not know as combat targets skip the surface
        // analysis.
        if (target instanceof AbstractGalleyEntity
                || !unit.isKnownCombatTarget(target)) {
            return Access.LOCAL;
        }
        CombatSurfaceTarget origin =
                CombatSurfaceTarget.capture(unit);
        CombatSurfaceTarget destination =
                CombatSurfaceTarget.capture(target);
        // Both ends on land count as local.
        if (origin != null && destination != null
                && !origin.isNaval()
                && !destination.isNaval()) {
            return Access.LOCAL;
        }
        // A target that can be attacked right now stays local even across
        // a naval boundary.
        if (canAttackNow(unit, target)) return Access.LOCAL;
        // A capture failure on either side defers the decision instead of denying.
        if (origin == null || destination == null) return Access.WAITING;
        NavyAnchor anchor =
                destination.navigationAnchor(unit.level());
        if (NavyWaterRescue.requiresFriendlyIngress(unit, anchor)) {
            return NavyWaterRescue.canPursue(unit, anchor)
                    ? Access.CROSSING
                    : Access.DENIED;
        }
        // Entry mode lets a shore link on each side count as a connection.
        CombatSurfaceTarget.Connectivity entry =
                CombatSurfaceTarget.entryConnectivity(unit, anchor);
        if (entry == CombatSurfaceTarget.Connectivity.DISCONNECTED) {
            return Access.DENIED;
        }
        if (entry == CombatSurfaceTarget.Connectivity.UNKNOWN) {
            return Access.WAITING;
        }
        // Both on naval surfaces of the same ship is local; any other connected case is a
        // crossing.
        return origin.isNaval() && destination.isNaval()
                && origin.anchor().ship().equals(anchor.ship())
                        ? Access.LOCAL
                        : Access.CROSSING;
    }

    public static boolean mayRetain(BaseCombatEntity unit,
                                    LivingEntity target) {
        // WAITING and CROSSING targets may both be kept.
        return evaluate(unit, target) != Access.DENIED;
    }

    public static boolean mayApproachNaval(BaseCombatEntity unit,
                                           LivingEntity target) {
        if (target == null || !unit.canUseIndependentNavigation()
                || unit.commandHold() || unit.isHolding()
                || !CombatSurfaceTarget.requiresNavalMovement(
                        unit, CombatSurfaceTarget.capture(target))) {
            return false;
        }
        Access access = evaluate(unit, target);
        // A WAITING target is accepted only when it is already the unit's current target.
        return access.selectable()
                // A waiting target is kept only if it is already selected.
                || access == Access.WAITING
                        && unit.getHywTarget() == target;
    }

    public static boolean keepsLocalTarget(BaseCombatEntity unit,
                                           LivingEntity shared) {
        LivingEntity current = unit.getHywTarget();
        // The current target is kept only when it is valid, local, different from the shared one,
        // and the shared one is not local.
        return current != null
                && current != shared
                && unit.isValidOrForcedAttackTarget(current)
                && evaluate(unit, current) == Access.LOCAL
                && evaluate(unit, shared) != Access.LOCAL;
    }
}
