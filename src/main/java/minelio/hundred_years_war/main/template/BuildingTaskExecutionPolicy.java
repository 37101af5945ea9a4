/*
 * Picks how a building task writes the world. Every task the BuildingTaskManager creates or loads
 * is prepared off the server thread (completeAsyncPreparation fills the packed per-section data and
 * leaves no placement list), so every task, whether started by the system (natural generation and
 * structure groups, player name "SYSTEM") or placed by a player, computes its block changes on a
 * snapshot and then applies them section by section.
 */
package minelio.hundred_years_war.main.template;

public final class BuildingTaskExecutionPolicy {
    private BuildingTaskExecutionPolicy() {
    }

    public static boolean shouldUseAsyncWorldBuild(String playerName) {
        return true;
    }
}
