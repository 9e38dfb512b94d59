// Stand-in for net.minecraft.world.level.chunk.PalettedContainer, which can't be had here.
package net.minecraft.world.level.chunk;

public class PalettedContainer {
    public static class Strategy {
    }
}
