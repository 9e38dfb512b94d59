// Stand-in for Minecraft's Objective: a named scoreboard objective.
package net.minecraft.world.scores;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;

    public Objective(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public Scoreboard getScoreboard() { return scoreboard; }

    public String getName() { return name; }
}
