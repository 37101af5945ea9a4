/*
 * Four-state shield action built on ModeAction, with states auto, front, off and above at indexes
 * 0 to 3.
 */
package minelio.hundred_years_war.main.entity.action;

public class ShieldModeAction extends ModeAction {
    private static final String[] STATE_KEYS = {
            "action.hundred_years_war.state.auto",
            "action.hundred_years_war.state.front",
            "action.hundred_years_war.state.off",
            "action.hundred_years_war.state.above"
    };

    /**
     * The constructor passes initialIndex on without checking it, so 2, for example, starts the
     * action in the off state.
     */
    public ShieldModeAction(int initialIndex) {
        super("ShieldMode", "key.hyw.shieldModeToggle", STATE_KEYS, initialIndex);
    }
}
