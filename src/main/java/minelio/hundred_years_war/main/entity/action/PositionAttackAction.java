/*
 * Stateless action that orders a bombardment of a ground position.
 */
package minelio.hundred_years_war.main.entity.action;

public class PositionAttackAction extends Action {
    public PositionAttackAction() {
        super("PositionAttack", "key.hyw.bombardPosition");
    }
}
