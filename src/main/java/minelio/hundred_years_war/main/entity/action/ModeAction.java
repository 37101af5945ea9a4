/*
 * Action with more than two states. It keeps the translation keys of all states and the index of
 * the current one; the owning unit sets the index from its own mode each time the action list is
 * read, so the index is stored as given, without a range check.
 */
package minelio.hundred_years_war.main.entity.action;

public abstract class ModeAction extends Action {
    private final String[] stateKeys;
    private int stateIndex;

    protected ModeAction(String id, String keyName, String[] stateKeys, int initialIndex) {
        super(id, keyName);
        this.stateKeys = stateKeys;
        this.stateIndex = initialIndex;
    }

    public void setStateIndex(int stateIndex) {
        this.stateIndex = stateIndex;
    }

    /**
     * Key of the current state, or null when the index lies outside the key array.
     */
    public String getStateKey() {
        return stateIndex >= 0 && stateIndex < stateKeys.length ? stateKeys[stateIndex] : null;
    }
}
