/*
 * Decides whether an attack-moving siege unit keeps holding: true while its target is valid and
 * for 100 ticks after losing it, then false until a new valid target appears; turning attack-move
 * off clears the state.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

final class SiegeAttackMoveHold {
    private static final int TARGET_LOSS_HOLD_TICKS = 100;

    private boolean engaged;
    private long targetLostAt = Long.MIN_VALUE;

    boolean update(boolean attackMove, boolean validTarget, long gameTick) {
        if (!attackMove) {
            engaged = false;
            targetLostAt = Long.MIN_VALUE;
            return false;
        }
        if (validTarget) {
            engaged = true;
            targetLostAt = Long.MIN_VALUE;
            return true;
        }
        if (!engaged) {
            return false;
        }
        // The loss tick is only recorded on the first call without a target, so later calls
        // measure from it.
        if (targetLostAt == Long.MIN_VALUE) {
            targetLostAt = gameTick;
        }
        if (gameTick - targetLostAt < TARGET_LOSS_HOLD_TICKS) {
            return true;
        }

        engaged = false;
        targetLostAt = Long.MIN_VALUE;
        return false;
    }
}
