/*
 * Keeps one static, client-side on/off target for the cavalry horse toggle of the current
 * selection, and caches it per selection. Both public methods first call ensureSelectionState.
 * That method rebuilds the cache whenever the set of CavalryMountToggleable UUIDs changes, setting
 * the target to the majority of their current horse states. toggleTargetState then flips that
 * target and stores the selection signature, so repeated calls on an unchanged selection keep
 * alternating instead of being recomputed.
 */
package minelio.hundred_years_war.client.freecam;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;

public final class RtsHorseModeClientState {
    /**
     * Compared with List.equals, which is positional, so the same entities in a different order
     * count as a new selection and reset the target.
     */
    private static List<UUID> selectionSignature = List.of();
    private static Boolean targetState;

    private RtsHorseModeClientState() {
    }

    public static boolean getDisplayState(List<? extends Entity> selectedEntities) {
        ensureSelectionState(selectedEntities);
        return targetState != null && targetState;
    }

    public static boolean toggleTargetState(List<? extends Entity> selectedEntities) {
        ensureSelectionState(selectedEntities);
        // A null target counts as off, so the flip yields true.
        boolean nextState = targetState == null || !targetState;
        targetState = nextState;
        selectionSignature = createSelectionSignature(selectedEntities);
        return nextState;
    }

    private static void ensureSelectionState(List<? extends Entity> selectedEntities) {
        // Only toggleable entities enter the signature, so adding or removing other entities never
        // resets the target.
        List<UUID> currentSignature = createSelectionSignature(selectedEntities);
        if (targetState != null && currentSignature.equals(selectionSignature)) {
            return;
        }
        selectionSignature = currentSignature;
        targetState = calculateMajorityState(selectedEntities);
    }

    private static boolean calculateMajorityState(List<? extends Entity> selectedEntities) {
        int total = 0;
        int enabled = 0;
        for (Entity entity : selectedEntities) {
            if (entity instanceof CavalryMountToggleable toggleable) {
                total++;
                if (toggleable.isHorseEnabled()) {
                    enabled++;
                }
            }
        }
        // Needs a strict majority: with 4 toggleables, 2 enabled gives false (2 > 2 fails); with
        // 5, 3 enabled gives true (3 > 5/2 = 2). An empty or non-toggleable selection gives false.
        return total > 0 && enabled > total / 2;
    }

    private static List<UUID> createSelectionSignature(List<? extends Entity> selectedEntities) {
        List<UUID> ids = new ArrayList<>();
        for (Entity entity : selectedEntities) {
            if (entity instanceof CavalryMountToggleable) {
                ids.add(entity.getUUID());
            }
        }
        return List.copyOf(ids);
    }
}
