/*
 * Enumerates five equipment interaction hint actions, with NONE for no action.
 */
package minelio.hundred_years_war.main.entity.utils;

public enum EquipmentInteractionHintAction {
    NONE,
    GIVE,
    REPLACE,
    DROP_EXTERNAL,
    TOGGLE_DEFAULT
}
