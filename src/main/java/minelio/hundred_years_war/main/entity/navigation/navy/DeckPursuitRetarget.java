/*
 * Tracks a pursuit of an enemy on a ship deck, remembering the context it was planned under and
 * the latest target anchor. update accepts a newly observed anchor only when three conditions
 * hold. The context must be unchanged and the target must stay on the same deck surface. Unless
 * the path prefix is flagged safe, the target must also stay within MAX_SHIFT of the planned
 * anchor. replacementReason names, in a fixed priority order, the first condition that fails.
 * Static helpers test deck identity, proximity, bridge reuse and path handoff.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;

final class DeckPursuitRetarget {
    /**
     * Distance in deck-local coordinates; compared squared, so the limit is 16.
     */
    static final double MAX_SHIFT = 4;

    record Context(
        UUID enemy,
        Object command,
        List<Object> queue,
        UUID body,
        double width,
        double height,
        double step,
        double drop,
        boolean returnable,
        Object model
    ) {
        /**
         * The unmodifiable copy keeps later changes to the caller's list from affecting equality
         * checks against this context.
         */
        Context {
            queue = List.copyOf(queue);
        }
    }

    private final Context context;
    private NavyAnchor latest;

    DeckPursuitRetarget(Context context, NavyAnchor target) {
        this.context = context;
        this.latest = target;
    }

    /**
     * On refusal, latest keeps its previous value.
     */
    boolean update(Context current, NavyAnchor planned, NavyAnchor observed, boolean safePrefix) {
        if (!context.equals(current) || !sameDeck(planned, observed) || !safePrefix && !nearbyDeck(planned, observed)) {
            return false;
        }
        latest = observed;
        return true;
    }

    NavyAnchor latest() {
        return latest;
    }

    /**
     * The first difference found wins, so a changed command is reported even if the target has
     * also moved. It returns pursuit_refresh only when none of the checks fail.
     */
    String replacementReason(
        Context current,
        NavyAnchor planned,
        NavyAnchor observed,
        boolean safePrefix
    ) {
        if (!Objects.equals(context.command, current.command)) {
            return "command_changed";
        }
        if (!context.queue.equals(current.queue)) {
            return "command_queue_changed";
        }
        if (!context.enemy.equals(current.enemy)) {
            return "target_changed";
        }
        if (!context.body.equals(current.body)) {
            return "body_changed";
        }
        if (context.returnable != current.returnable) {
            return "movement_policy_changed";
        }
        if (context.width != current.width
            || context.height != current.height
            || context.step != current.step
            || context.drop != current.drop) {
            return "body_profile_changed";
        }
        if (planned == null) {
            return "pursuit_destination_missing";
        }
        if (!sameDeck(planned, observed)) {
            return "target_surface_changed";
        }
        if (!Objects.equals(context.model, current.model)) {
            return "target_model_changed";
        }
        if (!safePrefix && !nearbyDeck(planned, observed)) {
            return "target_moved";
        }
        return "pursuit_refresh";
    }

    UUID enemy() {
        return context.enemy();
    }

    boolean matches(Context current) {
        return context.equals(current);
    }

    /**
     * Requires a finished base and a tail with the same returnable flag that begins exactly where
     * the base ends. The tail then starts at node 1, skipping that shared anchor.
     */
    static boolean handoff(DeckPath base, DeckPath tail) {
        if (base == null
            || tail == null
            || !base.isDone()
            || base.returnable() != tail.returnable()
            || !tail.anchor(0).equals(base.anchor(base.getNodeCount() - 1))) {
            return false;
        }

        // For a one-node tail, index 1 equals the node count.
        tail.setNextNodeIndex(Math.min(1, tail.getNodeCount()));
        return true;
    }

    static boolean nearbyDeck(NavyAnchor from, NavyAnchor to) {
        return sameDeck(from, to) && from.local().distanceToSqr(to.local()) <= MAX_SHIFT * MAX_SHIFT;
    }

    /**
     * Only from's world flag is tested; to must still match from on both the ship id and the
     * surface id.
     */
    static boolean sameDeck(NavyAnchor from, NavyAnchor to) {
        return from != null
            && to != null
            && from.finite()
            && to.finite()
            && !from.isWorld()
            && from.ship().equals(to.ship())
            && from.surface().equals(to.surface());
    }

    /**
     * The bridge must be a non-shore connection that still accepts traversals, leaves from the
     * target's ship and has the target's surface as its id.
     */
    static boolean reusableBridge(NavyAnchor target, NavyConnection bridge) {
        return target != null
            && !target.isWorld()
            && bridge != null
            && !bridge.shore()
            && bridge.acceptsNewTraversal()
            && target.ship().equals(bridge.from())
            && target.surface().equals(bridge.id());
    }
}
