// Stand-in for net.minecraft.world.scores.Scoreboard: player teams by name and which team each player (score holder name) is in.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks only team membership; nothing adds to teamsByName, so getPlayerTeams stays empty, unlike
 * the game, where addPlayerTeam fills it.
 */
public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public boolean addPlayerToTeam(String playerName, PlayerTeam team) {
        if (getPlayersTeam(playerName) != null) removePlayerFromTeam(playerName);
        teamsByPlayer.put(playerName, team);
        return team.getPlayers().add(playerName);
    }

    public boolean removePlayerFromTeam(String playerName) {
        PlayerTeam team = getPlayersTeam(playerName);
        if (team == null) return false;
        removePlayerFromTeam(playerName, team);
        return true;
    }

    public void removePlayerFromTeam(String playerName, PlayerTeam team) {
        if (getPlayersTeam(playerName) != team) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        teamsByPlayer.remove(playerName);
        team.getPlayers().remove(playerName);
    }

    public Collection<PlayerTeam> getPlayerTeams() { return teamsByName.values(); }
    public PlayerTeam getPlayersTeam(String playerName) { return teamsByPlayer.get(playerName); }
}
