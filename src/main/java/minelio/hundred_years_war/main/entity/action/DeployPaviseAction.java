/*
 * Pavise-deploy action that hands Action a fixed id, key name and the given boolean state.
 */
package minelio.hundred_years_war.main.entity.action;

public class DeployPaviseAction extends Action {
    public DeployPaviseAction(boolean state) {
        super("DeployPavise", "key.hyw.siegeModeToggle", state);
    }
}
