/*
 * Queues the cannon mounts on one side of a ship and releases them one per interval, sharing one
 * aim point and optional broadside correction across every shot. Callers start a salvo, then poll
 * next with the current tick. They fire the returned mount and then call fired, which advances the
 * queue and schedules the following gun. save and load carry the remaining queue, aim, correction
 * and pending delay across a reload.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Queue of the cannons of one broadside, fired one after another, with persistence. */
final class NavyCannonSalvo {
    /**
     * One pending shot: an index into the profile's mount list, the salvo's aim point, and the
     * correction to apply, or null.
     */
    record Shot(int mount, Vec3 aim, @Nullable CarrackBroadside.Correction correction) {}

    private final ArrayDeque<Integer> guns = new ArrayDeque<>();
    private Vec3 aim = Vec3.ZERO;
    @Nullable private CarrackBroadside.Correction correction;
    /**
     * An absolute tick compared with the now value that callers pass in. It is not a delay.
     */
    private int nextTick;
    private int interval;

    boolean isEmpty() {
        return this.guns.isEmpty();
    }

    boolean start(List<NavyCombatProfile.Mount> mounts,
                  float side,
                  Vec3 target,
                  @Nullable CarrackBroadside.Correction adjustment,
                  int now,
                  int cadence) {
        // A running salvo is never replaced, and a NaN or infinite target is refused before
        // anything is queued.
        if (!isEmpty() || !finite(target)) {
            return false;
        }
        // Keeps only mounts whose yaw equals side exactly and orders them by descending z, so the
        // largest-z mount fires first. For example, in ENGLISH_CARRACK with side 90, the mount at
        // z 153.066/16 leads.
        List<Integer> order = IntStream.range(0, mounts.size())
            .boxed()
            .filter(index -> mounts.get(index).yaw() == side)
            .sorted(Comparator.comparingDouble((Integer index) -> mounts.get(index).position().z).reversed())
            .toList();
        if (order.isEmpty()) {
            return false;
        }
        this.guns.addAll(order);
        this.aim = target;
        this.correction = adjustment;
        // A cadence below 1 is raised to 1, so two shots never share a tick. Setting nextTick to
        // now makes the first gun ready immediately.
        this.interval = Math.max(1, cadence);
        this.nextTick = now;
        return true;
    }

    @Nullable
    Shot next(int now) {
        // Does not remove the mount. The same Shot comes back on every poll until fired is called.
        return !this.guns.isEmpty() && now >= this.nextTick
            ? new Shot(this.guns.getFirst(), this.aim, this.correction)
            : null;
    }

    void fired(int now) {
        if (this.guns.isEmpty()) {
            throw new IllegalStateException("No pending cannon");
        }
        this.guns.removeFirst();
        // The next gun waits interval ticks from the actual firing tick, so a late shot pushes
        // back the rest.
        this.nextTick = now + this.interval;
        // Clearing after the last gun also resets aim and correction, so a finished salvo leaves
        // no stale target.
        if (this.guns.isEmpty()) {
            clear();
        }
    }

    void clear() {
        this.guns.clear();
        this.aim = Vec3.ZERO;
        this.correction = null;
        this.nextTick = 0;
    }

    CompoundTag save(int now) {
        CompoundTag tag = new CompoundTag();
        // An empty salvo saves an empty tag. load reads Guns as empty and restores nothing.
        if (this.guns.isEmpty()) {
            return tag;
        }
        tag.putIntArray("Guns", this.guns.stream().mapToInt(Integer::intValue).toArray());
        tag.putDouble("X", this.aim.x);
        tag.putDouble("Y", this.aim.y);
        tag.putDouble("Z", this.aim.z);
        // Saves the remaining wait, clamped to 0..interval, rather than the absolute tick, so load
        // can rebase it on its own now. For example, nextTick 105 at now 103 with interval 3 saves
        // 2.
        tag.putInt("Delay", Math.max(0, Math.min(this.interval, this.nextTick - now)));
        if (this.correction != null) {
            tag.putDouble("Yaw", this.correction.yawDegrees());
            tag.putDouble("Elevation", this.correction.elevationDegrees());
        }
        return tag;
    }

    /**
     * Restores only if every check passes. A bad or duplicate index, mixed sides, a non-finite aim
     * or an unusable correction leaves the salvo cleared rather than partly restored.
     */
    void load(CompoundTag tag, List<NavyCombatProfile.Mount> mounts, boolean broadside, int now, int cadence) {
        clear();
        int[] saved = tag.getIntArray("Guns");
        // More saved guns than mounts would need a duplicate, so that case is rejected early.
        if (saved.length == 0 || saved.length > mounts.size()) {
            return;
        }
        Vec3 target = new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        if (!finite(target)) {
            return;
        }
        Set<Integer> seen = new HashSet<>();
        Float side = null;
        for (int index : saved) {
            if (index < 0 || index >= mounts.size() || !seen.add(index)) {
                return;
            }
            float yaw = mounts.get(index).yaw();
            if (side != null && yaw != side) {
                return;
            }
            side = yaw;
        }
        CarrackBroadside.Correction adjustment = null;
        // For broadside ships the correction is mandatory and must produce a launch velocity for a
        // unit forward direction. For other ships any saved correction is ignored.
        if (broadside) {
            if (!tag.contains("Yaw", Tag.TAG_ANY_NUMERIC) || !tag.contains("Elevation", Tag.TAG_ANY_NUMERIC)) {
                return;
            }
            adjustment = new CarrackBroadside.Correction(tag.getDouble("Yaw"), tag.getDouble("Elevation"));
            if (CarrackBroadside.launchVelocity(adjustment, new Vec3(0.0, 0.0, 1.0)) == null) {
                return;
            }
        }
        for (int index : saved) {
            this.guns.addLast(index);
        }
        this.aim = target;
        this.correction = adjustment;
        this.interval = Math.max(1, cadence);
        // The saved delay is clamped again against the cadence passed now, so the first restored
        // shot waits at most one interval.
        this.nextTick = now + Math.max(0, Math.min(this.interval, tag.getInt("Delay")));
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }
}
