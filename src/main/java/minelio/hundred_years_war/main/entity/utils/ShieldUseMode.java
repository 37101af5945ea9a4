/*
 * Four shield settings, each with a numeric id and a state key. fromId falls back to AUTO for any
 * unknown id.
 */
package minelio.hundred_years_war.main.entity.utils;

public enum ShieldUseMode {
    AUTO(0, "action.hundred_years_war.state.auto"),
    FRONT(1, "action.hundred_years_war.state.front"),
    DISABLED(2, "action.hundred_years_war.state.off"),
    ABOVE(3, "action.hundred_years_war.state.above");

    private final int id;
    private final String stateKey;

    ShieldUseMode(int id, String stateKey) {
        this.id = id;
        this.stateKey = stateKey;
    }

    public int getId() {
        return id;
    }

    public String getStateKey() {
        return stateKey;
    }

    /**
     * The cycle is AUTO, FRONT, ABOVE, DISABLED and back to AUTO, which differs from declaration
     * order. The switch has no default, so a new constant needs a case here or it will not
     * compile.
     */
    public ShieldUseMode next() {
        return switch (this) {
            case AUTO -> FRONT;
            case FRONT -> ABOVE;
            case DISABLED -> AUTO;
            case ABOVE -> DISABLED;
        };
    }

    public static ShieldUseMode fromId(int id) {
        for (ShieldUseMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return AUTO;
    }
}
