// Stand-in for net.minecraft.world.scores.PlayerTeam: a named team and its member names.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * Keeps only a name, display name and member names, without the game team's colour, prefix and
 * other options.
 */
public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public String getName() { return name; }
    public Component getDisplayName() { return displayName; }
    public Collection<String> getPlayers() { return players; }
    public boolean isAlliedTo(PlayerTeam other) { return other == this; }
}
