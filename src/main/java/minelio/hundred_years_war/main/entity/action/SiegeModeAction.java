/*
 * Siege mode toggle of siege engines and armed ships; the state is true while siege mode is on.
 */
package minelio.hundred_years_war.main.entity.action;

public class SiegeModeAction extends Action {
    public SiegeModeAction(boolean state) {
        super("SiegeMode", "key.hyw.siegeModeToggle", state);
    }
}
