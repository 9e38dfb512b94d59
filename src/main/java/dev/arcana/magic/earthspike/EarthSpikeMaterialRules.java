package dev.arcana.magic.earthspike;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Which block a spike's body is drawn from, given the ground block state it rose out of. */
public final class EarthSpikeMaterialRules {
    private EarthSpikeMaterialRules() {
    }

    /**
     * The body for a ground state id: the block's plain state, with covered ground shown as what
     * lies under its cover (grass and the like as dirt, nylium as netherrack). An id that names
     * no solid block falls back to stone.
     */
    public static BlockState bodyState(int id) {
        // An unknown id comes back as null or air, and both end at stone.
        BlockState state = Block.stateById(id);
        // Any state holding fluid, waterlogged blocks included, also falls back to stone.
        if (state == null || state.isAir() || !state.getFluidState().isEmpty()) {
            return Blocks.STONE.defaultBlockState();
        }
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM) || state.is(Blocks.PODZOL)
                || state.is(Blocks.DIRT_PATH) || state.is(Blocks.FARMLAND)) {
            return Blocks.DIRT.defaultBlockState();
        }
        if (state.is(Blocks.CRIMSON_NYLIUM) || state.is(Blocks.WARPED_NYLIUM)) {
            return Blocks.NETHERRACK.defaultBlockState();
        }
        // The default state drops properties such as facing or axis.
        return state.getBlock().defaultBlockState();
    }
}
