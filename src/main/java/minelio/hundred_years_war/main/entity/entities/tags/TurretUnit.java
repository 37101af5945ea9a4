/*
 * Contract for units that need a setup countdown before acting as turrets, plus a shared rule for
 * removing stacked turrets. Implementers supply the setup duration, the remaining ticks and a way
 * to start setup. The defaults derive completion and a whole-second duration from those ticks. On
 * the server, a turret overlapping an older one removes itself and drops its scroll item.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public interface TurretUnit {
    int getTurretSetupDurationTicks();

    int getTurretSetupTicksRemaining();

    void startTurretSetup();

    default boolean isTurretSetupComplete() {
        // Zero or any negative remaining count counts as complete.
        return getTurretSetupTicksRemaining() <= 0;
    }

    default int getTurretSetupDurationSeconds() {
        // Rounds ticks up to whole seconds at 20 ticks per second: 21 ticks gives (21 + 19) / 20 =
        // 2, 20 gives 1, 0 gives 0.
        return (getTurretSetupDurationTicks() + 19) / 20;
    }

    /**
     * The oldest turret in an overlapping group remains; newer turrets are
     * converted back to their original scrolls and discarded.
     */
    default boolean dropIfOverlappingOlderTurret() {
        // Only a non-removed BaseCombatEntity on the server is checked; anything else returns
        // false untouched.
        if (!(this instanceof BaseCombatEntity combatEntity)
                || combatEntity.level().isClientSide
                || combatEntity.isRemoved()) {
            return false;
        }
        // A lower entity id counts as older; getEntities leaves out the turret itself, so only
        // other live turret units inside its bounding box count.
        boolean overlapsOlderTurret = !combatEntity.level()
                .getEntities(combatEntity, combatEntity.getBoundingBox(),
                        candidate -> candidate instanceof TurretUnit
                                && !candidate.isRemoved()
                                && candidate.getId() < combatEntity.getId())
                .isEmpty();
        if (!overlapsOlderTurret) {
            return false;
        }
        Item turretItem = combatEntity.getScrollType();
        // A null scroll type still discards the turret, just without dropping an item.
        if (turretItem != null) {
            combatEntity.spawnAtLocation(new ItemStack(turretItem));
        }
        combatEntity.ejectPassengers();
        combatEntity.discard();
        return true;
    }
}
