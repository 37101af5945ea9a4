/*
 * Picks how a building task writes the world. Tasks started by the system (natural generation and
 * structure groups, player name "SYSTEM") compute their block changes off the server thread on a
 * snapshot and then apply them section by section; the structure group journal and the natural
 * generation checks rely on that path. Tasks placed by a player use the synchronous path that
 * places blocks directly from the template.
 */
package minelio.hundred_years_war.main.template;

public final class BuildingTaskExecutionPolicy {
    public static final String SYSTEM_PLAYER = "SYSTEM";

    private BuildingTaskExecutionPolicy() {
    }

    public static boolean shouldUseAsyncWorldBuild(String playerName) {
        return SYSTEM_PLAYER.equals(playerName);
    }
}
