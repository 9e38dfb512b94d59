// Stand-in for net.minecraft.world.level.block.DoubleBlockCombiner, which can't be had here.
package net.minecraft.world.level.block;

public class DoubleBlockCombiner {
    public static class Combiner<T, U> {
    }
}
