/*
 * Two-state sail action built on ModeAction, where index 0 is furled and 1 is raised; the boolean
 * argument is mapped to that index.
 */
package minelio.hundred_years_war.main.entity.action;

public final class NavySailAction extends ModeAction {
    private static final String[] STATE_KEYS = {
            "action.hundred_years_war.sail.furled",
            "action.hundred_years_war.sail.raised"
    };

    public NavySailAction(boolean raised) {
        super("navy_sail_toggle", "key.hyw.navySailToggle", STATE_KEYS, raised ? 1 : 0);
    }
}
