/*
 * Checks whether a square march footprint of side preferred, anchored at a block, can be stood on
 * as a whole by splitting it into sub-cells the width of one mounted member and flood-filling
 * them. fits is the entry point: it checks the shape rules, then calls check, which requires
 * loaded chunks and a standable centre before calling fitsFootprint. Results are cached per anchor
 * and reference height. When terrain dependencies are attached, the terrain reads made during a
 * check are stored with the answer and replayed on cache hits, so callers see the same reads
 * whether or not the answer was cached.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

final class MarchCorridorClearance {
    private final ServerLevel level;
    private final BaseCombatEntity representative;
    private final MarchTraversalProfile profile;
    private final MarchPhysicalAccess access;
    private final int preferred;
    /**
     * Both maps are keyed by the same Probe and must be cleared together, since a cached answer
     * with no stored reads would replay nothing on a hit.
     */
    private final Map<Probe, Boolean> answers = new HashMap<>();
    private final Map<Probe, long[]> answerReads = new HashMap<>();
    /**
     * Stays null until observeTerrain is called; while null, no surface observations are recorded
     * and no reads are captured or replayed.
     */
    private PathTerrainDependencies terrainDependencies;
    void observeTerrain(PathTerrainDependencies dependencies) {
        this.terrainDependencies = dependencies; access.observeTerrain(dependencies);
    }

    MarchCorridorClearance(ServerLevel level, List<BaseCombatEntity> members,
            BaseCombatEntity representative, MarchTraversalProfile profile, int preferred) {
        this.level = level; this.representative = representative; this.profile = profile; this.preferred = preferred;
        access = new MarchPhysicalAccess(level, members, profile);
    }

    /**
     * Must be called whenever the terrain may have changed, or fits keeps returning stale answers.
     */
    void clearTerrainAnswers() { answers.clear(); answerReads.clear(); }

    /**
     * Uses the horizontal midpoint of the preferred square, so preferred 3 puts the centre 1.5
     * blocks from the anchor on both axes, then snaps it to the surface.
     */
    Vec3 center(BlockPos anchor, double startY) {
        return floor(new Vec3(anchor.getX() + preferred * 0.5D, startY, anchor.getZ() + preferred * 0.5D));
    }

    private Vec3 floor(Vec3 loose) {
        // The observation is recorded before the surface lookup so the dependency tracker knows
        // which surface query this result came from.
        if (terrainDependencies != null) terrainDependencies.observeSurface(loose, profile.physicalWidth(),
                profile.physicalHeight(), profile.stepHeight(), profile.fallDistance());
        return MarchClearance.surfacePosition(level, representative, loose, profile.physicalWidth(),
                profile.physicalHeight(), profile.stepHeight(), profile.fallDistance());
    }

    /**
     * Tries anchors that keep the larger footprint roughly centred on the boss block. Offsets run
     * from slack/2 to (slack+1)/2 on each axis: model 3, mounted 1 gives slack 2 and the single
     * offset (-1, -1), while slack 3 gives offsets 1 and 2, or four candidates. The first non-null
     * result of feetFor wins.
     */
    static BlockPos chooseAnchor(BlockPos boss, int mounted, int model,
            Function<BlockPos, BlockPos> feetFor) {
        int slack = model - mounted;
        for (int x = slack / 2; x <= (slack + 1) / 2; x++) {
            for (int z = slack / 2; z <= (slack + 1) / 2; z++) {
                BlockPos candidate = feetFor.apply(boss.offset(-x, 0, -z));
                if (candidate != null) return candidate;
            }
        }
        return null;
    }

    boolean fits(BlockPos anchor, double referenceY) {
        // The footprint must be strictly larger than one member and an exact multiple of its
        // width. For example, width 1 with preferred 3 passes, and width 2 with preferred 3 is
        // rejected before any caching.
        if (preferred <= profile.width() || preferred % profile.width() != 0) return false;
        Probe probe = new Probe(anchor, referenceY);
        Boolean cached = answers.get(probe);
        if (cached != null && (terrainDependencies == null || answerReads.containsKey(probe))) {
            // Replaying the reads recorded on the first computation keeps dependency tracking
            // complete even though check is skipped.
            if (terrainDependencies != null) terrainDependencies.replayReads(answerReads.get(probe));
            return cached;
        }
        boolean result = terrainDependencies == null ? check(anchor, referenceY)
                : terrainDependencies.captureReads(() -> check(anchor, referenceY),
                reads -> answerReads.put(probe, reads));
        answers.put(probe, result);
        return result;
    }

    private boolean check(BlockPos anchor, double referenceY) {
        // Every chunk touched by the footprint (plus a one-block margin) must already be loaded.
        for (int x = (anchor.getX() - 1) >> 4; x <= (anchor.getX() + preferred) >> 4; x++) {
            // The shift by 4 turns block coordinates into chunk coordinates. For example, anchor x
            // 15 with preferred 3 spans blocks 14 to 18, which is chunks 0 to 1.
            for (int z = (anchor.getZ() - 1) >> 4; z <= (anchor.getZ() + preferred) >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        // This is a cheap early rejection using the whole group's physical access before the
        // per-cell flood fill.
        if (!access.standable(center(anchor, referenceY))) return false;
        return fitsFootprint(anchor, referenceY, profile.width(), preferred, this::floor,
                candidate -> access.terrainStandable(candidate, profile.width(), profile.height()), access::connects);
    }

    // Flood-fills the footprint's sub-cells from the middle one; it fits only if every cell is reachable.
    static boolean fitsFootprint(BlockPos anchor, double referenceY, int mounted, int model,
            UnaryOperator<Vec3> floor,
            Predicate<Vec3> standable,
            BiPredicate<Vec3, Vec3> connects) {
        // count is the number of sub-cells per side and center is the lower middle index. count 3
        // gives center 1, and count 2 gives center 0.
        int count = model / mounted;
        Vec3[][] feet = new Vec3[count][count];
        int center = (count - 1) / 2;
        Vec3 centerFeet = floor.apply(new Vec3(anchor.getX() + (center + 0.5D) * mounted,
                referenceY, anchor.getZ() + (center + 0.5D) * mounted));
        if (!standable.test(centerFeet)) return false;
        feet[center][center] = centerFeet;
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{center, center});
        int reached = 1;
        int[][] neighbors = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            int[] cell = queue.removeFirst();
            Vec3 current = feet[cell[0]][cell[1]];
            for (int[] neighbor : neighbors) {
                int nx = cell[0] + neighbor[0], nz = cell[1] + neighbor[1];
                if (nx < 0 || nx >= count || nz < 0 || nz >= count || feet[nx][nz] != null) continue;
                // Each neighbour is snapped to the surface starting from its parent's height, so
                // the fill follows slopes cell by cell instead of from one fixed level.
                Vec3 target = floor.apply(new Vec3(anchor.getX() + (nx + 0.5D) * mounted,
                        current.y, anchor.getZ() + (nz + 0.5D) * mounted));
                // A cell counts only if it is standable and reachable from the cell it was found
                // from, so an isolated standable patch does not count.
                if (standable.test(target) && connects.test(current, target)) {
                    feet[nx][nz] = target; reached++; queue.add(new int[]{nx, nz});
                }
            }
        }
        // Every cell must be reached, which is count squared in total.
        return reached == count * count;
    }

    private record Probe(BlockPos anchor, double referenceY) {
    }
}
