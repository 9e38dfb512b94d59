// Stand-in for Minecraft's DoubleBlockCombiner: hands a block that may be one of a pair (a double chest) to a combiner.
package net.minecraft.world.level.block;

public final class DoubleBlockCombiner {
    private DoubleBlockCombiner() {
    }

    public interface Combiner<S, T> {
        T acceptDouble(S first, S second);

        T acceptSingle(S single);

        T acceptNone();
    }

    @FunctionalInterface
    public interface NeighborCombineResult<S> {
        <T> T apply(Combiner<? super S, T> combiner);
    }
}
