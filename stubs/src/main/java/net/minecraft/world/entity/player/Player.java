// Stand-in for net.minecraft.world.entity.player.Player, which can't be had here.
package net.minecraft.world.entity.player;

public class Player {
    public static class BedSleepingProblem {
    }
}
