/*
 * Keeps, for each level, gates by UUID plus a bucket for each 16x16 chunk column their envelope
 * touches, so spatial queries only test nearby gates. Entries hold weak references, and stale
 * entries are dropped on periodic sweeps in add and whenever a query reaches them. The movement
 * helpers build on query: fixed frame boxes always block, while the panel blocks depending on
 * breach permission, friendliness and the gate's progress. add, remove and query are synchronized
 * on the class.
 */
package minelio.hundred_years_war.main.entity.entities.gate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/** Per-level chunk index of castle gates, with collision checks that treat the fixed frame separately from the moving panel. */
public final class GateIndex {
    /**
     * Weak keys let a level's index be collected once the level is otherwise unreachable.
     */
    private static final Map<Level, Index> LEVELS = new WeakHashMap<>();

    /**
     * chunks records the keys the entry was bucketed under, so removal clears exactly those
     * buckets without recomputing them.
     */
    private record Entry(UUID id, WeakReference<CastleGateEntity> reference, AABB bounds, List<Long> chunks) {}
    private static final class Index {
        final Map<UUID, Entry> entries = new HashMap<>();
        final Map<Long, Set<Entry>> chunks = new HashMap<>();
        long lastCleanup = Long.MIN_VALUE;
        void remove(Entry entry) {
            entries.remove(entry.id());
            // Empty buckets are deleted, so the chunk map only holds occupied columns.
            for (long key : entry.chunks()) { Set<Entry> bucket = chunks.get(key); if (bucket != null) { bucket.remove(entry); if (bucket.isEmpty()) chunks.remove(key); } }
        }
    }
    private GateIndex() {}
    /**
     * Puts chunk X in the high 32 bits and chunk Z in the low 32; masking Z stops a negative Z
     * from sign-extending over X. Example: (1,-1) gives 0x1_FFFF_FFFF.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFF_FFFFL); }

    public static synchronized void add(CastleGateEntity gate) {
        Index index = LEVELS.computeIfAbsent(gate.level(), ignored -> new Index());
        // 每 100 刻最多清理一次失效条目。
        long now = gate.level().getGameTime();
        // The lastCleanup check makes several adds in one tick sweep only once.
        if (index.lastCleanup != now && now % 100 == 0) {
            index.lastCleanup = now;
            // Iterates a copy because index.remove changes entries.
            for (Entry entry : new ArrayList<>(index.entries.values())) {
                CastleGateEntity existing = entry.reference().get();
                if (existing == null || existing.isRemoved()) index.remove(entry);
            }
        }
        Entry old = index.entries.get(gate.getUUID());
        AABB bounds = gate.geometry().envelope();
        // Re-adding the same live instance with an unchanged envelope does nothing. A changed
        // envelope, or a different instance under the same UUID, is bucketed again.
        if (old != null && old.reference().get() == gate && old.bounds().equals(bounds)) return;
        if (old != null) index.remove(old);
        List<Long> chunks = new ArrayList<>();
        // The coordinate is floored before the shift, so negative positions land in the right
        // chunk. Example: x = -0.5 floors to -1, which gives chunk -1.
        for (int x = Mth.floor(bounds.minX) >> 4; x <= Mth.floor(bounds.maxX) >> 4; x++)
            for (int z = Mth.floor(bounds.minZ) >> 4; z <= Mth.floor(bounds.maxZ) >> 4; z++) chunks.add(key(x, z));
        Entry entry = new Entry(gate.getUUID(), new WeakReference<>(gate), bounds, List.copyOf(chunks));
        index.entries.put(entry.id(), entry);
        for (long key : chunks) index.chunks.computeIfAbsent(key, ignored -> new HashSet<>()).add(entry);
    }

    public static synchronized void remove(CastleGateEntity gate) {
        Index index = LEVELS.get(gate.level());
        if (index == null) return;
        Entry entry = index.entries.get(gate.getUUID());
        // Removes only when the stored reference is this instance, so an old instance cannot evict
        // a newer gate with the same UUID.
        if (entry != null && entry.reference().get() == gate) index.remove(entry);
    }

    public static synchronized List<CastleGateEntity> query(Level level, AABB box) {
        Index index = LEVELS.get(level);
        if (index == null || index.entries.isEmpty()) return List.of();
        int x0 = Mth.floor(box.minX) >> 4, x1 = Mth.floor(box.maxX) >> 4;
        int z0 = Mth.floor(box.minZ) >> 4, z1 = Mth.floor(box.maxZ) >> 4;
        Set<Entry> candidates = new HashSet<>();
        // Boxes covering more than 256 chunk columns (e.g. 17x17) scan every entry instead of the
        // buckets; the long cast keeps the product from overflowing.
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 256) candidates.addAll(index.entries.values());
        else for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) { Set<Entry> bucket = index.chunks.get(key(x, z)); if (bucket != null) candidates.addAll(bucket); }
        List<CastleGateEntity> result = new ArrayList<>();
        for (Entry entry : candidates) {
            CastleGateEntity gate = entry.reference().get();
            // Dead gates found here are pruned, which is possible mid-loop because candidates is a
            // separate set. The test uses the stored envelope, not the gate's parts.
            if (gate == null || gate.isRemoved()) index.remove(entry); else if (entry.bounds().intersects(box)) result.add(gate);
        }
        return result;
    }

    @Nullable
    public static EntityHitResult clip(Level level, Vec3 from, Vec3 to) {
        // AABB.intersects uses strict comparisons, so the tiny inflation lets a segment that is
        // flat on some axis still match an envelope.
        AABB region = new AABB(from, to).inflate(1.0E-7);
        EntityHitResult closest = null; double distance = Double.MAX_VALUE;
        for (CastleGateEntity gate : query(level, region)) {
            // Among the gates, the hit nearest to from by squared distance wins.
            Vec3 point = gate.getBoundingBox().clip(from, to).orElse(null);
            if (point != null && from.distanceToSqr(point) < distance) { distance = from.distanceToSqr(point); closest = new EntityHitResult(gate, point); }
        }
        return closest;
    }
    public static boolean blocksSight(Level level, Vec3 from, Vec3 to) { return clip(level, from, to) != null; }

    public static List<AABB> pathObstacles(Entity mover, AABB region) { return pathObstacles(mover, region, false); }

    public static List<AABB> pathObstacles(Entity mover, AABB region, boolean allowGateBreach) {
        List<AABB> result = new ArrayList<>();
        for (CastleGateEntity gate : query(mover.level(), region)) {
            // Frames are added for every gate, even when the mover may breach it.
            result.addAll(gate.geometry().frame());
            boolean mayBreach = allowGateBreach
                && mover instanceof BaseCombatEntity unit
                && gate.canBeBreachedBy(unit);
            if (mayBreach) continue;
            // Friendly movers plan against the fully raised panel, and everyone else against the
            // panel's current position.
            float pathProgress = gate.isFriendly(mover) ? 1f : gate.getProgress();
            result.add(gate.geometry().panel(pathProgress));
        }
        return result;
    }

    /** Checks the body only against fixed gate frames. */
    public static boolean frameBlocksPosition(Level level, AABB body) {
        // Widens the body only horizontally by .02; its vertical extent stays the same.
        AABB clearance = body.inflate(.02, 0, .02);
        for (CastleGateEntity gate : query(level, clearance)) for (AABB frame : gate.geometry().frame()) if (frame.intersects(clearance)) return true;
        return false;
    }

    /** Checks a move only against fixed gate frames, ignoring the panel. */
    public static boolean frameBlocksMovement(Level level, Vec3 from, Vec3 to, double radius, double height) {
        // The region covers the body swept from from to to: widened by the radius plus a margin,
        // and reaching height above the higher Y.
        double halfWidth = radius + .02;
        AABB region = new AABB(Math.min(from.x, to.x) - halfWidth, Math.min(from.y, to.y), Math.min(from.z, to.z) - halfWidth,
            Math.max(from.x, to.x) + halfWidth, Math.max(from.y, to.y) + height, Math.max(from.z, to.z) + halfWidth);
        for (CastleGateEntity gate : query(level, region)) {
            for (AABB frame : gate.geometry().frame()) if (blocksMovement(frame, from, to, radius, height)) return true;
        }
        return false;
    }

    public static boolean blocksPosition(Entity mover, AABB body) { return blocksPosition(mover, body, false); }

    public static boolean blocksPosition(Entity mover, AABB body, boolean allowGateBreach) {
        AABB clearance = body.inflate(.02, 0, .02);
        for (AABB obstacle : pathObstacles(mover, clearance, allowGateBreach)) if (obstacle.intersects(clearance)) return true;
        return false;
    }

    public static boolean blocksMovement(Entity mover, Vec3 from, Vec3 to, double radius, double height) {
        return blocksMovement(mover, from, to, radius, height, false);
    }

    public static boolean blocksMovement(Entity mover, Vec3 from, Vec3 to, double radius, double height, boolean allowGateBreach) {
        double halfWidth = radius + .02;
        AABB region = new AABB(Math.min(from.x, to.x) - halfWidth, Math.min(from.y, to.y), Math.min(from.z, to.z) - halfWidth,
            Math.max(from.x, to.x) + halfWidth, Math.max(from.y, to.y) + height, Math.max(from.z, to.z) + halfWidth);
        for (AABB obstacle : pathObstacles(mover, region, allowGateBreach)) {
            if (blocksMovement(obstacle, from, to, radius, height)) return true;
        }
        return false;
    }

    /** Group variant: gate permissions may differ between the movers. */
    public static boolean blocksMovement(List<? extends Entity> movers, Vec3 from, Vec3 to, double radius, double height) {
        return blocksMovement(movers, from, to, radius, height, false);
    }

    /** A group may pass a breachable gate only when every unit may breach it. */
    public static boolean blocksMovement(List<? extends Entity> movers, Vec3 from, Vec3 to, double radius, double height,
                                         boolean allowGateBreach) {
        // With no movers there is no level to query, so nothing blocks.
        if (movers.isEmpty()) return false;
        double halfWidth = radius + .02;
        AABB region = new AABB(Math.min(from.x, to.x) - halfWidth, Math.min(from.y, to.y), Math.min(from.z, to.z) - halfWidth,
            Math.max(from.x, to.x) + halfWidth, Math.max(from.y, to.y) + height, Math.max(from.z, to.z) + halfWidth);
        for (CastleGateEntity gate : query(movers.get(0).level(), region)) {
            GateGeometry geometry = gate.geometry();
            // Frames block the group before any permission is checked.
            for (AABB frame : geometry.frame()) if (blocksMovement(frame, from, to, radius, height)) return true;
            // Skips the panel only if every mover is a combat unit allowed to breach this gate.
            if (allowGateBreach && movers.stream().allMatch(mover -> mover instanceof BaseCombatEntity unit && gate.canBeBreachedBy(unit))) continue;
            // A fully raised panel still blocks everyone it overlaps, whatever their side.
            if (blocksMovement(geometry.panel(1f), from, to, radius, height)) return true;
            // The current panel blocks if at least one mover is not friendly, so one hostile
            // member halts the whole group at a closed gate.
            if (blocksMovement(geometry.panel(gate.getProgress()), from, to, radius, height)
                && movers.stream().anyMatch(mover -> !gate.isFriendly(mover))) return true;
        }
        return false;
    }

    /** Formation variant that caches each gate's group permissions for the current tick. */
    public static final class FormationAccess {
        /**
         * Group friendliness and breach rights for one gate, each true only if true for every
         * member.
         */
        private record Access(boolean friendly, boolean breach) {}
        private final List<? extends Entity> members;
        private final Map<UUID, Access> access = new HashMap<>();
        /**
         * Game time for which the cached access is valid; starting at Long.MIN_VALUE forces a
         * reset on the first call.
         */
        private long tick = Long.MIN_VALUE;

        public FormationAccess(List<? extends Entity> members) {
            this.members = List.copyOf(members);
        }

        public boolean blocksMovement(Vec3 from, Vec3 to, double radius, double height, boolean allowBreach) {
            if (members.isEmpty()) return false;
            Level level = members.get(0).level();
            // Clearing the cache when game time changes means a change in a gate's permissions
            // takes effect on the next tick.
            if (tick != level.getGameTime()) {
                tick = level.getGameTime();
                access.clear();
            }
            double halfWidth = radius + .02;
            AABB region = new AABB(Math.min(from.x, to.x) - halfWidth, Math.min(from.y, to.y), Math.min(from.z, to.z) - halfWidth,
                Math.max(from.x, to.x) + halfWidth, Math.max(from.y, to.y) + height, Math.max(from.z, to.z) + halfWidth);
            for (CastleGateEntity gate : query(level, region)) {
                GateGeometry geometry = gate.geometry();
                for (AABB frame : geometry.frame()) if (GateIndex.blocksMovement(frame, from, to, radius, height)) return true;
                // Group permission holds only if it holds for every member.
                Access permission = access.computeIfAbsent(gate.getUUID(), ignored -> {
                    boolean groupFriendly = true, groupBreach = true;
                    for (Entity entity : members) {
                        groupFriendly &= gate.isFriendly(entity);
                        groupBreach &= entity instanceof BaseCombatEntity unit && gate.canBeBreachedBy(unit);
                    }
                    return new Access(groupFriendly, groupBreach);
                });
                if (allowBreach && permission.breach()) continue;
                if (GateIndex.blocksMovement(geometry.panel(1f), from, to, radius, height)) return true;
                // Same rule as the static group variant: the current panel blocks unless every
                // member is friendly.
                if (!permission.friendly() && GateIndex.blocksMovement(geometry.panel(gate.getProgress()), from, to, radius, height)) return true;
            }
            return false;
        }
    }

    public static boolean blocksMovement(AABB obstacle, Vec3 from, Vec3 to, double radius, double height) {
        // Grows the obstacle by radius plus .02 on each horizontal side, and shifts it down by the
        // body height, so a feet point at y overlaps when y lies between minY - height and maxY.
        // The 1.0E-4 trims keep a body standing exactly on top, or fitting exactly underneath,
        // clear. Example: obstacle maxY 3, feet at 3 are not contained.
        AABB expanded = new AABB(obstacle.minX - radius - .02, obstacle.minY - height + 1.0E-4, obstacle.minZ - radius - .02,
            obstacle.maxX + radius + .02, obstacle.maxY - 1.0E-4, obstacle.maxZ + radius + .02);
        // contains(to) catches moves that end inside; clip catches moves that pass through.
        return expanded.contains(to) || expanded.clip(from, to).isPresent();
    }
}
