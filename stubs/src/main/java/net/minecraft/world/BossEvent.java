// Stand-in for net.minecraft.world.BossEvent, which can't be had here.
package net.minecraft.world;

public class BossEvent {
    public static class BossBarColor {
    }
    public static class BossBarOverlay {
    }
}
