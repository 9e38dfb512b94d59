// Stand-in for Minecraft's PathNavigationRegion: a box of a level that path finding reads blocks from (nothing outside it).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class PathNavigationRegion implements BlockGetter {
    private final Level level;
    private final BlockPos from;
    private final BlockPos to;

    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
        this.from = from;
        this.to = to;
    }

    /**
     * Tests the exact block box against the live level, whereas Minecraft's region covers whole
     * chunks spanning from to to, fetched once when it is built.
     */
    private boolean inside(BlockPos pos) {
        return pos.getX() >= from.getX() && pos.getX() <= to.getX() && pos.getY() >= from.getY() && pos.getY() <= to.getY()
                && pos.getZ() >= from.getZ() && pos.getZ() <= to.getZ() && level.hasChunkAt(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return inside(pos) ? level.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return inside(pos) ? level.getBlockEntity(pos) : null;
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }
}
