/*
 * Contract for entities a player can drive directly. A non-null operator means operation is
 * active. By default, automatic combat is always suppressed and automatic movement is suppressed
 * only while someone operates the entity.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public interface PlayerOperatedVehicle {
    Player getPlayerOperator();

    default boolean isPlayerOperating() {
        return getPlayerOperator() != null;
    }

    default boolean isPlayerOperating(Player player) {
        // Compares by identity, so only the exact operator instance matches, and a null player
        // never does.
        return player != null && player == getPlayerOperator();
    }

    default boolean suppressesAutomaticCombat() {
        return true;
    }

    default boolean suppressesAutomaticMovement() {
        return isPlayerOperating();
    }

    boolean startPlayerOperation(Player player);
    boolean handleEntityControlUiMount(Player player);
    void handlePlayerControlInput(Player player, Vec3 movement, int deployCommand, float leftImpulse,
            float forwardImpulse, float turnSpeed, boolean sprinting);
}
