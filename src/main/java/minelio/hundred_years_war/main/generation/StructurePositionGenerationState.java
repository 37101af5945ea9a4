/*
 * Lifecycle of one generation grid slot. IN_PROGRESS slots own a running or certified generation;
 * the other three are terminal and keep the slot from ever being used again.
 */
package minelio.hundred_years_war.main.generation;

public enum StructurePositionGenerationState {
    IN_PROGRESS,
    COMPLETED,
    FAILED_PERMANENT,
    /** The slot's chunks already existed on disk, so natural generation left it alone. */
    IGNORED_EXISTING_TERRAIN
}
