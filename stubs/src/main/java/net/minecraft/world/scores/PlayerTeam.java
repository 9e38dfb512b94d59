// Stand-in for net.minecraft.world.scores.PlayerTeam, which can't be had here.
package net.minecraft.world.scores;

public class PlayerTeam {
}
