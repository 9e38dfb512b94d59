// Stand-in for Minecraft's FlowingFluid: water or lava, as a still source or a flowing kind that keeps its level.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private final Supplier<FlowingFluid> still;
    private final Supplier<FlowingFluid> flowing;
    private final Supplier<? extends net.minecraft.world.level.block.Block> block;

    FlowingFluid(boolean source, Supplier<FlowingFluid> still, Supplier<FlowingFluid> flowing, Supplier<? extends net.minecraft.world.level.block.Block> block) {
        this.source = source;
        this.still = still;
        this.flowing = flowing;
        this.block = block;
    }

    public FlowingFluid getSource() {
        return still.get();
    }

    public FlowingFluid getFlowing() {
        return flowing.get();
    }

    // A flowing state at the amount given (1..8), falling when it comes from above.
    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(getFlowing(), amount, falling);
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == still.get() || other == flowing.get();
    }

    @Override
    protected boolean isSource(FluidState state) {
        return source;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        int level = state.isSource() ? 0 : (state.isFalling() ? 8 : 8 - Math.max(1, Math.min(8, state.getAmount())));
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }
}
