// Stand-in for net.minecraft.world.level.ClipContext, which can't be had here.
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {
    }
    public static class Fluid {
    }
}
