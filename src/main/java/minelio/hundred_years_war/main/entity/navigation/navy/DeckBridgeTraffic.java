/*
 * Keeps a weakly keyed table of which mobs plan to cross bridges, so that route costing can spread
 * units across bridges. reserve records a mob's DeckPath with a 40-tick grace period for
 * installing it, and release drops the record. penalty counts the other mobs whose remaining route
 * uses a given bridge, pruning stale plans as it goes.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Mob;

final class DeckBridgeTraffic {
    private record Plan(WeakReference<DeckPath> route, long awaitingInstallUntil) {
    }

    /**
     * Weak keys let removed mobs be collected, and Guava weak keys compare by identity. Iterating
     * needs the map's lock, which penalty takes.
     */
    private static final Map<Mob, Plan> PLANS =
            Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());

    private DeckBridgeTraffic() {
    }

    static void reserve(Mob mob, DeckPath path) {
        if (mob.level().isClientSide)
            return;
        if (!path.hasRemainingBridges()) {
            release(mob);
            return;
        }
        // The plan counts for a short grace period even before the path is installed.
        PLANS.put(mob, new Plan(new WeakReference<>(path), mob.level().getGameTime() + 40L));
    }

    static void release(Mob mob) {
        PLANS.remove(mob);
    }

    /**
     * Removes the plan only if it still refers to this path, so a newer plan is left in place.
     */
    static void release(Mob mob, DeckPath path) {
        Plan plan = PLANS.get(mob);
        if (plan != null && plan.route.get() == path)
            PLANS.remove(mob, plan);
    }

    static double penalty(Mob mob, UUID bridge) {
        int queued = 0;
        synchronized (PLANS) {
            Iterator<Map.Entry<Mob, Plan>> iterator = PLANS.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Mob, Plan> entry = iterator.next();
                Mob other = entry.getKey();
                Plan plan = entry.getValue();
                DeckPath path = plan.route.get();
                // Drop plans whose route is gone, finished, or was not installed within the grace period.
                if (path == null || other.isRemoved() || !other.isAlive() || path.isDone()
                        || !path.hasRemainingBridges()
                        || NavyNavigation.pathOwner(other).getPath() != path
                        && other.level().getGameTime() > plan.awaitingInstallUntil) {
                    iterator.remove();
                    continue;
                }
                // Only other mobs in the same level add to the queue; the asking mob's own plan
                // can still be pruned above.
                if (other != mob && other.level() == mob.level() && path.usesRemainingBridge(bridge))
                    queued++;
            }
        }
        // Deterministic seed from the mob and bridge ids, bit-mixed so the same pair always gets
        // the same jitter.
        long seed = mob.getUUID().getLeastSignificantBits()
                ^ bridge.getMostSignificantBits();
        seed ^= seed >>> 33;
        seed *= 0xff51afd7ed558ccdL;
        seed ^= seed >>> 33;
        // Adds 2 per queued mob, capped at 24 once 12 are queued, plus a per mob-and-bridge jitter
        // from 0 to 2, since 1023 times the factor is 2.0; for example, 3 queued gives 6 to 8.
        return Math.min(24.0D, queued * 2.0D) + (seed & 1023L) * 0.0019550342130987292D;
    }
}
