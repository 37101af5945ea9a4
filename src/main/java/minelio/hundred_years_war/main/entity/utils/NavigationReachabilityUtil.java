/*
 * Decides whether a mob could reach a living target, using a throwaway navigation so the mob's own
 * current path is never changed. Creating a path uses the mob's deck navigator when it has one.
 * Otherwise it builds a fresh combat or ground navigation, copies the mob's floating, door and
 * fence abilities onto it, and can cap its search distance and visited nodes. A path counts as
 * reachable only if it claims to reach the target and its end node lies within a vertical
 * tolerance and a horizontal radius of the target's logical position. Mounted riders and their
 * horses get a larger vertical tolerance.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class NavigationReachabilityUtil {
    /**
     * Vertical tolerance in blocks for a horse carrying a combat entity, and the lowest tolerance
     * a mounted rider can get.
     */
    private static final double MOUNTED_VERTICAL_REACH_TOLERANCE = 2.0;
    /**
     * A rider's tolerance is its bounding height times this value. For example, a rider 2.0 tall
     * gets max(2.0, 3.0) = 3.0 blocks.
     */
    private static final double MOUNTED_VERTICAL_REACH_HEIGHT_MULTIPLIER = 1.5;

    private NavigationReachabilityUtil() {
    }

    /**
     * Uses the navigation's default search. Null inputs give a null path, which then reads as
     * unreachable.
     */
    public static boolean canReachLivingTargetWithoutMutatingNavigation(Mob pathingMob, LivingEntity target) {
        Path path = createLivingTargetPathWithoutMutatingNavigation(pathingMob, target);
        return isLivingTargetPathReachable(pathingMob, target, path);
    }

    public static boolean canReachLivingTargetWithoutMutatingNavigation(
        Mob pathingMob,
        LivingEntity target,
        int maxSearchDistance,
        int maxVisitedNodes
    ) {
        // Limits of zero or below give a null path, so the result is false.
        Path path = createLivingTargetPathWithoutMutatingNavigation(pathingMob, target, maxSearchDistance, maxVisitedNodes);
        return isLivingTargetPathReachable(pathingMob, target, path);
    }

    public static Path createLivingTargetPathWithoutMutatingNavigation(Mob pathingMob, LivingEntity target) {
        if (pathingMob == null || target == null || pathingMob.getNavigation() == null) {
            return null;
        }

        // A mob bound to a deck asks its deck navigator for a route to the target, or to the
        // target's vehicle if the target is riding, instead of running block pathfinding.
        var deck = NavyDeckNavigator.of(pathingMob);
        if (deck != null) return deck.query(target.getVehicle() == null ? target.position() : target.getVehicle().position());

        PathNavigation checkNavigation = createReachabilityCheckNavigation(pathingMob);
        // Accuracy 0 asks for a path that ends on the target's own block.
        return checkNavigation.createPath(target, 0);
    }

    public static Path createLivingTargetPathWithoutMutatingNavigation(
        Mob pathingMob,
        LivingEntity target,
        int maxSearchDistance,
        int maxVisitedNodes
    ) {
        if (pathingMob == null || target == null || pathingMob.getNavigation() == null || maxSearchDistance <= 0 || maxVisitedNodes <= 0) {
            return null;
        }

        var deck = NavyDeckNavigator.of(pathingMob);
        if (deck != null) return deck.query(target.getVehicle() == null ? target.position() : target.getVehicle().position());

        PathNavigation checkNavigation = createReachabilityCheckNavigation(pathingMob);
        // Applies the node cap before the search, because the multiplier is read when the path is
        // built.
        limitVisitedNodes(checkNavigation, pathingMob, maxVisitedNodes);
        if (checkNavigation instanceof BoundedPathNavigation boundedNavigation) {
            // Bounded navigations take the entity target and pass the distance cap on to the
            // search over a set of target blocks.
            return boundedNavigation.createBoundedPath(target, 0, maxSearchDistance);
        }
        return checkNavigation.createPath(target.blockPosition(), 0, maxSearchDistance);
    }

    public static boolean isLivingTargetPathReachable(Mob pathingMob, LivingEntity target, Path path) {
        // A partial path, whose canReach is false, or a path with no end node counts as
        // unreachable.
        if (pathingMob == null || target == null || path == null || !path.canReach() || path.getEndNode() == null) {
            return false;
        }

        BlockPos endPos = path.getEndNode().asBlockPos();
        // Measures to the target's logical position from SableEntityRotationCompat, not to its raw
        // position.
        Vec3 targetLogicalPos = SableEntityRotationCompat.getEntityLogicalPosition(target);
        BlockPos targetPos = BlockPos.containing(targetLogicalPos);
        // Compares whole-block Y values. With the default tolerance of 1.0, an end node two blocks
        // below the target fails.
        if (Math.abs(endPos.getY() - targetPos.getY()) > getVerticalReachTolerance(pathingMob)) {
            return false;
        }

        // The horizontal radius is half the two widths added together, plus 0.75, and never less
        // than 1.5. Widths 0.6 and 0.6 give 1.35, so 1.5 is used; widths 1.4 and 0.6 give 1.75.
        double horizontalReach = Math.max(1.5D, (pathingMob.getBbWidth() + target.getBbWidth()) * 0.5D + 0.75D);
        // Measures from the center of the end block, in XZ only, and compares squared lengths so
        // no square root is needed.
        double dx = endPos.getX() + 0.5D - targetLogicalPos.x;
        double dz = endPos.getZ() + 0.5D - targetLogicalPos.z;
        return dx * dx + dz * dz <= horizontalReach * horizontalReach;
    }

    private static double getVerticalReachTolerance(Mob pathingMob) {
        // The rider check runs first, so a combat entity sitting on a horse uses its height-based
        // tolerance.
        if (isMountedCombatRider(pathingMob)) {
            return Math.max(
                MOUNTED_VERTICAL_REACH_TOLERANCE,
                pathingMob.getBbHeight() * MOUNTED_VERTICAL_REACH_HEIGHT_MULTIPLIER
            );
        }
        // A horse carrying a combat entity gets the flat 2.0. Every other mob gets 1.0.
        return isMountedCombatVehicle(pathingMob) ? MOUNTED_VERTICAL_REACH_TOLERANCE : 1.0D;
    }

    private static boolean isMountedCombatRider(Mob pathingMob) {
        return pathingMob instanceof BaseCombatEntity
            && pathingMob.getVehicle() instanceof AbstractHorse;
    }

    private static boolean isMountedCombatVehicle(Mob pathingMob) {
        return pathingMob instanceof AbstractHorse horse
            && horse.getFirstPassenger() instanceof BaseCombatEntity;
    }

    /**
     * Builds a new navigation on every call, so pathfinding state never leaks into the mob's own
     * navigation. Combat navigation is chosen when the mob's navigation is a BaseCombatNavigation,
     * when the mob is a combat entity, or when its first passenger is one.
     */
    private static PathNavigation createReachabilityCheckNavigation(Mob pathingMob) {
        PathNavigation sourceNavigation = pathingMob.getNavigation();
        PathNavigation checkNavigation;
        if (sourceNavigation instanceof BaseCombatNavigation
            || pathingMob instanceof BaseCombatEntity
            || pathingMob.getFirstPassenger() instanceof BaseCombatEntity) {
            checkNavigation = new BoundedBaseCombatNavigation(pathingMob);
        } else {
            checkNavigation = new BoundedGroundPathNavigation(pathingMob);
        }

        copyNavigationSettings(sourceNavigation, checkNavigation);
        return checkNavigation;
    }

    /**
     * Turns the absolute node cap into a multiplier of the default budget, follow range × 16.
     * Follow range 32 gives 512, so a cap of 256 sets 0.5. Caps above 512 stay at 1.0, so the
     * search never grows past the default.
     */
    private static void limitVisitedNodes(PathNavigation navigation, Mob pathingMob, int maxVisitedNodes) {
        int defaultMaxVisitedNodes = Math.max(
            1,
            (int) Math.floor(pathingMob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16.0D)
        );
        navigation.setMaxVisitedNodesMultiplier(Math.min(1.0F, (float) maxVisitedNodes / defaultMaxVisitedNodes));
    }

    /**
     * Keeps the check to what the mob can actually cross. If either node evaluator is missing,
     * only the float flag is copied.
     */
    private static void copyNavigationSettings(PathNavigation sourceNavigation, PathNavigation targetNavigation) {
        if (sourceNavigation == null || targetNavigation == null) {
            return;
        }

        targetNavigation.setCanFloat(sourceNavigation.canFloat());

        NodeEvaluator sourceEvaluator = sourceNavigation.getNodeEvaluator();
        NodeEvaluator targetEvaluator = targetNavigation.getNodeEvaluator();
        if (sourceEvaluator == null || targetEvaluator == null) {
            return;
        }

        targetEvaluator.setCanPassDoors(sourceEvaluator.canPassDoors());
        targetEvaluator.setCanOpenDoors(sourceEvaluator.canOpenDoors());
        targetEvaluator.setCanWalkOverFences(sourceEvaluator.canWalkOverFences());
    }

    /**
     * Lets the capped path call hand over an entity target together with a maximum search
     * distance.
     */
    private interface BoundedPathNavigation {
        Path createBoundedPath(Entity target, int accuracy, float maxSearchDistance);
    }

    private static final class BoundedBaseCombatNavigation extends BaseCombatNavigation implements BoundedPathNavigation {
        private BoundedBaseCombatNavigation(Mob pathingMob) {
            super(pathingMob, pathingMob.level());
        }

        @Override
        public Path createBoundedPath(Entity target, int accuracy, float maxSearchDistance) {
            // Uses the same region offset of 16 and upward offset as the vanilla entity overload,
            // and adds the caller's distance cap.
            return this.createPath(Set.of(target.blockPosition()), 16, true, accuracy, maxSearchDistance);
        }
    }

    private static final class BoundedGroundPathNavigation extends GroundPathNavigation implements BoundedPathNavigation {
        private BoundedGroundPathNavigation(Mob pathingMob) {
            super(pathingMob, pathingMob.level());
        }

        @Override
        public Path createBoundedPath(Entity target, int accuracy, float maxSearchDistance) {
            // Same search as the combat variant, for mobs that fall back to ground navigation.
            return this.createPath(Set.of(target.blockPosition()), 16, true, accuracy, maxSearchDistance);
        }
    }
}
