/*
 * Three-state archer action mirroring RangedAttackMode: auto, lob and flat at indexes 0 to 2, the
 * same numbers as the mode ids.
 */
package minelio.hundred_years_war.main.entity.action;

public class ArcherAttackModeAction extends ModeAction {
    private static final String[] STATE_KEYS = {
            "action.hundred_years_war.state.auto",
            "action.hundred_years_war.state.lob",
            "action.hundred_years_war.state.flat"
    };

    public ArcherAttackModeAction(int initialIndex) {
        super("ArcherAttackMode", "key.hyw.archerAttackModeToggle", STATE_KEYS, initialIndex);
    }
}
