// Stand-in for Minecraft's EmptyFluid: no fluid at all.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class EmptyFluid extends Fluid {
    @Override
    protected boolean isEmpty() {
        return true;
    }

    @Override
    protected boolean isSource(FluidState state) {
        return false;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    protected float getHeight(FluidState state) {
        return 0.0F;
    }
}
