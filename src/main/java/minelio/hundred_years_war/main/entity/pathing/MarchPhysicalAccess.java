/*
 * Answers whether a formation can stand at a point and travel between two points, testing each
 * distinct kind of body in it against terrain and against gates. The constructor keeps one
 * representative per combination of unit class, collision body class, native floating, in-water
 * state and, outside the mod's own package, the unit's UUID. Each query first reports what it
 * inspects to an optional PathTerrainDependencies set through observeTerrain, then runs its
 * checks. The static connects holds the sampling logic with its checks passed in, so other
 * predicates can drive it.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;

/** Executable route feasibility from the same permitted representative bodies and real motion sweep. */
final class MarchPhysicalAccess {
    private final ServerLevel level;
    private final MarchTraversalProfile profile;
    private final List<BaseCombatEntity> representatives;
    private final GateIndex.FormationAccess gates;
    /**
     * Null until observeTerrain is called; while null, queries record nothing.
     */
    @Nullable private PathTerrainDependencies terrainDependencies;

    void observeTerrain(PathTerrainDependencies dependencies) {
        terrainDependencies = dependencies;
    }

    /**
     * Members with equal keys are treated as interchangeable for terrain tests; the UUID part
     * gives each unit from another package its own representative.
     */
    private record TerrainKey(Class<?> unitClass, Class<?> collisionClass, boolean aerialNative,
                              boolean boatDriven, @Nullable UUID privateIdentity) {}

    MarchPhysicalAccess(ServerLevel level, List<BaseCombatEntity> accepted, MarchTraversalProfile profile) {
        this.level = level;
        this.profile = profile;
        gates = new GateIndex.FormationAccess(accepted);
        Map<TerrainKey, BaseCombatEntity> unique = new LinkedHashMap<>();
        for (BaseCombatEntity member : accepted) {
            Entity collider = member.getCollisionSizeTarget();
            // Without a separate collision target the member's own body is the collider.
            if (collider == null) collider = member;
            unique.putIfAbsent(new TerrainKey(member.getClass(), collider.getClass(),
                    MarchFollowConstraint.nativeFloats(member.getNavigation().getNodeEvaluator()), collider.isInWater(),
                    member.getClass().getName().startsWith("minelio.hundred_years_war.") ? null : member.getUUID()), member);
        }
        // Kept in first-seen order, so representatives.get(0), used by surface, is the first
        // accepted member of its kind.
        representatives = List.copyOf(unique.values());
    }

    /**
     * The observation is recorded before any early return. An empty formation is never standable;
     * otherwise every representative must be supported and gates must not block a zero-length move
     * at half the profile width.
     */
    boolean standable(Vec3 support) {
        if (terrainDependencies != null)
            terrainDependencies.observeBody(support, profile.physicalWidth(), profile.physicalHeight());
        if (representatives.isEmpty()) return false;
        for (BaseCombatEntity member : representatives)
            if (!MarchStartConnection.supportedBody(level, member, support,
                    profile.physicalWidth(), profile.physicalHeight())) return false;
        return !gates.blocksMovement(support, support, profile.physicalWidth() * 0.5,
                profile.physicalHeight(), false);
    }

    /**
     * Records the anchored footprint one block taller than height, then also requires surface
     * clearance for every representative at that width and height.
     */
    boolean terrainStandable(Vec3 support, int width, int height) {
        if (terrainDependencies != null) {
            terrainDependencies.observeFootprint(MarchPathSearch.anchor(support, width),
                    width, height + 1);
        }
        if (!standable(support)) return false;
        for (BaseCombatEntity member : representatives)
            if (!MarchClearance.standableAtSurface(level, member, support, width, height))
                return false;
        return true;
    }

    boolean connects(Vec3 from, Vec3 to) {
        double horizontal = from.subtract(to).horizontalDistanceSqr();
        // 9.0 is a squared distance: points more than 3 apart horizontally are never directly
        // connected.
        if (representatives.isEmpty() || horizontal > 9.0) return false;
        if (terrainDependencies != null) {
            terrainDependencies.observeConnection(from, to, profile.physicalWidth(), profile.physicalHeight());
        }
        return connects(from, to, this::standable, this::surface, this::sweeps, this::connectsStep);
    }

    /**
     * Snaps a point to walkable ground using only the first representative; an empty formation
     * returns the candidate unchanged.
     */
    Vec3 surface(Vec3 candidate) {
        if (representatives.isEmpty()) return candidate;
        if (terrainDependencies != null) {
            terrainDependencies.observeSurface(candidate, profile.physicalWidth(), profile.physicalHeight(),
                    profile.stepHeight(), profile.fallDistance());
        }
        return MarchClearance.surfacePosition(level, representatives.get(0), candidate,
                profile.physicalWidth(), profile.physicalHeight(), profile.stepHeight(), profile.fallDistance());
    }

    /**
     * Samples four points per block, at least one: a horizontal distance of 2 gives 8 steps. On a
     * flat pair whose every sample is standable, one sweep decides; if a sample fails, it falls
     * through to the stepwise walk.
     */
    static boolean connects(Vec3 from, Vec3 to, Predicate<Vec3> standable, UnaryOperator<Vec3> surface,
                            BiPredicate<Vec3, Vec3> sweeps, BiPredicate<Vec3, Vec3> connectsStep) {
        double horizontal = from.subtract(to).horizontalDistanceSqr();
        if (horizontal > 9.0) return false;
        int samples = Math.max(1, (int) Math.ceil(Math.sqrt(horizontal) * 4.0));
        if (Math.abs(from.y - to.y) < 1.0E-4) {
            boolean planar = true;
            for (int i = 0; i <= samples; i++) {
                if (!standable.test(from.lerp(to, (double) i / samples))) {
                    planar = false;
                    break;
                }
            }
            if (planar) return sweeps.test(from, to);
        }
        // Intermediate points are snapped by surface from the previous point's height, the last
        // point is exactly to, and each pair must pass connectsStep.
        Vec3 previous = from;
        for (int index = 1; index <= samples; index++) {
            Vec3 next;
            if (index == samples) {
                next = to;
            } else {
                Vec3 ground = from.lerp(to, (double) index / samples);
                next = surface.apply(new Vec3(ground.x, previous.y, ground.z));
            }
            if (!connectsStep.test(previous, next)) return false;
            previous = next;
        }
        return true;
    }

    /**
     * Every representative's body must sweep from start to end, then the gates must allow the same
     * move.
     */
    private boolean sweeps(Vec3 start, Vec3 end) {
        for (BaseCombatEntity member : representatives)
            if (!MarchStartConnection.sweep(level, member, start, end,
                    profile.physicalWidth(), profile.physicalHeight())) return false;
        return !gates.blocksMovement(start, end, profile.physicalWidth() * 0.5, profile.physicalHeight(), false);
    }

    /**
     * A flat step needs both ends standable and a sweep. Otherwise every representative must
     * connect, then gates are checked on three legs: up at start to the higher end's height,
     * across at that height, then down to end. Example: start y 64, end y 65 rises to 65 at start,
     * crosses at 65, and its last leg has no height change.
     */
    private boolean connectsStep(Vec3 start, Vec3 end) {
        if (Math.abs(start.y - end.y) < 1.0E-4)
            return standable(start) && standable(end) && sweeps(start, end);
        if (!MarchStartConnection.connects(level, representatives, start, end,
                profile.physicalWidth(), profile.physicalHeight(), profile.stepHeight(), profile.fallDistance()))
            return false;
        double roofHeight = Math.max(start.y, end.y);
        Vec3 startRoof = new Vec3(start.x, roofHeight, start.z);
        Vec3 endRoof = new Vec3(end.x, roofHeight, end.z);
        double halfWidth = profile.physicalWidth() * 0.5;
        return !gates.blocksMovement(start, startRoof, halfWidth, profile.physicalHeight(), false)
                && !gates.blocksMovement(startRoof, endRoof, halfWidth, profile.physicalHeight(), false)
                && !gates.blocksMovement(endRoof, end, halfWidth, profile.physicalHeight(), false);
    }
}
