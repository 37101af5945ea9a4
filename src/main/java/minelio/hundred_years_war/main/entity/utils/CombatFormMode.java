/*
 * Combat form settings of dual-form archers, each with a numeric id and a state key: AUTO lets the
 * unit pick bow or melee weapon by the situation, RANGED and MELEE fix the form. fromId maps any
 * unknown id to AUTO.
 */
package minelio.hundred_years_war.main.entity.utils;

public enum CombatFormMode {
    AUTO(0, "action.hundred_years_war.state.auto"),
    RANGED(1, "action.hundred_years_war.state.ranged"),
    MELEE(2, "action.hundred_years_war.state.melee");

    private final int id;
    private final String stateKey;

    CombatFormMode(int id, String stateKey) {
        this.id = id;
        this.stateKey = stateKey;
    }

    public int getId() {
        return id;
    }

    public String getStateKey() {
        return stateKey;
    }

    public static CombatFormMode fromId(int id) {
        for (CombatFormMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return AUTO;
    }
}
