// Stand-in for Minecraft's Heightmap: per column of a chunk, the y just above the highest block a type counts.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    /**
     * Absolute y values in a plain array, where Minecraft packs heights relative to the chunk's
     * lowest y into bit storage.
     */
    private final int[] heights = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        java.util.Arrays.fill(heights, chunk.getMinBuildHeight());
    }

    // Rebuilds the given heightmaps of the chunk from its blocks.
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) {
            Heightmap map = chunk.getOrCreateHeightmapUnprimed(type);
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) map.rescan(x, z, chunk.getMaxBuildHeight() - 1);
        }
    }

    private void rescan(int x, int z, int fromY) {
        int min = chunk.getMinBuildHeight();
        net.minecraft.core.BlockPos.MutableBlockPos cursor = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int y = fromY; y >= min; y--) {
            if (type.isOpaque().test(chunk.getBlockState(cursor.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z)))) {
                heights[x + z * 16] = y + 1;
                return;
            }
        }
        heights[x + z * 16] = min;
    }

    // Takes a block change at local x, z into account; gives whether the height changed.
    public boolean update(int x, int y, int z, BlockState state) {
        int i = (x & 15) + (z & 15) * 16;
        int first = heights[i];
        if (y <= first - 2) return false;
        if (type.isOpaque().test(state)) {
            if (y >= first) {
                heights[i] = y + 1;
                return true;
            }
        } else if (first - 1 == y) {
            rescan(x & 15, z & 15, y - 1);
            return heights[i] != first;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        return heights[(x & 15) + (z & 15) * 16];
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> (state.blocksMotion() || !state.getFluidState().isEmpty()) && !(state.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
