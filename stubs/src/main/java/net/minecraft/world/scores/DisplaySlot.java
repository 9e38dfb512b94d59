// Stand-in for Minecraft's DisplaySlot: where a scoreboard objective is shown.
package net.minecraft.world.scores;

public enum DisplaySlot {
    /**
     * Minecraft also has team-coloured sidebar slots.
     */
    LIST, SIDEBAR, BELOW_NAME
}
