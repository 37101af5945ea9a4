/*
 * Decides whether a gate opens from three flags describing who is inside and outside; a friendly
 * outside always opens it.
 */
package minelio.hundred_years_war.main.entity.entities.gate;

/** Opening policy for castle gates. */
public final class GateOpeningRules {
    private GateOpeningRules() {
    }

    public static boolean shouldOpen(boolean insideFriendly,
                                     boolean outsideFriendly,
                                     boolean outsideHostile) {
        if (outsideFriendly) return true;
        // 门外无友军时，仅在城内有友军且门外无敌人时开门。
        return insideFriendly && !outsideHostile;
    }

    /** True when hostiles are outside and no friendly is outside. */
    public static boolean blocksInsideOpening(boolean outsideFriendly,
                                              boolean outsideHostile) {
        // For the cases where this is true, shouldOpen is false whatever insideFriendly is.
        return outsideHostile && !outsideFriendly;
    }
}
