/*
 * Moves a swimming combat unit out of the water and onto the deck of a friendly galley, on the
 * server only. Each unit gets one lazily created state object that picks a receiving hull and a
 * deck destination. It first asks the deck navigator for a route ("bridge"); if none is found, it
 * swims the body to the hull. Once the body is in contact, it waits its turn in a per-hull
 * admission queue and then teleports the body and its passengers to a checked landing spot.
 * Per-unit state and per-hull receivers live in weak-keyed maps, so entries go away with their
 * entities.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.army.CampaignRelations;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseEntity;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseObstacleIndex;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.goals.CombatSurfaceMoveGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.MoveGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.WaterTraversalHelper;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyHybridPath;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyNavigation;
import minelio.hundred_years_war.main.entity.pathing.ExhaustedPathResult;
import minelio.hundred_years_war.main.entity.utils.BaseCombatAiControl;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceOrders;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.CombatTargetAccess;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/** Server-only water-to-deck rescue for swimming units. */
public final class NavyWaterRescue {
    /**
     * Rescue state per unit. Weak keys let a unit's entry be collected with the unit, and the
     * synchronized wrapper serialises map access; forget removes an entry explicitly and stops it
     * first.
     */
    private static final Map<BaseCombatEntity, NavyWaterRescue> UNITS = Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());
    /**
     * Per-hull receiving state, shared by every unit rescuing onto the same galley: the admission
     * queue that orders contacts, plus a hull-bounds cache.
     */
    private static final Map<AbstractGalleyEntity, Receiver> HULLS = Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());
    /**
     * Tick window in which a pending bridge probe keeps priority. During it, probes repeat every
     * tick and a body touching the hull holds still; after it, probes repeat every 5 ticks and the
     * body may join the admission queue.
     */
    private static final int PROBE_WAIT_TICKS = 60;
    /**
     * Upper bound on landing candidates tested in a single receive call, so a large deck costs at
     * most four full transfer checks per turn.
     */
    private static final int CANDIDATES_PER_TURN = 4;

    /**
     * Shared receiver for one galley: the admission queue plus collision bounds cached against the
     * frame they were built for.
     */
    private static final class Receiver {
        final NavyRescueAdmission admission = new NavyRescueAdmission();
        NavyFrame frame;
        NavyBounds hull;

        /**
         * Rebuilds the hull bounds only when the ship's frame no longer equals the cached one, so
         * repeated nearest-point queries within one pose reuse a single NavyCollision result.
         */
        NavyBounds hull(AbstractGalleyEntity ship) {
            NavyFrame current = ship.getNavyFrame();
            if (!current.equals(frame)) {
                frame = current;
                hull = NavyCollision.at(ship, current);
            }
            return hull;
        }
    }

    /**
     * Snapshot of one connected hull, used to tell whether the ship group moved, turned or
     * relinked enough to invalidate a bridge probe.
     */
    private record HullState(UUID id, Vec3 position, float yaw, Object links) {}

    /**
     * Current receiving galley, held weakly so this state never keeps a removed ship alive; select
     * replaces it and stop clears it.
     */
    private WeakReference<AbstractGalleyEntity> ship = new WeakReference<>(null);
    /**
     * Deck anchor the rescue aims for. It is set by select from a request or, failing that, from
     * the hull's first boarding endpoint, and it is kept while later requests stay within 4
     * blocks.
     */
    private NavyAnchor destination;
    /**
     * Cached ship-local landing points tried in rotation by receive; they are rebuilt when empty
     * or when the body has moved 4 blocks from candidateOrigin.
     */
    private List<Vec3> landings = List.of();
    /**
     * Hull snapshot taken at the last environment check, compared against a fresh one every 20
     * ticks.
     */
    private List<HullState> environment = List.of();
    /**
     * Body position when the current bridge probe began; moving 4 blocks horizontally or half a
     * block vertically from it restarts the probe.
     */
    private Vec3 attemptedFrom;
    private Vec3 candidateOrigin;
    private Vec3 approachLocal;
    /**
     * Body size, step height and fall tolerance captured with the environment; any change restarts
     * the probe because the route depends on them.
     */
    private Object profile;
    /**
     * Path watch opened when a probe begins; it is closed on every reset so it never outlives the
     * attempt it belongs to.
     */
    private ExhaustedPathResult watch;
    private boolean started;
    private boolean bridgeFollowing;
    private boolean attempted;
    /**
     * True while a route query has been issued and neither a route nor a retained failure has come
     * back.
     */
    private boolean pending;
    private boolean hasFailure;
    private boolean bridgePossible;
    /**
     * Marks a rescue started on behalf of combat pursuit, so stopCombatRescue ends only those and
     * canSelfRescue re-checks combat rules while bridging.
     */
    private boolean combatRescuing;
    /**
     * Game tick before which canSelfRescue reuses its previous scan answer instead of searching
     * hulls again.
     */
    private long scanAt;
    private long checkAt;
    private long probeStarted;
    private long nextProbeAt;
    private long nextApproachAt;
    /**
     * Last game tick moveTo ran its full step; repeat calls in the same tick return early.
     */
    private long tickedAt = Long.MIN_VALUE;
    /**
     * Tick when bridge priority began for the current destination. It is set once per destination
     * and is not reset when the probe restarts, so the 60-tick window is not extended by
     * environment changes.
     */
    private long priorityStarted = Long.MIN_VALUE;
    /**
     * Rotating index into landings, advanced by each candidate tried, so successive turns test
     * different landing points.
     */
    private int cursor;
    /**
     * Body UUID this state last offered to the receiver's admission queue, kept so leaveQueue can
     * withdraw it.
     */
    private UUID queuedBody;

    /**
     * Returns the unit's existing state or creates an empty one, so callers always get the same
     * object for a live unit.
     */
    public static NavyWaterRescue of(BaseCombatEntity unit) {
        return UNITS.computeIfAbsent(unit, ignored -> new NavyWaterRescue());
    }

    /**
     * Stops before discarding, so a removed unit's probe, queue entry and navigation are released
     * instead of being left behind.
     */
    public static void forget(BaseCombatEntity unit) {
        NavyWaterRescue previous = UNITS.remove(unit);
        if (previous != null) previous.stop(unit);
    }

    private static boolean eligible(BaseCombatEntity unit) {
        return ineligibleReason(unit) == null;
    }

    /**
     * Returns the first reason the unit cannot be rescued, or null if it can. Checks run from
     * cheap side and unit flags through control and navigation ownership to the body's own water
     * and platform state, and the first failure wins.
     */
    @Nullable
    private static String ineligibleReason(BaseCombatEntity unit) {
        if (unit.level().isClientSide) return "client";
        if (unit instanceof AbstractGalleyEntity) return "ship";
        if (!unit.isAlive() || unit.isRemoved()) return "unit_unavailable";
        if (unit.isNoAi() || unit.isArmyRecallFrozen()) return "unit_frozen";
        if (!unit.canExecuteCrewDependentLogic() || !unit.canUseIndependentNavigation()) return "no_independent_control";
        if (BaseCombatAiControl.isDisabled(unit.level().getServer())) return "ai_disabled";
        if (NavyNavigation.owner(unit) == null) return "no_navigation_owner";
        Entity body = DeckTraversal.body(unit);
        if (!(body instanceof Mob swimmer) || !WaterTraversalHelper.isUnitSwimmer(swimmer)) return "not_unit_swimmer";
        if (!body.isAlive() || body.isRemoved() || body.noPhysics) return "body_unavailable";
        if (body.isPassenger() || body instanceof Player) return "fixed_passenger";
        // The body must be in water, not lava, and actually touching water in its box, so a body
        // only brushing a fluid edge is not treated as swimming.
        if (!body.isInWater() || body.isInLava() || !touchesFluid(body, body.getBoundingBox(), true)) return "not_in_water";
        Entity controller = body.getControllingPassenger();
        if (controller != null && controller != unit) return "other_controller";
        // A body already associated with or standing on a platform is out of the water's reach, so
        // it is not rescued.
        if (NavyPlatformService.anchor(body) != null) return "platform_association";
        return NavyPlatformService.standingNow(body) ? "standing_on_platform" : null;
    }

    /**
     * Friendly when both relation owners are known and are either the same owner or hold FRIENDLY
     * or CONTROL toward each other in both directions; any missing owner gives false.
     */
    public static boolean friendly(BaseCombatEntity unit, AbstractGalleyEntity target) {
        UUID a = ServerRelationHelper.getRelationUUID(unit);
        UUID b = ServerRelationHelper.getRelationUUID(target);
        if (a == null || b == null) return false;
        // Identical owners skip the campaign lookup, so a unit always counts as friendly to its
        // own side's ships.
        if (a.equals(b)) return true;
        RelationSystem.RelationType ab = CampaignRelations.getRelation(a, b);
        RelationSystem.RelationType ba = CampaignRelations.getRelation(b, a);
        return friendlyRelations(ab, ba);
    }

    /**
     * Both directions must qualify. For example, FRIENDLY one way and CONTROL the other is true,
     * but any other relation type on either side makes it false.
     */
    static boolean friendlyRelations(RelationSystem.RelationType ab, RelationSystem.RelationType ba) {
        return (ab == RelationSystem.RelationType.FRIENDLY || ab == RelationSystem.RelationType.CONTROL)
                && (ba == RelationSystem.RelationType.FRIENDLY || ba == RelationSystem.RelationType.CONTROL);
    }

    /**
     * A receiver must exist, be alive and present, share the unit's level and be friendly; every
     * selection and admission step goes through this.
     */
    private static boolean valid(BaseCombatEntity unit, @Nullable AbstractGalleyEntity target) {
        return target != null && target.isAlive() && !target.isRemoved() && target.level() == unit.level() && friendly(unit, target);
    }

    private record CombatIngress(AbstractGalleyEntity receiver, NavyAnchor landing) {}

    /**
     * A null order, a surface move, a target attack, or a MoveGoal at priority 3 permits rescue.
     * The && binds tighter, so the priority test applies only to MoveGoal.
     */
    static boolean combatOrderPermitsRescue(@Nullable PrioritizedGoal order) {
        return order == null || order.goal instanceof CombatSurfaceMoveGoal || order.goal instanceof TargetAttackGoal
                || order.priority == 3 && order.goal instanceof MoveGoal;
    }

    /** Rescue may only take over combat pursuit and priority-3 movement orders of an otherwise unconstrained unit. */
    private static boolean combatRescueAllowed(BaseCombatEntity unit) {
        return !unit.commandHold() && !unit.isHolding()
                && unit.getFollowTarget() == null && unit.getFollowVehicleTarget() == null
                && unit.getPatrolPoints().isEmpty() && unit.getNavyPatrolPoints().isEmpty()
                && combatOrderPermitsRescue(unit.getCurrentCommandedGoal())
                && (unit.getCurrentCommandedGoal() != null || unit.getGoalQueue().stream().allMatch(NavyWaterRescue::combatOrderPermitsRescue))
                && (!(unit instanceof PositionAttackable position) || !position.hasPositionTarget())
                && (!(unit instanceof UnloadPassengerable unload) || !unload.hasUnloadTarget());
    }

    /**
     * Collects the UUIDs of hulls reachable from the target's ship through live connections whose
     * owning hull still resolves the edge's surface. World, null or unresolved targets give an
     * empty set, so no combat ingress exists.
     */
    private static Set<UUID> combatDomain(BaseCombatEntity unit, @Nullable NavyAnchor target) {
        if (target == null || target.isWorld() || target.resolve(unit.level()) == null) return Set.of();
        // Returning null for a dead or missing member gives the domain walk no neighbours to
        // follow from that hull.
        return NavyRescueRoutes.domain(target, id -> {
            AbstractGalleyEntity member = NavyIndex.get(unit.level(), id);
            if (member == null || !member.isAlive() || member.isRemoved()) return null;
            return member.getNavyConnections().stream().filter(edge -> {
                AbstractGalleyEntity owner = NavyIndex.get(unit.level(), edge.from());
                return owner != null && owner.isAlive() && NavySurface.find(owner, edge.id()) != null;
            }).toList();
        }, 16);
    }

    /**
     * Combat bridging stays valid only while the current receiver is still a friendly member of
     * the target's connected domain.
     */
    private static boolean receiverInCombatDomain(
            BaseCombatEntity unit,
            @Nullable AbstractGalleyEntity receiver,
            @Nullable NavyAnchor target
    ) {
        return valid(unit, receiver) && combatDomain(unit, target).contains(receiver.getUUID());
    }

    /**
     * Picks the nearest valid hull in the target's domain, within 32 blocks, whose first boarding
     * endpoint yields a landing that can attempt a deck route to the target. Returns null if any
     * unit-level or command check fails.
     */
    @Nullable
    private static CombatIngress combatIngress(BaseCombatEntity unit, NavyAnchor target) {
        if (target == null || target.isWorld() || !eligible(unit) || !combatRescueAllowed(unit)) return null;
        Set<UUID> domain = combatDomain(unit, target);
        Entity body = DeckTraversal.body(unit);
        CombatIngress nearest = null;
        double distance = Double.POSITIVE_INFINITY;
        for (UUID id : domain) {
            AbstractGalleyEntity candidate = NavyIndex.get(unit.level(), id);
            if (!valid(unit, candidate)) continue;
            double next = hullDistance(candidate, body, 32.0);
            // A candidate strictly farther than the best so far is skipped here; an equal distance
            // continues to the tie check below.
            if (next > 32.0 || next > distance) continue;
            List<Vec3> ports = ShipDeckGeometry.endpoints(candidate, body.position(), 16);
            if (ports.isEmpty()) continue;
            NavyAnchor landing = new NavyAnchor(id, id, ShipDeckGeometry.landing(candidate, ports.get(0)));
            // On an exact distance tie the lower UUID wins, so the chosen hull does not depend on
            // the set's iteration order.
            if (!CombatSurfaceTarget.canAttemptDeckRoute(unit.level(), landing, target)
                    || next == distance && nearest != null && id.compareTo(nearest.receiver().getUUID()) >= 0) continue;
            distance = next;
            nearest = new CombatIngress(candidate, landing);
        }
        return nearest;
    }

    /** True when a friendly hull in the target's connected domain offers this unit a landing. */
    public static boolean canPursue(BaseCombatEntity unit, NavyAnchor target) {
        return combatIngress(unit, target) != null;
    }

    /** True when an eligible swimming unit targets a ship surface rather than a world position. */
    public static boolean requiresFriendlyIngress(BaseCombatEntity unit, NavyAnchor target) {
        return target != null && !target.isWorld() && eligible(unit);
    }

    /**
     * Drives a combat-triggered rescue toward the target's ship domain and reports whether rescue
     * took over the unit's movement this call.
     */
    public boolean moveForCombat(BaseCombatEntity unit, NavyAnchor target, double speed) {
        BaseCombatNavigation navigation = NavyNavigation.owner(unit);
        // A bridge route already installed to the current destination is left running while it is
        // still allowed and the receiver stays in the domain, so no per-call re-selection replaces
        // it.
        if (bridgeFollowing && combatRescueAllowed(unit) && receiverInCombatDomain(unit, ship.get(), target)
                && navigation != null && ownsBridgeRoute(navigation.deck())) return true;
        CombatIngress ingress = combatIngress(unit, target);
        if (ingress == null) {
            stopCombatRescue(unit);
            return false;
        }
        boolean handled = moveTo(unit, ingress.landing(), speed);
        // Marked only once moveTo has actually started the rescue, so a gated or rejected attempt
        // never flags this as combat-owned.
        if (handled && started) combatRescuing = true;
        return handled;
    }

    /**
     * Ends the rescue only if combat started it, which leaves a self-rescue or an order-driven
     * rescue running.
     */
    public void stopCombatRescue(BaseCombatEntity unit) {
        if (combatRescuing) stop(unit);
    }

    /**
     * Decides whether the unit should rescue itself now and, as a side effect, may select a
     * receiver and destination through select. Patrols, forced attacks and holds always refuse.
     */
    public boolean canSelfRescue(BaseCombatEntity unit) {
        if (!unit.getPatrolPoints().isEmpty() || !unit.getNavyPatrolPoints().isEmpty()
                || unit.isForceAttackTarget() || unit.commandHold() || unit.isHolding()) return false;
        boolean swimming = eligible(unit);
        // A unit already on a bridge may be out of the water, so bridgeFollowing alone keeps it
        // considered.
        if (!bridgeFollowing && !swimming) return false;
        LivingEntity enemy = unit.getHywTarget();
        CombatSurfaceTarget objective = enemy != null && enemy.isAlive() && !enemy.isRemoved()
                ? CombatSurfaceTarget.capture(enemy) : null;
        boolean combat = objective != null && objective.isNaval() && combatRescueAllowed(unit)
                && !CombatTargetAccess.canAttackNow(unit, enemy) && CombatSurfaceOrders.mayPursue(unit, enemy);
        // Any commanded order or queued goal blocks self-rescue unless it is a combat pursuit of a
        // naval target.
        if (unit.getCurrentCommandedGoal() != null || !unit.getGoalQueue().isEmpty()) {
            if (!combat) return false;
        }
        // A followed vehicle takes precedence over a followed entity; either one pins the receiver
        // to that ship, or to the owner of the naval surface the followed entity stands on.
        Entity following = unit.getFollowVehicleTarget() != null ? unit.getFollowVehicleTarget() : unit.getFollowTarget();
        // A unit with an enemy it may not pursue by ship stays where it is unless it follows
        // something.
        if (following == null && enemy != null && !combat) return false;
        AbstractGalleyEntity preferred = null;
        if (following != null) {
            if (following instanceof AbstractGalleyEntity hull) preferred = hull;
            else {
                CombatSurfaceTarget followed = CombatSurfaceTarget.capture(following);
                NavySurface surface = followed != null && followed.isNaval()
                        ? followed.anchor().resolve(unit.level()) : null;
                if (surface != null) preferred = surface.owner();
            }
            if (!valid(unit, preferred)) return false;
        }
        // Repeats the unit side of the eligibility checks without the water checks, since a body
        // walking a bridge may already have left the water, and requires the bridge to still lead
        // to the destination on the valid, preferred ship.
        if (bridgeFollowing && unit.isAlive() && !unit.isRemoved() && !unit.isNoAi() && !unit.isArmyRecallFrozen()
                && unit.canExecuteCrewDependentLogic() && !BaseCombatAiControl.isDisabled(unit.level().getServer())
                && NavyNavigation.owner(unit) != null && ownsBridgeRoute(NavyNavigation.owner(unit).deck())
                && valid(unit, ship.get()) && (preferred == null || preferred == ship.get())) {
            // A combat-owned bridge continues only while combat pursuit still holds and the
            // receiver is still in the target's domain.
            if (!combatRescuing) return true;
            return combat && receiverInCombatDomain(unit, ship.get(), objective.anchor());
        }
        if (!swimming) return false;
        if (preferred != null) return select(unit, preferred, null);
        if (combat) {
            CombatIngress ingress = combatIngress(unit, objective.anchor());
            return ingress != null && select(unit, ingress.receiver(), ingress.landing());
        }
        // Plain self-rescue with no preference or combat goal: find a nearby friendly hull, at
        // most every 20 ticks.
        AbstractGalleyEntity selected = ship.get();
        Entity body = DeckTraversal.body(unit);
        long now = unit.level().getGameTime();
        // Between scans the previous answer stands. It is true only while the selected ship is
        // still valid, so a ship that became invalid waits for the next scan.
        if (valid(unit, selected) && now < scanAt) return true;
        if (now < scanAt) return false;
        scanAt = now + 20L;
        // The current ship is kept while it is within 8 blocks, wider than the 6-block search
        // below, so the choice does not flicker at the edge of range.
        if (valid(unit, selected) && hullDistance(selected, body, 8.0) <= 8.0) return true;
        AbstractGalleyEntity nearest = null;
        // Starts at the 6-block limit, so only hulls strictly closer than 6 can be chosen.
        double distance = 6.0;
        for (AbstractGalleyEntity candidate : NavyIndex.query(unit.level(), body.getBoundingBox().inflate(6.0, 4.0, 6.0))) {
            if (!valid(unit, candidate)) continue;
            double next = hullDistance(candidate, body, 6.0);
            if (next < distance) {
                distance = next;
                nearest = candidate;
            }
        }
        return nearest != null && select(unit, nearest, null);
    }

    /**
     * Per-tick driver: a naval combat objective takes the combat path; otherwise the unit keeps
     * moving to the stored destination on a still-valid ship.
     */
    public void selfRescue(BaseCombatEntity unit) {
        LivingEntity enemy = unit.getHywTarget();
        CombatSurfaceTarget objective = enemy != null && enemy.isAlive() && !enemy.isRemoved()
                ? CombatSurfaceTarget.capture(enemy) : null;
        // Only with a naval objective and allowed orders does combat take over; otherwise the
        // plain destination path below runs.
        if (objective != null && objective.isNaval() && combatRescueAllowed(unit)) {
            moveForCombat(unit, objective.anchor(), 1.0);
            return;
        }
        AbstractGalleyEntity selected = ship.get();
        // Does nothing without a destination or a valid ship, so canSelfRescue must have selected
        // one first.
        if (destination != null && valid(unit, selected)) moveTo(unit, destination, 1.0);
    }

    /**
     * Main step: validates the request, binds receiver and destination through select, then on
     * each new tick either keeps a bridge, probes for one, queues at the hull for teleport, or
     * swims toward the hull. It returns false only when gated, and true whenever rescue holds the
     * unit.
     */
    public boolean moveTo(BaseCombatEntity unit, NavyAnchor requested, double speed) {
        if (requested == null) return false;
        // A combat rescue whose orders no longer allow it is torn down before this request is
        // evaluated afresh.
        if (combatRescuing && !combatRescueAllowed(unit)) stopCombatRescue(unit);
        String unavailable = ineligibleReason(unit);
        if (unavailable != null) {
            gate(unit, requested, unavailable, null);
            return false;
        }
        NavyAnchor target = requested;
        // A world-position target is turned into a ship anchor by casting a ray 1.25 blocks above
        // and below the point onto any surface there.
        if (target.isWorld()) {
            Vec3 point = target.world(unit.level());
            if (point == null) {
                gate(unit, requested, "target_unloaded", null);
                return false;
            }
            // The hit point is stored in the hit surface's local frame, so the anchor follows the
            // ship as it moves.
            NavySurfaceQuery.Hit hit = NavySurfaceQuery.ray(unit.level(), unit, point.add(0.0, 1.25, 0.0), point.add(0.0, -1.25, 0.0));
            if (hit == null) {
                gate(unit, requested, "no_surface_at_world_target", null);
                return false;
            }
            target = new NavyAnchor(hit.surface().owner().getUUID(), hit.surface().id(), hit.surface().frame().local(hit.point()));
        }
        NavySurface surface = target.resolve(unit.level());
        if (surface == null) {
            gate(unit, target, "target_surface_missing", null);
            return false;
        }
        AbstractGalleyEntity receiver = surface.owner();
        if (!receiver.isAlive() || receiver.isRemoved() || receiver.level() != unit.level()) {
            gate(unit, target, "receiver_unavailable", receiver);
            return false;
        }
        if (!friendly(unit, receiver)) {
            gate(unit, target, "not_friendly", receiver);
            return false;
        }
        // When select refuses, the reason is reported as out of range if the hull is beyond 32
        // blocks, otherwise as having no boarding ports.
        if (!select(unit, receiver, target)) {
            gate(unit, target, hullDistance(receiver, DeckTraversal.body(unit), 32.0) > 32.0 ? "outside_rescue_range" : "no_boarding_ports", receiver);
            return false;
        }
        gate(unit, target, "eligible", receiver);
        long now = unit.level().getGameTime();
        // Multiple callers in the same tick share one step, so probes, queue offers and teleports
        // happen at most once per tick.
        if (tickedAt == now) return true;
        tickedAt = now;
        Entity body = DeckTraversal.body(unit);
        BaseCombatNavigation navigation = NavyNavigation.owner(unit);
        NavyDeckNavigator deck = navigation.deck();
        // The unit's normal navigation is cancelled once at the start, so it stops competing with
        // rescue for the body.
        if (!started) {
            navigation.stop();
            unit.stopCrossDomainMovement();
            started = true;
        }
        // A bridge that still ends at the destination is left to the deck navigator. If it no
        // longer does, probing resets and checkAt is zeroed to force an immediate environment
        // check.
        if (bridgeFollowing) {
            if (ownsBridgeRoute(deck)) return true;
            navigation.stop();
            bridgeFollowing = false;
            attempted = false;
            hasFailure = false;
            pending = false;
            closeWatch();
            checkAt = 0L;
        }
        // Every 20 ticks the hull group and body profile are compared with the last snapshot. Any
        // difference restarts the probe, and route feasibility is recomputed regardless.
        if (now >= checkAt) {
            checkAt = now + 20L;
            List<HullState> next = environment(surface.owner());
            Object nextProfile = List.of(body.getClass(), body.getBbWidth(), body.getBbHeight(), DeckTraversal.step(unit), unit.getMaxFallDistance());
            // Change triggers: hulls moved, turned or relinked; a different body profile; 4 blocks
            // horizontal (16 squared) or 0.5 vertical drift since the probe began; a stale path
            // watch; or a failure the deck no longer retains.
            boolean changed = !sameEnvironment(environment, next)
                    || !Objects.equals(profile, nextProfile)
                    || attemptedFrom != null && (attemptedFrom.subtract(body.position()).horizontalDistanceSqr() >= 16.0
                    || Math.abs(attemptedFrom.y - body.getY()) >= 0.5)
                    || watch != null && !watch.validFor(List.of(unit))
                    || hasFailure && !deck.retainRescueFailure(destination);
            if (changed) {
                cancelProbe(unit);
                attempted = false;
                pending = false;
                hasFailure = false;
                closeWatch();
                environment = next;
                profile = nextProfile;
            }
            // Uses the stored destination, not the raw request; select only replaces the
            // destination when the request lands on another surface or more than 4 blocks away.
            bridgePossible = CombatSurfaceTarget.canAttemptRoute(unit, destination);
        }
        // Begins one bridge probe per destination and environment; attempted stays set until a
        // change or a new destination clears it.
        if (bridgePossible && !attempted) {
            attempted = true;
            pending = true;
            probeStarted = now;
            attemptedFrom = body.position();
            // Set only if unset, so a restarted probe keeps the original priority window.
            if (priorityStarted == Long.MIN_VALUE) priorityStarted = now;
            nextProbeAt = now;
            if (unit.level() instanceof ServerLevel level) {
                Vec3 end = destination.world(level);
                if (end != null) {
                    // The watch covers the box from body to destination, grown by 3 blocks, with a
                    // clearance from the body width rounded up; a body 0.6 wide gives 1.
                    watch = new ExhaustedPathResult(level, new AABB(body.position(), end).inflate(3.0),
                            (int) Math.ceil(body.getBbWidth()), body.blockPosition(), List.of(unit));
                    watch.ownedBy(unit);
                    watch.retainUntilChanged();
                    watch.finish(false);
                }
            }
        }
        if (pending && now >= nextProbeAt) {
            // Probe cadence is every tick for the first 60 ticks since the probe began, then every
            // 5. For example, with the probe started at tick 100, tick 161 schedules tick 166.
            nextProbeAt = now + (now - probeStarted >= PROBE_WAIT_TICKS ? 5 : 1);
            Path route = deck.queryRescueRoute(destination);
            // A reachable route the deck accepts switches the rescue to bridge following and
            // withdraws the body from any hull queue.
            if (route != null && route.canReach() && deck.install(route, speed)) {
                leaveQueue();
                pending = false;
                bridgeFollowing = true;
                NavyBoardingDebug.state(unit, "water_rescue_route", "bridge_installed",
                        () -> details(unit, receiver));
                closeWatch();
                return true;
            }
            // A failure counts only when the query actually ran rather than being deferred, and
            // the deck retains it for this destination; probing then stops until a change clears
            // it.
            if (!deck.wasQueryDeferred() && deck.retainRescueFailure(destination)) {
                pending = false;
                hasFailure = true;
            }
            NavyBoardingDebug.state(unit, "water_rescue_route",
                    pending ? deck.wasQueryDeferred() ? "probe_deferred" : "probe_waiting" : "bridge_failure_retained",
                    () -> details(unit, receiver) + " deferred=" + deck.wasQueryDeferred());
        }
        if (!pending) NavyBoardingDebug.state(unit, "water_rescue_route",
                hasFailure ? "bridge_failure_retained" : "no_bridge_graph", () -> details(unit, receiver));
        double distance = hullDistance(receiver, body, 1.35);
        // Contact range is 1.35 blocks from the body's side to the nearest hull point.
        if (distance <= 1.35) {
            // While a probe is pending inside its 60-tick priority window, the body waits still at
            // the hull instead of queuing, giving a bridge the first chance.
            if (pending && now - priorityStarted < PROBE_WAIT_TICKS) {
                leaveQueue();
                stopInput(body);
                NavyBoardingDebug.state(unit, "water_rescue_window", "bridge_priority",
                        () -> details(unit, receiver));
                return true;
            }
            if (pending) NavyBoardingDebug.state(unit, "water_rescue_window", "priority_elapsed",
                    () -> details(unit, receiver) + " deferred=" + deck.wasQueryDeferred() + " bridgeFailureProved=false");
            // All bodies touching this hull share one admission queue; offering again each tick
            // keeps this body's entry current.
            NavyRescueAdmission admission = HULLS.computeIfAbsent(receiver, ignored -> new Receiver()).admission;
            queuedBody = body.getUUID();
            admission.offer(queuedBody, now);
            boolean turn = admission.tryTurn(queuedBody, now);
            if (HywLogger.ENABLE_NAVY_BOARDING_DEBUG) {
                String reason = turn ? "turn" : admission.waitReason(queuedBody, now);
                NavyBoardingDebug.state(unit, "water_rescue_queue", receiver.getUUID() + ":" + reason,
                        () -> details(unit, receiver) + " waiting=" + admission.waitingCount()
                                + " cooldownTicks=" + admission.cooldownRemaining(now));
            }
            // Only the body holding the turn attempts a landing; on success the queue is told and
            // all per-attempt state is cleared, while the ship reference is kept.
            if (turn && receive(unit, receiver, body)) {
                admission.received(queuedBody, now);
                clearState();
                return true;
            }
            // No turn, or no landing fit this turn, so the body is held still at the hull for a
            // later try.
            stopInput(body);
            return true;
        }
        leaveQueue();
        // The approach point is recomputed every 20 ticks and stored in ship-local coordinates, so
        // between recomputes it moves with the ship.
        if (approachLocal == null || now >= nextApproachAt) {
            nextApproachAt = now + 20L;
            Vec3 point = nearestHullPoint(receiver, body, 32.0);
            approachLocal = point == null ? null : receiver.getNavyFrame().local(point);
        }
        Vec3 approach = approachLocal == null ? null : receiver.getNavyFrame().world(approachLocal);
        NavyBoardingDebug.state(unit, "water_rescue_approach",
                approach == null ? "no_hull_point" : "swimming",
                () -> details(unit, receiver) + " approach=" + approach);
        // Aims only horizontally and keeps the body's current height, leaving vertical motion to
        // swimming.
        if (approach != null && body instanceof Mob mover) mover.getMoveControl().setWantedPosition(approach.x, body.getY(), approach.z, speed);
        return true;
    }

    /**
     * Binds the receiver and destination. A new ship clears previous state, a request moved by
     * more than 4 blocks replaces the destination, and a missing destination falls back to the
     * hull's first boarding endpoint. Returns false when out of 32-block range or when no endpoint
     * exists.
     */
    private boolean select(BaseCombatEntity unit, AbstractGalleyEntity next, @Nullable NavyAnchor requested) {
        Entity body = DeckTraversal.body(unit);
        // The range test is skipped for the same ship between environment checks, so a ship
        // already chosen is not dropped every tick.
        if (ship.get() != next || unit.level().getGameTime() >= checkAt) {
            if (hullDistance(next, body, 32.0) > 32.0) return false;
        }
        // The probe and queue entry are released before clearState and the ship swap, because both
        // look up the old destination and old ship.
        if (ship.get() != next) {
            cancelProbe(unit);
            leaveQueue();
            clearState();
            ship = new WeakReference<>(next);
        }
        // Destinations on the same surface within 4 blocks are kept. For example, a request 3
        // blocks away (9 squared, at most 16) does not restart probing, but 5 blocks (25) does.
        if (requested != null && (destination == null || !destination.ship().equals(requested.ship())
                || !destination.surface().equals(requested.surface())
                || destination.local().distanceToSqr(requested.local()) > 16.0)) {
            cancelProbe(unit);
            destination = requested;
            attempted = false;
            hasFailure = false;
            pending = false;
            closeWatch();
            checkAt = 0L;
            priorityStarted = Long.MIN_VALUE;
        }
        // With no requested destination, the first endpoint returned for the body's position
        // becomes the landing anchor.
        if (destination == null) {
            List<Vec3> points = ShipDeckGeometry.endpoints(next, body.position(), 16);
            if (points.isEmpty()) return false;
            destination = new NavyAnchor(next.getUUID(), next.getUUID(), ShipDeckGeometry.landing(next, points.get(0)));
        }
        return true;
    }

    /**
     * True only when the deck's hybrid path is reachable, valid and ends on the same ship and
     * surface within 0.05 blocks of the destination.
     */
    private boolean ownsBridgeRoute(NavyDeckNavigator deck) {
        NavyHybridPath route = deck.hybridPath();
        if (route == null || destination == null || !route.canReach() || !route.valid()) return false;
        NavyAnchor endpoint = route.destination();
        // The threshold 0.0025 is 0.05 squared, so any later destination change beyond that makes
        // the bridge foreign.
        return endpoint.ship().equals(destination.ship()) && endpoint.surface().equals(destination.surface())
                && endpoint.local().distanceToSqr(destination.local()) < 0.0025;
    }

    /**
     * Tries to teleport the body, with its whole passenger tree, onto the receiver's deck.
     * Eligibility and contact are re-checked first, since queue turns arrive later than contact.
     */
    private boolean receive(BaseCombatEntity unit, AbstractGalleyEntity receiver, Entity body) {
        if (!eligible(unit) || !valid(unit, receiver) || hullDistance(receiver, body, 1.35) > 1.35) {
            NavyBoardingDebug.state(unit, "water_rescue_landing", "admission_changed",
                    () -> details(unit, receiver));
            return false;
        }
        // Candidates are rebuilt from up to 32 endpoints, converted to landing points with
        // duplicates removed, once the body has moved 4 blocks from where they were last built.
        if (landings.isEmpty() || candidateOrigin == null || candidateOrigin.distanceToSqr(body.position()) >= 16.0) {
            landings = ShipDeckGeometry.endpoints(receiver, body.position(), 32).stream()
                    .map(point -> ShipDeckGeometry.landing(receiver, point)).distinct().toList();
            candidateOrigin = body.position();
            cursor = 0;
        }
        // Breadth-first walk over the passengers, since every member must move with the body.
        List<Entity> tree = new ArrayList<>();
        tree.add(body);
        for (int i = 0; i < tree.size(); i++) {
            // Trees over 32 members are refused before expanding further, which bounds the walk.
            if (tree.size() > 32) {
                NavyBoardingDebug.state(unit, "water_rescue_landing", "oversized_passenger_tree",
                        () -> details(unit, receiver));
                return false;
            }
            for (Entity passenger : tree.get(i).getPassengers()) {
                // Players, or an entity already in the tree, make the whole transfer unsupported.
                if (passenger instanceof Player || tree.contains(passenger)) {
                    NavyBoardingDebug.state(unit, "water_rescue_landing", "unsupported_passenger_tree",
                            () -> details(unit, receiver));
                    return false;
                }
                tree.add(passenger);
            }
        }
        // Rejection counts are gathered only when boarding debug is on; otherwise reject ignores
        // the null map.
        Map<String, Integer> rejected = HywLogger.ENABLE_NAVY_BOARDING_DEBUG ? new LinkedHashMap<>() : null;
        // Each turn tests at most 4 landings, resuming where the previous turn stopped.
        for (int i = 0; i < Math.min(CANDIDATES_PER_TURN, landings.size()); i++) {
            // floorMod keeps the index in range, even if the counter wraps negative. For example,
            // with 10 landings and cursor 8, this turn tries 8, 9, 0, 1 and leaves cursor at 12,
            // so the next turn starts at index 2.
            Vec3 local = landings.get(Math.floorMod(cursor++, landings.size()));
            NavyAnchor landing = new NavyAnchor(receiver.getUUID(), receiver.getUUID(), local);
            Vec3 feet = NavySurfaceQuery.project(body, landing);
            if (feet == null) {
                reject(rejected, "projection");
                continue;
            }
            Vec3 delta = feet.subtract(body.position());
            // The transfer must stay within 12 blocks horizontally (144 squared), may drop at most
            // 0.25 and may rise at most 12.
            if (delta.horizontalDistanceSqr() > 144.0 || delta.y < -0.25 || delta.y > 12.0) {
                reject(rejected, "local_transfer_range");
                continue;
            }
            AABB placement = body.getBoundingBox().move(delta);
            if (!NavyCollision.supports(NavyCollision.deckBounds(receiver), placement)) {
                reject(rejected, "deck_support");
                continue;
            }
            // Null means the passengers could not be placed around the projected feet position.
            List<FollowEntityGoal.TeleportBody> placements = FollowEntityGoal.predictTeleportBodies(body, feet);
            if (placements == null) {
                reject(rejected, "passenger_placement");
                continue;
            }
            boolean clear = true;
            for (FollowEntityGoal.TeleportBody member : placements) {
                String reason = transferRejection(member.entity(), receiver, tree, delta, member.targetBox());
                if (reason != null) {
                    reject(rejected, reason);
                    clear = false;
                    break;
                }
            }
            if (!clear) continue;
            // From here the transfer is committed: probing stops, and every tree member shifts by
            // the same delta with motion and fall distance cleared.
            cancelProbe(unit);
            unit.stopCrossDomainMovement();
            // Detaching first releases any platform link, so it is not carried over to the new
            // position.
            for (Entity member : tree) {
                NavyPlatformService.detach(member);
                member.setPos(member.position().add(delta));
                member.setDeltaMovement(Vec3.ZERO);
                member.fallDistance = 0.0F;
                if (member instanceof Mob mover) stopInput(mover);
            }
            // Grounding the body and registering it with the platform service makes it count as
            // standing on the deck immediately.
            body.setOnGround(true);
            NavyPlatformService.observe(body);
            if (body instanceof LivingEntity living) NavyEntityMotion.sync(living);
            NavyBoardingDebug.event(unit, "water_rescue",
                    () -> "ship=" + receiver.getUUID() + " body=" + body.getUUID() + " feet=" + feet);
            return true;
        }
        if (rejected != null) NavyBoardingDebug.state(unit, "water_rescue_landing",
                landings.isEmpty() ? "no_ports" : rejected.keySet().toString(),
                () -> details(unit, receiver) + " candidates=" + landings.size()
                        + " attempted=" + Math.min(CANDIDATES_PER_TURN, landings.size())
                        + " rejected=" + rejected);
        return false;
    }

    /**
     * Counts one rejection per reason for the debug summary; it does nothing when counting is off.
     */
    private static void reject(@Nullable Map<String, Integer> rejected, String reason) {
        if (rejected != null) rejected.merge(reason, 1, Integer::sum);
    }

    /**
     * Returns the first reason a member cannot move from its box to targetBox along delta, or null
     * if the move is clear. Checks run from loading and border through receiver geometry, fluid,
     * collisions, swept blocks, gates, pavises and other hulls to occupying entities.
     */
    @Nullable
    private static String transferRejection(Entity body, AbstractGalleyEntity receiver, List<Entity> tree, Vec3 delta,
                                            AABB targetBox) {
        // Both boxes shrink by 0.00001 so faces that merely touch are not counted as overlaps.
        AABB start = body.getBoundingBox().deflate(1.0E-5);
        AABB end = targetBox.deflate(1.0E-5);
        // The sweep box covers the start box stretched along the move plus the end box, which
        // bounds every later query.
        AABB sweep = start.expandTowards(delta).minmax(end);
        if (!NavyShore.loaded(body.level(), sweep)) return "unloaded_transfer";
        if (!body.level().getWorldBorder().isWithinBounds(end)) return "world_border";
        if (NavyCollision.intersects(NavyCollision.preciseBounds(receiver), end)) return "receiver_geometry";
        if (touchesFluid(body, end, false)) return "landing_fluid";
        if (!body.level().noCollision(body, end)) return "landing_collision";

        // Swept tests catch blocks the body would pass through between start and end, not only
        // blocks at the landing.
        for (VoxelShape shape : body.level().getBlockCollisions(body, sweep)) {
            for (AABB obstacle : shape.toAabbs()) {
                if (sweeps(obstacle, start, delta)) return "block_sweep";
            }
        }
        for (CastleGateEntity gate : GateIndex.query(body.level(), sweep)) {
            for (AABB frame : gate.geometry().frame()) {
                if (frame.intersects(end) || sweeps(frame, start, delta)) return "gate_frame";
            }
            AABB panel = gate.geometry().panel(gate.getProgress());
            if (panel.intersects(end) || sweeps(panel, start, delta)) return "gate_panel";
        }
        for (PaviseBounds shield : PaviseObstacleIndex.snapshot(body.level(), sweep)) {
            if (!shield.allowsPassage(body) && shield.intersectsBox(sweep)) return "pavise";
        }
        // Other galleys are found in a 16-block margin around the sweep, and the receiver itself
        // is skipped because its geometry was checked above.
        for (AbstractGalleyEntity other : NavyIndex.query(body.level(), sweep.inflate(16.0))) {
            if (other == receiver) continue;
            for (ShipPart part : NavyCollision.preciseBounds(other).queryParts(sweep)) {
                if (part.sweepBody(start, delta) != null || part.intersects(end)) return "other_hull_sweep";
            }
        }
        // Entities already in the moving tree, other galleys, gates and pavises are excluded,
        // since each is handled by its own check; any other live living or collidable entity
        // occupies the landing.
        return body.level().getEntities(body, end.inflate(0.05), other ->
                !tree.contains(other) && other.isAlive() && !other.isSpectator() && !(other instanceof AbstractGalleyEntity)
                        && !(other instanceof CastleGateEntity) && !(other instanceof PaviseEntity)
                        && (other instanceof LivingEntity || other.canBeCollidedWith())).isEmpty()
                ? null : "landing_occupant";
    }

    /**
     * Wraps an axis-aligned box as a ShipPart with world axes and half extents, so the same swept
     * test used for hulls applies to blocks and gates.
     */
    private static boolean sweeps(AABB obstacle, AABB body, Vec3 movement) {
        ShipPart part = new ShipPart(obstacle.getCenter(),
                new Vec3(obstacle.getXsize(), obstacle.getYsize(), obstacle.getZsize()).scale(0.5),
                new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), new Vec3(0.0, 0.0, 1.0));
        return part.sweepBody(body, movement) != null;
    }

    /**
     * True when a non-empty fluid, or only water when waterOnly is set, fills a block overlapping
     * the box to a height above the box bottom.
     */
    private static boolean touchesFluid(Entity body, AABB box, boolean waterOnly) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX + 1.0E-5, box.minY + 1.0E-5, box.minZ + 1.0E-5),
                BlockPos.containing(box.maxX - 1.0E-5, box.maxY - 1.0E-5, box.maxZ - 1.0E-5))) {
            FluidState fluid = body.level().getFluidState(pos);
            // A fluid counts only if its surface rises above the box floor. For example, a block
            // at y 64 with height 0.4 tops out at 64.4, below a box floor of 64.5, so it is
            // ignored.
            if (!fluid.isEmpty() && (!waterOnly || fluid.is(FluidTags.WATER)) && pos.getY() + fluid.getHeight(body.level(), pos) > box.minY + 1.0E-5) return true;
        }
        return false;
    }

    /**
     * Finds the closest point on any hull part near the body, searching a box grown by range
     * horizontally and 4 vertically. Returns null when no part is in that box.
     */
    @Nullable
    private static Vec3 nearestHullPoint(AbstractGalleyEntity ship, Entity body, double range) {
        Vec3 origin = body.getBoundingBox().getCenter();
        Vec3 nearest = null;
        double distance = Double.POSITIVE_INFINITY;
        // Uses the shared receiver's cached bounds, so this also creates the ship's receiver entry
        // if it is missing.
        for (ShipPart part : HULLS.computeIfAbsent(ship, ignored -> new Receiver()).hull(ship).queryParts(body.getBoundingBox().inflate(range, 4.0, range))) {
            Vec3 offset = origin.subtract(part.center());
            // Clamps the body centre's offset onto each of the part's three axes within its half
            // extents, which gives the closest point on that oriented box.
            Vec3 point = part.center().add(part.x().scale(Mth.clamp(offset.dot(part.x()), -part.half().x, part.half().x)))
                    .add(part.y().scale(Mth.clamp(offset.dot(part.y()), -part.half().y, part.half().y)))
                    .add(part.z().scale(Mth.clamp(offset.dot(part.z()), -part.half().z, part.half().z)));
            double next = point.distanceToSqr(origin);
            if (next < distance) {
                nearest = point;
                distance = next;
            }
        }
        return nearest;
    }

    /**
     * Gap between the body's side and the hull, measured from the box centre minus half the width
     * and floored at 0; infinity when nothing lies in range. For example, a point 2.0 from the
     * centre with width 0.6 gives 1.7.
     */
    private static double hullDistance(AbstractGalleyEntity ship, Entity body, double range) {
        Vec3 point = nearestHullPoint(ship, body, range);
        // Callers compare against the same range they queried with, so hulls outside the search
        // box always read as beyond it.
        return point == null ? Double.POSITIVE_INFINITY : Math.max(0.0, point.distanceTo(body.getBoundingBox().getCenter()) - body.getBbWidth() * 0.5);
    }

    /**
     * Snapshot of every hull in the ship's connected component with its position, yaw and
     * connection topology keys.
     */
    private static List<HullState> environment(AbstractGalleyEntity ship) {
        return NavyConnections.component(ship).stream().map(hull -> new HullState(hull.getUUID(), hull.position(), hull.getYRot(),
                hull.getNavyConnections().stream().map(NavyConnection::topologyKey).toList())).toList();
    }

    /**
     * Same only if both snapshots list the same hulls with identical links, each moved at most 0.5
     * blocks (0.25 squared) and turned at most 2 degrees.
     */
    private static boolean sameEnvironment(List<HullState> a, List<HullState> b) {
        if (a.size() != b.size()) return false;
        for (HullState old : a) {
            HullState next = b.stream().filter(item -> item.id.equals(old.id)).findFirst().orElse(null);
            // Yaw is wrapped first, so 359 against 1 gives a 2-degree turn, not 358, and still
            // counts as unchanged.
            if (next == null || !old.links.equals(next.links) || old.position.distanceToSqr(next.position) > 0.25
                    || Math.abs(Mth.wrapDegrees(old.yaw - next.yaw)) > 2.0F) return false;
        }
        return true;
    }

    /**
     * Zeroes speed and both movement inputs, then sets the wanted position to where the body
     * already is, so no stale move target drives it.
     */
    private static void stopInput(Entity body) {
        if (body instanceof Mob mover) {
            mover.setSpeed(0.0F);
            mover.setZza(0.0F);
            mover.setXxa(0.0F);
            mover.getMoveControl().setWantedPosition(body.getX(), body.getY(), body.getZ(), 0.0);
        }
    }

    /**
     * Withdraws the body from the current ship's queue only; a ship change must call this before
     * the reference is replaced.
     */
    private void leaveQueue() {
        Receiver receiver = HULLS.get(ship.get());
        if (receiver != null && queuedBody != null) receiver.admission.remove(queuedBody);
        queuedBody = null;
    }

    /**
     * Closes any open path watch and forgets it, so a later close is harmless.
     */
    private void closeWatch() {
        if (watch != null) watch.close();
        watch = null;
    }

    /**
     * Cancels the pending deck query for the destination through the unit's own navigation, if
     * both exist.
     */
    private void cancelProbe(BaseCombatEntity unit) {
        BaseCombatNavigation own = unit.getOwnCombatNavigation();
        if (own != null && destination != null) own.deck().cancelRescueQuery(destination);
    }

    /** Reports rescue gating decisions on the server while boarding debug is enabled. */
    private void gate(BaseCombatEntity unit, NavyAnchor target, String reason, @Nullable AbstractGalleyEntity receiver) {
        if (!HywLogger.ENABLE_NAVY_BOARDING_DEBUG || unit.level().isClientSide) return;
        // Dry units with a world target that never started a rescue are not reported.
        if (target.isWorld() && !started && !DeckTraversal.body(unit).isInWater()) return;
        // Details are built lazily, so receiver resolution and string work happen only when a
        // state is recorded.
        NavyBoardingDebug.state(unit, "water_rescue_gate", reason, () -> {
            NavySurface surface = receiver == null && !target.isWorld() ? target.resolve(unit.level()) : null;
            AbstractGalleyEntity actualReceiver = receiver != null ? receiver : surface == null ? null : surface.owner();
            return details(unit, actualReceiver) + " requested=" + target + relationDetails(unit, actualReceiver);
        });
    }

    /**
     * Debug snapshot of the body, control flags, orders, hull distance and probe timing; ages read
     * 0 when no probe or priority window is active.
     */
    private String details(BaseCombatEntity unit, @Nullable AbstractGalleyEntity receiver) {
        Entity body = DeckTraversal.body(unit);
        long now = unit.level().getGameTime();
        PrioritizedGoal command = unit.getCurrentCommandedGoal();
        return "ship=" + (receiver == null ? null : receiver.getUUID()) + " body=" + body.getUUID()
                + " bodyClass=" + body.getClass().getSimpleName() + " bodyPos=" + body.position()
                + " inWater=" + body.isInWater() + " onGround=" + body.onGround()
                + " controller=" + body.getControllingPassenger() + " noAi=" + unit.isNoAi()
                + " recallFrozen=" + unit.isArmyRecallFrozen()
                + " crewLogic=" + unit.canExecuteCrewDependentLogic()
                + " independent=" + unit.canUseIndependentNavigation()
                + " anchor=" + NavyPlatformService.anchor(body)
                + " standing=" + NavyPlatformService.standingNow(body)
                + " command=" + (command == null ? null : command.goal.getClass().getSimpleName())
                + " queueSize=" + unit.getGoalQueue().size()
                + " hullDistance=" + (receiver == null ? Double.POSITIVE_INFINITY : hullDistance(receiver, body, 32.0))
                + " bridgePossible=" + bridgePossible + " pending=" + pending
                + " bridgeFollowing=" + bridgeFollowing
                + " probeAge=" + (attempted ? now - probeStarted : 0L)
                + " priorityAge=" + (priorityStarted == Long.MIN_VALUE ? 0L : now - priorityStarted);
    }

    /**
     * Debug text for both relation owners and the relation each way, with null for relations when
     * either owner is unknown.
     */
    private static String relationDetails(BaseCombatEntity unit, @Nullable AbstractGalleyEntity receiver) {
        UUID a = ServerRelationHelper.getRelationUUID(unit);
        UUID b = receiver == null ? null : ServerRelationHelper.getRelationUUID(receiver);
        return " relationOwner=" + a + " receiverOwner=" + b
                + " friendly=" + (receiver != null && friendly(unit, receiver))
                + " relationAB=" + (a == null || b == null ? null : CampaignRelations.getRelation(a, b))
                + " relationBA=" + (a == null || b == null ? null : CampaignRelations.getRelation(b, a));
    }

    /**
     * Resets everything tied to the current attempt and destination. It keeps the ship reference,
     * scan and tick timers, and the cursor, which is reset when landings are rebuilt.
     */
    private void clearState() {
        closeWatch();
        attempted = false;
        pending = false;
        hasFailure = false;
        bridgeFollowing = false;
        started = false;
        combatRescuing = false;
        destination = null;
        landings = List.of();
        environment = List.of();
        approachLocal = null;
        candidateOrigin = null;
        attemptedFrom = null;
        checkAt = 0L;
        queuedBody = null;
        profile = null;
        priorityStarted = Long.MIN_VALUE;
    }

    /**
     * Ends rescue: releases the probe and queue entry, then halts navigation only if rescue had
     * started and either no orders are waiting or a still-allowed combat rescue owned the move, so
     * a newly issued order keeps its movement.
     */
    public void stop(BaseCombatEntity unit) {
        cancelProbe(unit);
        leaveQueue();
        // The && groups bind first: either started with no current or queued orders, or started
        // while combat rescuing is still allowed.
        if (started && (unit.getCurrentCommandedGoal() == null && unit.getGoalQueue().isEmpty()
                || combatRescuing && combatRescueAllowed(unit))) {
            BaseCombatNavigation own = unit.getOwnCombatNavigation();
            boolean controlsBody = own != null && NavyNavigation.owner(unit) == own;
            if (own != null) own.stop();
            // Only halt the body's input when this unit's own navigation drives it.
            if (controlsBody) stopInput(DeckTraversal.body(unit));
        }
        clearState();
        // Dropping the ship makes the next selection start fresh even for the same hull.
        ship.clear();
    }
}
