/*
 * Routes each movement request for a combat mob either to a lazily created NavyDeckNavigator, for
 * targets reached over or via ship decks, or to the inherited ground pathfinder.
 * explicitGroundOrder decides which side applies, and almost every override consults it together
 * with ownsAutomaticGroundRoute. Ground searches pass through pause checks, deferral checks and a
 * per-level pathing budget. When a search is postponed, searchDeferred is set so callers keep the
 * current route instead of treating the null path as a failure. A weakly held static registry of
 * server-side instances feeds naval debug routes and per-level deck maintenance.
 */
package minelio.hundred_years_war.main.entity.navigation;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.siege.EngineerOperatedSiegeEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.CombatSurfaceGroundOrder;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckPath;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyHybridPath;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyPathPerf;
import minelio.hundred_years_war.main.entity.pathing.GroupPath;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.pathing.LoadedPathRegion;
import minelio.hundred_years_war.main.entity.pathing.PathSearchPause;
import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.entity.pathing.PathingBudget;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;
import minelio.hundred_years_war.main.network.packets.GroupPathDebugPacket;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class BaseCombatNavigation extends GroundPathNavigation {
    private NavyDeckNavigator deck;
    private LivingEntity pathPursuit;
    /**
     * nativeGroundStep is true only while the deck drives the superclass through
     * installGroundSegment or tickGroundSegment; isDone and stop check it so their own overrides
     * do not re-route those inner calls back to the deck.
     */
    private boolean searchDeferred, nativeGroundStep;
    /**
     * A counter rather than a flag, so nested calls (moveToAutomaticGround, then moveTo, then
     * createPath) all see a ground command; every increment is undone in a finally block.
     */
    private int automaticGroundRequests;
    private Path automaticGroundPath;
    private LocalGroundPathfinder localFinder;
    /**
     * Weak keys let collected navigators drop out; only server-side instances are added (see the
     * constructor), and pruneNavalPaths removes ones whose mob died.
     */
    private static final Set<BaseCombatNavigation> LIVE = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Node positions of the last installed ground path, read by appendDebugPositions; reset to
     * empty on stop, on deck ticks and when no path remains.
     */
    private List<BlockPos> debugRoute = List.of();

    /**
     * Creates the deck navigator on first use; methods that must not create it test the field
     * directly instead.
     */
    public NavyDeckNavigator deck() {
        if (deck == null) deck = new NavyDeckNavigator(mob, this);
        return deck;
    }

    @Nullable
    public NavyDeckNavigator existingDeck() {
        return deck;
    }

    /**
     * True means the ground pathfinder must be used. A mixed deck order always wins, and the unit
     * is the mob itself or, for a mount, its first passenger. A ground command is an in-flight
     * automatic request, returning home without a naval home anchor, or an automatic
     * CombatSurfaceGroundOrder goal. The unit must stand on a non-naval surface.
     */
    private boolean explicitGroundOrder() {
        if (deck != null && deck.hasMixedOrder()) return false;
        BaseCombatEntity unit = mob instanceof BaseCombatEntity combat ? combat
                : mob.getFirstPassenger() instanceof BaseCombatEntity rider ? rider : null;
        if (unit == null) return false;
        PrioritizedGoal command = unit.getCurrentCommandedGoal();
        boolean groundCommand = automaticGroundRequests > 0
                || unit.isReturningHomeMovement() && unit.getNavyHomeAnchor() == null
                || command != null && command.goal instanceof CombatSurfaceGroundOrder ground
                && ground.isAutomaticGroundOrder();
        LivingEntity pursued = ReturnableGround.pursuitTarget(mob);
        if (!groundCommand && pursued == null) return false;
        CombatSurfaceTarget source = CombatSurfaceTarget.capture(unit);
        if (source == null || source.isNaval()) return false;
        // Plain pursuit also needs a non-naval target; for example, a land unit chasing a mob
        // standing on a ship gets false here, so the deck handles the chase.
        if (automaticGroundRequests <= 0 && pursued != null) {
            CombatSurfaceTarget target = CombatSurfaceTarget.capture(pursued);
            return target != null && !target.isNaval();
        }
        return groundCommand;
    }

    /**
     * Counting the request makes explicitGroundOrder true for the whole moveTo chain; if the order
     * does not qualify, nothing moves and false is returned.
     */
    public boolean moveToAutomaticGround(double x, double y, double z, double speed) {
        automaticGroundRequests++;
        try {
            return explicitGroundOrder() && moveTo(x, y, z, speed);
        } finally {
            automaticGroundRequests--;
        }
    }

    /**
     * Ownership holds only while the current path is the very instance recorded at install time
     * (identity, not equality), so any replacement route loses it.
     */
    private boolean ownsAutomaticGroundRoute() {
        if (path == null || path != automaticGroundPath || deck != null && deck.hasMixedOrder()) return false;
        CombatSurfaceTarget source = CombatSurfaceTarget.capture(mob);
        return source != null && !source.isNaval();
    }

    /**
     * Sets the path directly, skipping moveTo's routing, and drops the automatic-ground marker.
     */
    public void installDeckPath(Path path) {
        automaticGroundPath = null;
        this.path = path;
    }

    /**
     * super.moveTo bypasses this class's deck routing; the flag keeps isDone and stop from
     * diverting to the deck during the install.
     */
    public boolean installGroundSegment(Path route, double speed) {
        automaticGroundPath = null;
        nativeGroundStep = true;
        try {
            return super.moveTo(route, speed);
        } finally {
            nativeGroundStep = false;
        }
    }

    /**
     * Runs the superclass tick directly, so the deck routing in tick is skipped for this step.
     */
    public void tickGroundSegment() {
        nativeGroundStep = true;
        try {
            super.tick();
        } finally {
            nativeGroundStep = false;
        }
        if (NavyPathPerf.enabled()) NavyPathPerf.groundTick(mob, path);
    }

    @Override
    protected double getGroundY(Vec3 point) {
        // Ground legs of a hybrid path keep their node height as given instead of the recomputed
        // ground height.
        return NavyHybridPath.isGroundLeg(path) ? point.y : super.getGroundY(point);
    }

    @Override
    protected void followThePath() {
        if (!NavyHybridPath.isGroundLeg(path)) {
            super.followThePath();
            return;
        }
        Entity body = DeckTraversal.body(mob);
        Vec3 position = body.position();
        // Node-reach tolerance is 0.4 of body width clamped to 0.12..0.35: width 0.6 gives 0.24,
        // width 2.0 gives 0.35.
        double tolerance = Math.max(0.12, Math.min(0.35, body.getBbWidth() * 0.4));
        // Advances past every node already within tolerance horizontally and within 0.45
        // vertically, measured from the entity returned by DeckTraversal.body.
        while (path != null && !path.isDone()) {
            Vec3 next = path.getNextEntityPos(body);
            Vec3 delta = next.subtract(position);
            if (delta.horizontalDistanceSqr() > tolerance * tolerance
                    || Math.abs(delta.y) > 0.45) break;
            path.advance();
        }
        // Stuck detection still runs on ground legs, using that same body position.
        doStuckDetection(position);
    }

    @Override
    protected void trimPath() {
        // Ground legs are not trimmed, so their nodes are all walked by followThePath.
        if (!NavyHybridPath.isGroundLeg(path)) super.trimPath();
    }

    public boolean wasSearchDeferred() {
        return searchDeferred;
    }

    public boolean isSearchPaused(BlockPos target) {
        return PathSearchPause.blocked(mob, target) || localFinder != null && localFinder.paused(mob, target);
    }

    /**
     * Resets the deferral flag first so a stale value from an earlier search is not reported for
     * this one.
     */
    public Path queryGroundPath(BlockPos target, int radius, int accuracy) {
        searchDeferred = false;
        return createPath(target, accuracy, 8);
    }

    @Override
    protected Path createPath(Set<BlockPos> targets, int padding, boolean above, int reach, float range) {
        searchDeferred = false;
        // The range is forced to 8 whatever the caller passed, including the follow range supplied
        // by createPath(BlockPos, int) for unloaded chunks.
        range = 8.0F;
        // Deck branch: taken when no ground order applies and the deck controls the mob or any
        // target projects onto a deck.
        if (!explicitGroundOrder()
                && (deck().controls()
                || targets.stream().anyMatch(target -> deck().project(Vec3.atBottomCenterOf(target)) != null))) {
            for (BlockPos target : targets) {
                Path found = deck().query(Vec3.atBottomCenterOf(target));
                searchDeferred = deck().wasQueryDeferred();
                // Stops at the first target that yields a path or a deferred query; a deferred
                // query returns null with searchDeferred set.
                if (found != null || searchDeferred) return found;
            }
            return null;
        }
        // Reuses the current ground path while it is unfinished, unstuck, aimed at one of the
        // targets and built for the same pursued entity, so a change of pursuit target forces a
        // new search.
        if (path != null && !(path instanceof DeckPath) && !path.isDone() && !isStuck()
                && targets.contains(getTargetPos()) && pathPursuit == ReturnableGround.pursuitTarget(mob) && mob.getY() >= level.getMinBuildHeight()
                && canUpdatePath()) {
            return path;
        }
        // Returns null without deferring when every target is paused or the local finder reports a
        // pause.
        if (targets.stream().allMatch(target -> PathSearchPause.blocked(mob, target))
                || localFinder != null && localFinder.paused(mob, targets, range, reach)) return null;
        if (localFinder != null && localFinder.deferred(mob, targets)) {
            searchDeferred = true;
            return null;
        }
        // Each search takes one local call from the level's budget; when none is left the search
        // is deferred rather than failed.
        try (PathingBudget.Scope work = PathingBudget.open(level, PathingBudget.Lane.LOCAL)) {
            if (!work.takeLocalCall()) {
                searchDeferred = true;
                return null;
            }
            return super.createPath(targets, padding, above, reach, range);
        }
    }

    @Override
    public boolean moveTo(double x, double y, double z, double speed) {
        if (!explicitGroundOrder() && deck().handles(new Vec3(x, y, z))) return deck().request(new Vec3(x, y, z), speed, null);
        Path proposed = createPath(x, y, z, 1);
        // On deferral, success means a route is still being followed, since !isDone() keeps the
        // existing one.
        return searchDeferred ? !isDone() : moveTo(proposed, speed);
    }

    /**
     * Runs the local finder directly inside a loaded region around the mob, skipping the deck and
     * the explicit-order test. It needs a server level, a local finder and a state where
     * canUpdatePath allows path updates.
     */
    public boolean moveManualGroundDirection(BlockPos target, double speed) {
        searchDeferred = false;
        if (!(level instanceof ServerLevel server) || localFinder == null || !canUpdatePath()) return false;
        Set<BlockPos> targets = Set.of(target);
        if (PathSearchPause.blocked(mob, target) || localFinder.paused(mob, targets, 8.0F, 0)) return false;
        if (localFinder.deferred(mob, targets)) {
            searchDeferred = true;
            return !super.isDone();
        }
        BlockPos origin = mob.blockPosition();
        // The region spans 24 blocks each way, a 49-block cube centred on the mob's block.
        LoadedPathRegion region = LoadedPathRegion.create(server,
                origin.offset(-24, -24, -24), origin.offset(24, 24, 24), origin);
        if (region == null) return false;
        try (PathingBudget.Scope work = PathingBudget.open(level, PathingBudget.Lane.LOCAL)) {
            if (!work.takeLocalCall()) {
                searchDeferred = true;
                return !super.isDone();
            }
            // The search runs through ReturnableGround.duringPursuit with no pursuit target, and
            // pathPursuit is cleared to match.
            Path proposed = ReturnableGround.duringPursuit(mob, null,
                    () -> localFinder.findPath(region, mob, targets, 8.0F, 0, 1.0F));
            pathPursuit = null;
            return super.moveTo(proposed, speed);
        }
    }

    public BaseCombatNavigation(Mob mob, Level level) {
        super(mob, level);
        if (!level.isClientSide) LIVE.add(this);
    }

    @Override
    public Path createPath(BlockPos target, int accuracy) {
        if (!explicitGroundOrder() && deck().handles(Vec3.atBottomCenterOf(target))) {
            Path found = deck().query(Vec3.atBottomCenterOf(target));
            searchDeferred = deck().wasQueryDeferred(); return found;
        }
        // Block coordinates shift by 4 to chunk coordinates (x=35 gives 2, x=-1 gives -1). An
        // unloaded chunk sends the search through the set-based createPath, with its pause,
        // deferral and budget checks.
        if (level instanceof ServerLevel server && server.getChunkSource().getChunkNow(target.getX() >> 4, target.getZ() >> 4) == null) {
            return createPath(Set.of(target), 8, false, accuracy,
                    (float)mob.getAttributeValue(Attributes.FOLLOW_RANGE));
        }
        return super.createPath(target, accuracy);
    }

    @Override
    public Path createPath(Entity target, int accuracy) {
        if (!explicitGroundOrder() && deck().handles(target.position())) {
            Path found = deck().query(target.position());
            searchDeferred = deck().wasQueryDeferred(); return found;
        }
        return super.createPath(target, accuracy);
    }

    @Override
    public boolean moveTo(Entity target, double speed) {
        return (!explicitGroundOrder() && deck().handles(target.position()))
                ? deck().request(target.position(), speed, null) : super.moveTo(target, speed);
    }

    @Override
    public boolean moveTo(Path route, double speed) {
        // Hybrid paths always go to the deck, as does any path while the deck controls and no
        // ground order applies; deck paths are never installed as ground routes.
        if (route instanceof NavyHybridPath || !explicitGroundOrder() && deck().controls())
            return deck().install(route, speed);
        if (route instanceof DeckPath) return false;
        // A null route from a deferred search keeps the current route.
        if (route == null && searchDeferred) return !super.isDone();
        boolean groundOrder = explicitGroundOrder();
        if (groundOrder && deck != null) deck.cancel();
        pathPursuit = ReturnableGround.pursuitTarget(mob);
        // A finished path is dropped first so the superclass compares the new route against no
        // path rather than a completed one.
        if (path != null && path.isDone() && route != path) path = null;
        boolean installed = super.moveTo(route, speed);
        // Records the installed instance so ownsAutomaticGroundRoute can recognise it by identity
        // later.
        automaticGroundPath = installed && groundOrder ? path : null;
        if (installed && path != null) {
            List<BlockPos> nodes = new ArrayList<>(path.getNodeCount());
            for (int i = 0; i < path.getNodeCount(); i++) nodes.add(path.getNode(i).asBlockPos());
            debugRoute = List.copyOf(nodes);
        } else if (path == null) debugRoute = List.of();
        return installed;
    }

    @Override
    public void tick() {
        // A ticking hybrid path takes the whole tick.
        if (deck().tickHybrid()) return;
        if (!explicitGroundOrder() && !ownsAutomaticGroundRoute() && deck().active()) {
            debugRoute = List.of(); deck().tick(); return;
        }
        // A leftover deck path cannot be followed by the ground tick, so it is discarded before
        // resuming ground movement.
        if (path instanceof DeckPath) path = null;
        if (deck != null) deck.resumeGround();
        super.tick();
        if (NavyPathPerf.enabled()) NavyPathPerf.groundTick(mob, path);
    }

    @Override
    public boolean isDone() {
        // While the deck has a pending query or a mixed order, navigation reports not done, so
        // callers do not treat a waiting deck search as arrival. Native ground steps, ground
        // orders and owned routes fall through to the superclass.
        return !nativeGroundStep && !explicitGroundOrder() && !ownsAutomaticGroundRoute()
                && deck != null && (deck.pending() || deck.hasMixedOrder())
                ? false : super.isDone();
    }

    @Override
    public void stop() {
        automaticGroundPath = null;
        // A superclass stop during a deck-driven ground step replans the mixed order instead of
        // cancelling it.
        if (nativeGroundStep && deck != null && deck.hasMixedOrder()) {
            deck.replan(); super.stop(); return;
        }
        if (deck != null) deck.stopNavigation();
        pathPursuit = null; searchDeferred = false; debugRoute = List.of(); super.stop();
    }

    @Override
    public void recomputePath() {
        boolean groundOrder = explicitGroundOrder() || ownsAutomaticGroundRoute();
        if (!groundOrder && deck().controls()) {
            deck().replan();
            return;
        }
        // Group-managed shared paths are left alone here.
        if (path instanceof GroupPath shared && shared.isGroupManaged()) return;
        // Counting a ground order keeps explicitGroundOrder true inside the nested recompute.
        if (groundOrder) ++automaticGroundRequests;
        try {
            ReturnableGround.duringPursuit(mob, pathPursuit, () -> {
                super.recomputePath();
                return null;
            });
            automaticGroundPath = groundOrder ? path : null;
        } finally {
            if (groundOrder) --automaticGroundRequests;
        }
    }

    @Override
    public BlockPos getTargetPos() {
        // While the deck controls and no ground route applies, the deck's target is reported
        // instead of the path's.
        if (!explicitGroundOrder() && !ownsAutomaticGroundRoute() && deck != null && deck.controls())
            return deck.targetPos();
        return path != null ? path.getTarget() : super.getTargetPos();
    }

    @Override
    public boolean shouldRecomputePath(BlockPos changed) {
        // Block changes trigger a recompute only when the ground side is in charge.
        return (explicitGroundOrder() || ownsAutomaticGroundRoute() || !deck().controls()) && super.shouldRecomputePath(changed);
    }

    public static List<GroupPathDebugPacket.NavalRoute> navalDebugPaths(Level level, Vec3 viewer) {
        ArrayList<GroupPathDebugPacket.NavalRoute> routes = new ArrayList<>();
        int total = 0;
        // Only navigators in this level within 128 blocks of the viewer are considered, nearest
        // first.
        List<BaseCombatNavigation> nearby = LIVE.stream()
                .filter(nav -> nav.level == level && nav.mob.isAlive() && !nav.mob.isRemoved()
                        && nav.mob.position().distanceToSqr(viewer) <= 128 * 128.0D)
                .sorted(Comparator.comparingDouble((BaseCombatNavigation nav) ->
                        nav.mob.position().distanceToSqr(viewer))).toList();
        for (BaseCombatNavigation nav : nearby) {
            // Caps output at 32 routes and 8192 points overall.
            if (routes.size() >= 32 || total >= 8192) break;
            ArrayList<NavyAnchor> points = new ArrayList<>();
            NavyHybridPath mixed = nav.deck == null ? null : nav.deck.hybridPath();
            // A hybrid path contributes its current and later legs; otherwise only a deck path
            // contributes.
            List<Path> legs = mixed != null ? mixed.legs().subList(mixed.legIndex(), mixed.legs().size())
                    : nav.path instanceof DeckPath ? List.of(nav.path) : List.of();
            for (Path leg : legs)
                for (int i = Math.max(0, leg.getNextNodeIndex() - 1); i < leg.getNodeCount()
                        && points.size() < 1024 && total + points.size() < 8192; i++) {
                    // Ground legs become shore anchors at the entity position of each node;
                    // non-finite anchors are skipped.
                    NavyAnchor anchor = leg instanceof DeckPath deck
                            ? deck.anchor(i) : NavyAnchor.shore(leg.getEntityPosAtNode(nav.mob, i));
                    if (anchor.finite()) points.add(anchor);
                }
            if (!points.isEmpty()) {
                routes.add(new GroupPathDebugPacket.NavalRoute(nav.mob.getUUID(), points));
                total += points.size();
            }
        }
        return routes;
    }

    public static void pruneNavalPaths(Level level) {
        // Iterates over a copy because dead entries are removed during the loop.
        for (BaseCombatNavigation nav : List.copyOf(LIVE)) {
            if (nav.level != level || nav.deck == null) continue;
            if (!nav.mob.isRemoved() && nav.mob.isAlive()) nav.deck.maintain();
            else {
                nav.deck.cancel(); nav.deck.disposeQueries(); LIVE.remove(nav);
            }
        }
    }

    /**
     * Cancels every deck and empties the registry; cleared navigators are not re-added, since only
     * the constructor registers.
     */
    public static void clearDebugPaths() {
        for (BaseCombatNavigation nav : LIVE)
            if (nav.deck != null) { nav.deck.cancel(); nav.deck.disposeQueries(); }
        LIVE.clear();
    }

    public static void appendDebugPositions(Level level, LongOpenHashSet seen, List<BlockPos> out) {
        for (BaseCombatNavigation nav : LIVE) {
            if (nav.level != level || nav.mob.isRemoved() || !nav.mob.isAlive()
                    || nav.deck != null && nav.deck.controls()) continue;
            // Each node expands to a width×width block of columns toward +x and +z, so width 2
            // gives four columns; seen drops duplicates across mobs.
            int width = nav.mob instanceof BaseCombatEntity unit
                    ? GroupPathingManager.resolveClearanceWidth(unit) : 1;
            for (BlockPos pos : nav.debugRoute)
                for (int x = 0; x < width; x++) for (int z = 0; z < width; z++) {
                    BlockPos column = pos.offset(x, 0, z);
                    if (seen.add(column.asLong())) out.add(column);
                }
        }
    }

    // Gives this navigator its own evaluator and local pathfinder instance.
    protected PathFinder createPathFinder(int range) {
        // The evaluator is kept in nodeEvaluator and cast back for the finder; this is the only
        // place localFinder is set, which other methods null-check.
        nodeEvaluator = new LocalGroundPathfinder.Evaluator();
        nodeEvaluator.setCanPassDoors(true);
        return localFinder = new LocalGroundPathfinder(
                (LocalGroundPathfinder.Evaluator)nodeEvaluator, range);
    }

    /**
     * Checks if an entity can update its path based on its current state and surroundings.
     * If the entity is on the ground, in liquid, a passenger, standing on a solid platform in a Sable sub-level,
     * or on a climbable block without a platform under it, it can update its path.
     *
     * @return true if the entity can update its path, false otherwise.
     */
    protected boolean canUpdatePath() {
        // A siege engineer riding an engineer-operated siege entity never updates its path.
        if (mob instanceof SiegeEngineer && mob.getVehicle() instanceof EngineerOperatedSiegeEntity)
            return false;

        if (mob.onGround() || mob.isInLiquid() || mob.isPassenger()) {
            return true;
        }

        // Inside a Sable sub-level, standing on a solid platform counts as grounded.
        if (SableEntityRotationCompat.isInSableSubLevel(mob) && isStandingOnSolidPlatform()) {
            return true;
        }

        // The ladder case applies only to units that are neither siege units nor riding anything.
        return !isSiegeOrMountedEntity() && isEntityOnClimbableBlock();
    }

    /**
     * Checks if the entity is a siege entity or is mounted.
     *
     * @return true if the entity is a siege entity or is mounted, false otherwise.
     */
    private boolean isSiegeOrMountedEntity() {
        return mob instanceof SiegeUnit || mob.getVehicle() != null;
    }

    /**
     * Checks if the entity is on a climbable block (ladder) and not standing on a solid platform.
     *
     * @return true if the entity is on a ladder away from a solid platform, false otherwise.
     */
    private boolean isEntityOnClimbableBlock() {
        // On a ladder, but not standing on a platform
        return hasClimbableBlockNearby() && !isStandingOnSolidPlatform();
    }

    /**
     * Checks if the entity is standing on a solid platform and is at the same level as the ground.
     *
     * @return true if the entity is on top of a solid platform, false otherwise.
     */
    private boolean isStandingOnSolidPlatform() {
        BlockPos pos = getCurrentPathingBlockPos();
        // Ensure the block above is passable (air or passable block)
        boolean hasHeadroom = TrapdoorPathingHelper.isPassableForNavigation(
                level.getBlockState(pos.above()));

        // Check the entity's position and its relation to solid ground
        Vec3 entityPos = getCurrentPathingPosition();
        double floorY = PathSurfaceSupport.getNearestSupportFloorLevel(level, pos, entityPos.y);
        // NaN means no support floor was found; otherwise the entity must be within 0.3 blocks of
        // it.
        boolean isNearGround = !Double.isNaN(floorY) && Math.abs(entityPos.y - floorY) < 0.3;

        return hasHeadroom && isNearGround;
    }


    /**
     * Checks if the entity is at the top of a ladder near a solid platform.
     *
     * @return true if the entity is at the top of the ladder near a solid platform, false otherwise.
     */

    private boolean isAtLadderTopNearPlatform() {
        BlockPos pos = getCurrentPathingBlockPos();

        // Check if the entity is on the ladder (top of the ladder or near it)
        boolean hasLadderBelow = VerticalTraversalHelper.isPathfindingClimbable(level.getBlockState(pos)) ||
                VerticalTraversalHelper.isPathfindingClimbable(level.getBlockState(pos.below()));
        boolean noLadderAbove = !VerticalTraversalHelper.isPathfindingClimbable(level.getBlockState(pos.above()));

        if (hasLadderBelow && noLadderAbove) {
            // Check nearby horizontal blocks for a solid platform
            Direction[] horizontalDirections = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
            for (Direction dir : horizontalDirections) {
                BlockPos adjacentPos = pos.relative(dir);

                // Checks the adjacent block and the one above it, so a platform one step higher
                // also counts.
                if (isPlatformAccessible(adjacentPos) || isPlatformAccessible(adjacentPos.above())) {
                    return true; // Standing at the top of a ladder with a nearby solid platform
                }
            }
        }

        return false;
    }

    /**
     * Checks if there is a climbable block near the entity (at or below the current position).
     *
     * @return true if there is a climbable block nearby, false otherwise.
     */
    private boolean hasClimbableBlockNearby() {
        BlockPos pos = getCurrentPathingBlockPos();
        // Check if there's a ladder nearby
        return VerticalTraversalHelper.isPathfindingClimbable(level.getBlockState(pos)) ||
                VerticalTraversalHelper.isPathfindingClimbable(level.getBlockState(pos.below()));
    }

    /**
     * Checks if a solid platform exists at a given position and is accessible with passable blocks above it.
     *
     * @param pos The position to check for platform accessibility.
     * @return true if the position is a solid platform with passable blocks above, false otherwise.
     */
    private boolean isPlatformAccessible(BlockPos pos) {
        // Check if the block is solid and has two blocks of headroom
        boolean isSolidBlock = PathSurfaceSupport.hasCenterSupport(level, pos);
        boolean hasSpace1 = TrapdoorPathingHelper.isPassableForNavigation(
                level.getBlockState(pos.above()));
        boolean hasSpace2 = TrapdoorPathingHelper.isPassableForNavigation(
                level.getBlockState(pos.above(2)));

        return isSolidBlock && hasSpace1 && hasSpace2;
    }

    private Vec3 getCurrentPathingPosition() {
        return SableEntityRotationCompat.getLongDistancePathingPosition(mob);
    }

    private BlockPos getCurrentPathingBlockPos() {
        // Block position containing the Sable-aware pathing position, used by all the platform and
        // ladder checks.
        return BlockPos.containing(getCurrentPathingPosition());
    }
}
