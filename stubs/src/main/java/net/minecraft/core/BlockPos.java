// Stand-in for net.minecraft.core.BlockPos, which can't be had here.
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
}
