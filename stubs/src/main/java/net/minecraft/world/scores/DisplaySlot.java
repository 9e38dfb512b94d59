// Stand-in for net.minecraft.world.scores.DisplaySlot, which can't be had here.
package net.minecraft.world.scores;

public class DisplaySlot {
}
