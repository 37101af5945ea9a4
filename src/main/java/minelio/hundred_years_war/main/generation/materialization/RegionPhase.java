/*
 * Phase of a hidden generation region, saved with its record so a restart knows where the
 * natural building stood: still probing behind hidden chunks, certified and waiting for a player,
 * waiting for its chunks to reach full status, or catching up with a world task that builds it.
 */
package minelio.hundred_years_war.main.generation.materialization;

public enum RegionPhase {
    PROBING_HIDDEN,
    WAITING_FULL,
    CERTIFIED_WAITING,
    CATCHING_UP
}
