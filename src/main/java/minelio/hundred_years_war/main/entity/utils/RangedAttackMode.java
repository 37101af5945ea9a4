/*
 * Three ranged-attack settings, each with a numeric id and a state key. next cycles AUTO, LOB,
 * FLAT in declaration order and wraps around, and fromId maps any unknown id to AUTO.
 */
package minelio.hundred_years_war.main.entity.utils;

public enum RangedAttackMode {
    AUTO(0, "action.hundred_years_war.state.auto"),
    LOB(1, "action.hundred_years_war.state.lob"),
    FLAT(2, "action.hundred_years_war.state.flat");

    private final int id;
    private final String stateKey;

    RangedAttackMode(int id, String stateKey) {
        this.id = id;
        this.stateKey = stateKey;
    }

    public int getId() {
        return id;
    }

    public String getStateKey() {
        return stateKey;
    }

    public RangedAttackMode next() {
        RangedAttackMode[] values = values();
        // Uses ordinal rather than id, so reordering the constants changes the cycle even when ids
        // stay the same.
        return values[(this.ordinal() + 1) % values.length];
    }

    public static RangedAttackMode fromId(int id) {
        for (RangedAttackMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return AUTO;
    }
}
