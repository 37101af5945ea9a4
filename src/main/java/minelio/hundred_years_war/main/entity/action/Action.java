/*
 * One entry of a unit's action list, shown in the unit UI as a button bound to a key. Each action
 * has a fixed id and the translation key of its key mapping; toggle actions also carry an on/off
 * state that the owning unit refreshes whenever its action list is read.
 */
package minelio.hundred_years_war.main.entity.action;

public abstract class Action {
    private final String id;
    private final String keyName;
    /**
     * False for actions built without a state, which are plain triggers such as boarding or a
     * position attack.
     */
    private final boolean hasState;
    private boolean currentState;

    protected Action(String id, String keyName) {
        this.id = id;
        this.keyName = keyName;
        this.hasState = false;
    }

    protected Action(String id, String keyName, boolean state) {
        this.id = id;
        this.keyName = keyName;
        this.hasState = true;
        this.currentState = state;
    }

    public String getId() {
        return id;
    }

    public boolean hasState() {
        return hasState;
    }

    public boolean getCurrentState() {
        return currentState;
    }

    public void setCurrentState(boolean state) {
        this.currentState = state;
    }
}
