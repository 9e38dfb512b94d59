// Stand-in for Minecraft's PlayerTeam: a scoreboard team with its members, display name and prefix.
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new HashSet<>();
    private Component displayName;
    private Component playerPrefix = Component.empty();
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public String getName() { return name; }

    public Set<String> getPlayers() { return players; }

    public Component getDisplayName() { return displayName; }

    /**
     * Null is accepted here; Minecraft's throws for it.
     */
    public void setDisplayName(Component name) { this.displayName = name; }

    public Component getPlayerPrefix() { return playerPrefix; }

    public void setPlayerPrefix(Component prefix) { this.playerPrefix = prefix == null ? Component.empty() : prefix; }

    public boolean isAllowFriendlyFire() { return allowFriendlyFire; }

    public boolean canSeeFriendlyInvisibles() { return seeFriendlyInvisibles; }

    public void setSeeFriendlyInvisibles(boolean see) { this.seeFriendlyInvisibles = see; }

    /**
     * Prefix and name only; Minecraft's also appends the suffix and applies the team colour.
     */
    public MutableComponent getFormattedName(Component name) {
        return Component.empty().append(playerPrefix).append(name);
    }

    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        return team == null ? name.copy() : team.getFormattedName(name);
    }
}
