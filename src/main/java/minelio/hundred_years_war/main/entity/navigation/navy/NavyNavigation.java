/*
 * Decides which navigation controls a mob's route when a combat unit may steer a separate
 * traversal body. rider() finds the unit behind an actor, either the actor itself or its
 * controlling passenger whose body is the actor. owner() reports whether that unit may route on
 * its own. pathOwner() picks between the unit's own navigation and the actor's installed one,
 * based on what the unit's navigation is currently carrying. resumeGround() hands a body back from
 * deck travel to ground movement, but only while the host still owns the route.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;

public final class NavyNavigation {
    private NavyNavigation() {}

    /**
     * The combat unit behind {@code actor}: the actor itself, or its controlling
     * passenger when that passenger's traversal body is the actor.
     */
    @Nullable
    private static BaseCombatEntity rider(Mob actor) {
        if (actor instanceof BaseCombatEntity unit) return unit;
        // A passenger counts only when DeckTraversal maps it to this very actor as its body.
        return actor.getControllingPassenger() instanceof BaseCombatEntity unit
                && DeckTraversal.body(unit) == actor
                ? unit : null;
    }

    /** The rider of {@code actor} as an independent-route-ready controller, or
     * null when it may not navigate independently. */
    @Nullable
    public static BaseCombatNavigation owner(Mob actor) {
        var unit = rider(actor);
        if (unit == null) {
            // An unmanaged mob owns its combat navigation only while it has no vehicle.
            return actor.getNavigation() instanceof BaseCombatNavigation nav
                    && !actor.isPassenger() ? nav : null;
        }
        // A mounted rider only owns the route when its body is the vehicle it controls.
        Entity body = DeckTraversal.body(unit);
        // Returns null when the unit may not navigate on its own, when its body rides something,
        // or when the unit rides but is its own body or does not control that body.
        if (!unit.canUseIndependentNavigation()
                || body.isPassenger() || unit.isPassenger()
                && (body == unit || body.getControllingPassenger() != unit)) return null;
        return unit.getOwnCombatNavigation();
    }

    /**
     * Navigation that owns the body's route: the rider's own navigation when it
     * is installed or carries a deck path, a ground leg, a mixed order or a
     * pending deck order; otherwise the actor's installed navigation.
     */
    public static PathNavigation pathOwner(Mob actor) {
        var unit = rider(actor);
        var own = unit == null ? null : unit.getOwnCombatNavigation();
        var ground = actor.getNavigation();
        // With no rider, own is null and the actor's installed navigation is used. With a rider,
        // its own navigation wins when it is the installed one or has deck or ground-leg state to
        // keep.
        return own == null || own != ground && !(own.getPath()
                instanceof DeckPath)
                && !NavyHybridPath.isGroundLeg(own.getPath())
                && !own.deck().hasMixedOrder()
                && !own.deck().pending()
                ? ground : own;
    }

    /**
     * Clears the deck path and sends the body back toward {@code target} on the
     * ground, provided {@code host} still owns its route.
     */
    static boolean resumeGround(Mob actor, BaseCombatNavigation host,
                                Vec3 target, double speed) {
        // The deck path is cleared before the ownership check, so it is gone even when false is
        // returned.
        host.installDeckPath(null);
        if (owner(actor) != host) return false;
        var ground = actor.getNavigation();
        // When the host is the installed navigation, it uses its automatic ground move; otherwise
        // the actor's installed navigation gets a plain moveTo.
        if (ground == host) return host.moveToAutomaticGround(
                target.x, target.y, target.z, speed);
        return ground.moveTo(target.x, target.y, target.z, speed);
    }
}
