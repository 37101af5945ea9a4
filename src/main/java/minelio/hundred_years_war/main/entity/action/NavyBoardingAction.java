/*
 * Boarding action whose id and key both follow one flag: true picks the disconnect pair, false
 * picks the connect pair.
 */
package minelio.hundred_years_war.main.entity.action;

public final class NavyBoardingAction extends Action {
    public NavyBoardingAction(boolean disconnect) {
        super(disconnect ? "navy_disconnect" : "navy_connect",
                disconnect ? "key.hyw.navyDisconnect" : "key.hyw.navyConnect");
    }
}
