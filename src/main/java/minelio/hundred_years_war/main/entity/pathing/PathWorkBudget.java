/*
 * Meters the work of a single search in weighted units, where each node or probe costs at least 2,
 * optionally mirroring every charge into a shared GROUP-lane scope of PathingBudget. Callers check
 * nodeCapacity, probeRemaining or hasNodes, then charge. Because it opens a scope, the instance
 * must be closed, and nested scopes must close in order.
 */
package minelio.hundred_years_war.main.entity.pathing;

import net.minecraft.world.level.Level;

/**
 * Per-search node and probe budget, allowing one repair, optionally also charged against the
 * shared per-level GROUP lane.
 */
final class PathWorkBudget implements AutoCloseable {
    private final PathingBudget.Scope shared; private long remainingWork; private int remainingProbe; private int nodeSteps, probeSteps; private boolean repaired;
    /**
     * Doubling nodesPerTick matches the minimum weight of 2 per node; for example, 10 nodes gives
     * 20 units.
     */
    PathWorkBudget(Level level, int nodesPerTick, int probesPerTick) { this.shared = PathingBudget.open(level, PathingBudget.Lane.GROUP); this.remainingWork = Math.max(1, nodesPerTick) * 2L; this.remainingProbe = Math.max(0, probesPerTick); }
    PathWorkBudget(int nodesPerTick, int probesPerTick) { this.shared = null; this.remainingWork = Math.max(1, nodesPerTick) * 2L; this.remainingProbe = Math.max(0, probesPerTick); }
    boolean hasNodes() { return remainingWork > 0L && (shared == null || shared.available()); }
    @Override public void close() { if (shared != null) shared.close(); }
    int nodeSteps() { return nodeSteps; }
    int probeSteps() { return probeSteps; }
    /**
     * Each probe costs 2 units, so the probe count is limited both by its own counter and by half
     * the remaining work.
     */
    int probeRemaining() { int local = (int) Math.min(remainingProbe, remainingWork / 2L); return shared == null ? local : Math.min(local, shared.capacity(2L)); }
    /**
     * For example, with 20 units left, weight 3 allows 6 nodes; weight 25 gives 0, but the first
     * node of a search is still allowed so that progress is made, and charging it floors the work
     * at 0.
     */
    int nodeCapacity(long weightedNodes) { if (!hasNodes()) return 0; long local = remainingWork / Math.max(2L, weightedNodes); if (local == 0L) return nodeSteps == 0 ? 1 : 0; return (int) Math.min(shared == null ? Integer.MAX_VALUE : shared.capacity(weightedNodes), local); }
    boolean takeNode(long weightedNodes) { if (nodeCapacity(weightedNodes) == 0) return false; chargeNodes(1, weightedNodes); return true; }
    void chargeNodes(int nodes, long total) { if (nodes <= 0) return; if (shared != null) shared.charge(nodes, total); remainingWork = Math.max(0L, remainingWork - nodes * Math.max(2L, total)); nodeSteps += nodes; }
    void chargeProbe(int probes) { remainingProbe = Math.max(0, remainingProbe - Math.max(0, probes)); probeSteps += Math.max(0, probes); if (shared != null) shared.charge(probes, 2L); remainingWork = Math.max(0L, remainingWork - Math.max(0, probes) * 2L); }
    /**
     * Allowed at most once per budget; with a shared scope it also has to take one unit of weight
     * 2 from that scope.
     */
    boolean takeRepair() { if (repaired || shared != null && !shared.take(2L)) return false; return repaired = true; }
}
