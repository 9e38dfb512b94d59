// Stand-in for Minecraft's WorldGenLevel: the world that structure pieces and features write into while generating.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();

    // Whether generation may write at pos (inside the world's height).
    default boolean ensureCanWrite(net.minecraft.core.BlockPos pos) {
        // Minecraft's default is always true.
        return !isOutsideBuildHeight(pos);
    }
}
