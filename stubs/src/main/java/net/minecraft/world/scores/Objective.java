// Stand-in for Minecraft's Objective: a named scoreboard objective.
package net.minecraft.world.scores;

/**
 * Holds no name or criteria here, unlike Minecraft.
 */
public class Objective {
}
