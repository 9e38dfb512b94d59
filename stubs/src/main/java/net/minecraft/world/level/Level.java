// Stand-in for net.minecraft.world.level.Level, which can't be had here.
package net.minecraft.world.level;

public class Level {
    public static class ExplosionInteraction {
    }
}
