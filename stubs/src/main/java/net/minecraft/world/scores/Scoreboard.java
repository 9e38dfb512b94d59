// Stand-in for Minecraft's Scoreboard: the player teams by name, each member's team, and the displayed objectives.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);

    public PlayerTeam getPlayerTeam(String name) { return teamsByName.get(name); }

    public PlayerTeam addPlayerTeam(String name) {
        PlayerTeam team = teamsByName.get(name);
        if (team != null) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) {
        teamsByName.remove(team.getName());
        for (String player : team.getPlayers()) teamsByPlayer.remove(player);
        // Also empties the team's own member set; Minecraft's only drops the scoreboard's mappings
        // and leaves the team's players.
        team.getPlayers().clear();
    }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(player);
        if (old != null) removePlayerFromTeam(player, old);
        teamsByPlayer.put(player, team);
        return team.getPlayers().add(player);
    }

    public void removePlayerFromTeam(String player, PlayerTeam team) {
        if (teamsByPlayer.get(player) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        }
        teamsByPlayer.remove(player);
        team.getPlayers().remove(player);
    }

    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }

    public Collection<PlayerTeam> getPlayerTeams() { return teamsByName.values(); }

    /**
     * No method here sets a display objective, so every slot gives null.
     */
    public Objective getDisplayObjective(DisplaySlot slot) { return displayObjectives.get(slot); }
}
