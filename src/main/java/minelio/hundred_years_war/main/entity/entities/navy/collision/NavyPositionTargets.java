/*
 * Keeps up to two ship-relative targets for a combat unit, one for bombarding and one for
 * unloading. Each tick it projects every anchor into world coordinates, so the unit's world target
 * follows a moving ship. set stores an anchor and writes its first projection to the unit, and
 * tick keeps that projection current. If the unit reports a target that differs from the last
 * projection, the anchor is dropped.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;

public final class NavyPositionTargets {
    /**
     * projected is the last world position written to the unit. restored marks an anchor read from
     * NBT whose projection has not been written yet.
     */
    private static final class Target {
        NavyAnchor anchor;
        Vec3 projected;
        boolean restored;

        void clear() {
            anchor = null;
            projected = null;
            restored = false;
        }
    }

    private final Target bombard = new Target();
    private final Target unload = new Target();

    @Nullable
    public NavyAnchor bombard() {
        return bombard.anchor;
    }

    @Nullable
    public NavyAnchor unload() {
        return unload.anchor;
    }

    /**
     * Forgets only the anchor; the unit keeps whatever target it holds.
     */
    public void clear(boolean unloading) {
        (unloading ? unload : bombard).clear();
    }

    public void clear() {
        bombard.clear();
        unload.clear();
    }

    public boolean set(BaseCombatEntity unit, NavyAnchor anchor, boolean unloading) {
        // Units without the capability for the requested kind get false, and the stored state
        // stays as it was.
        if (unloading ? !(unit instanceof UnloadPassengerable) : !(unit instanceof PositionAttackable)) {
            return false;
        }
        Target state = unloading ? unload : bombard;
        state.anchor = anchor;
        state.restored = false;
        state.projected = anchor.world(unit.level());
        write(unit, unloading, state.projected);
        return true;
    }

    private static void write(BaseCombatEntity unit, boolean unloading, @Nullable Vec3 position) {
        if (unloading && unit instanceof UnloadPassengerable passenger) {
            passenger.setUnloadTarget(position);
        } else if (!unloading && unit instanceof PositionAttackable attacker) {
            attacker.setPositionTarget(position);
        }
    }

    public void tick(BaseCombatEntity unit) {
        update(unit, false, bombard);
        update(unit, true, unload);
    }

    private void update(BaseCombatEntity unit, boolean unloading, Target state) {
        if (state.anchor == null) {
            return;
        }
        Vec3 current = unloading && unit instanceof UnloadPassengerable passenger
                ? passenger.getUnloadTarget()
                : !unloading && unit instanceof PositionAttackable attacker ? attacker.getPositionTarget() : null;
        // A mismatch means something else retargeted the unit, and the anchor is released while
        // the new target stays. For example, the last projection was (10, 64, 5) but the unit now
        // holds (0, 64, 0). Right after load, restored skips this check once, because projected is
        // still null.
        if (!state.restored && !Objects.equals(current, state.projected)) {
            state.clear();
            return;
        }
        state.restored = false;
        Vec3 next = state.anchor.world(unit.level());
        // Writes only on change: a ship that moves from (10, 64, 5) to (12, 64, 5) gets its target
        // rewritten, while a still one does not. Unloading uses updateUnloadTarget rather than
        // setUnloadTarget.
        if (!Objects.equals(next, current)) {
            if (unloading && unit instanceof UnloadPassengerable passenger) {
                passenger.updateUnloadTarget(next);
            } else {
                write(unit, unloading, next);
            }
        }
        state.projected = next;
    }

    /**
     * Only anchors are saved; load marks both kinds restored so that the first tick recomputes
     * their projections.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (bombard.anchor != null) {
            tag.put("Bombard", bombard.anchor.save());
        }
        if (unload.anchor != null) {
            tag.put("Unload", unload.anchor.save());
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        clear();
        bombard.anchor = NavyAnchor.load(tag.getCompound("Bombard"));
        unload.anchor = NavyAnchor.load(tag.getCompound("Unload"));
        bombard.restored = unload.restored = true;
    }
}
