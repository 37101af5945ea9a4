/*
 * Horse toggle of mounted units; the state is true while the unit rides.
 */
package minelio.hundred_years_war.main.entity.action;

public class HorseModeAction extends Action {
    public HorseModeAction(boolean state) {
        super("HorseMode", "key.hyw.horseToggle", state);
    }
}
