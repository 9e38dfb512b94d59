// Stand-in for Minecraft's FlowingFluid: water or lava, as a still source or a flowing kind that keeps its level, and how it spreads on its ticks.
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

    // One spread step of the fluid at pos (its scheduled tick): a flowing cell first takes what its neighbours feed it (or dries
    // up), then the fluid runs into the cell below if it can, else out to the four sides.
    public void tick(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, FluidState state) {
        if (!state.isSource()) {
            FluidState fed = fedState(level, pos);
            if (fed.isEmpty()) {
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                return;
            }
            if (!fed.equals(state)) {
                state = fed;
                level.setBlock(pos, fed.createLegacyBlock(), 3);
            }
        }
        spread(level, pos, state);
    }

    // Water loses one level a block; lava two (one where lava is ultra warm).
    private int dropOff(net.minecraft.world.level.LevelReader level) {
        return is(net.minecraft.tags.FluidTags.LAVA) && !level.dimensionType().ultraWarm() ? 2 : 1;
    }

    // What a flowing cell holds: water between two sources over solid ground or a source becomes a source; under the same
    // fluid it falls (full); else the fullest side neighbour's amount less the drop-off, nothing at 0.
    private FluidState fedState(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        int best = 0, sources = 0;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            FluidState side = level.getFluidState(pos.relative(d));
            if (!isSame(side.getType())) continue;
            if (side.isSource()) sources++;
            best = Math.max(best, side.getAmount());
        }
        if (sources >= 2 && is(net.minecraft.tags.FluidTags.WATER)) {
            BlockState below = level.getBlockState(pos.below());
            FluidState underneath = below.getFluidState();
            if (below.isSolid() || isSame(underneath.getType()) && underneath.isSource()) return getSource().defaultFluidState();
        }
        if (isSame(level.getFluidState(pos.above()).getType())) return getFlowing(8, true);
        int amount = best - dropOff(level);
        return amount <= 0 ? Fluids.EMPTY.defaultFluidState() : getFlowing(amount, false);
    }

    private void spread(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, FluidState state) {
        BlockState here = level.getBlockState(pos);
        net.minecraft.core.BlockPos below = pos.below();
        if (!level.isOutsideBuildHeight(below)) {
            BlockState belowState = level.getBlockState(below);
            if (canSpreadTo(level, pos, here, net.minecraft.core.Direction.DOWN, below, belowState, belowState.getFluidState(), getFlowing())) {
                spreadTo(level, below, belowState, getFlowing(8, true));
                // Falling, it spreads sideways too only in the middle of a pool (three sources beside it).
                int sources = 0;
                for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                    FluidState side = level.getFluidState(pos.relative(d));
                    if (isSame(side.getType()) && side.isSource()) sources++;
                }
                if (sources < 3) return;
            } else if (!state.isSource() && isSame(belowState.getFluidState().getType())) {
                return; // a flowing cell over its own fluid keeps feeding it and spreads no further
            }
        }
        // Falling lava goes sideways at 6 here; Minecraft gives any falling fluid 7.
        int amount = (state.isFalling() ? 8 : state.getAmount()) - dropOff(level);
        if (amount <= 0) return;
        // Every open side gets fluid here; Minecraft flows only toward the nearest drop within
        // reach, when there is one.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            net.minecraft.core.BlockPos to = pos.relative(d);
            BlockState toState = level.getBlockState(to);
            FluidState toFluid = toState.getFluidState();
            if (toFluid.getAmount() < amount && canSpreadTo(level, pos, here, d, to, toState, toFluid, getFlowing())) {
                spreadTo(level, to, toState, getFlowing(amount, false));
            }
        }
    }

    // A block the fluid washes away drops what it would when broken.
    private void spreadTo(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState old, FluidState fluid) {
        // Lava drops the block's items here too; in Minecraft only water does, and lava fizzes.
        if (!old.isAir() && old.getFluidState().isEmpty()) {
            net.minecraft.world.level.block.Block.dropResources(old, level, pos, level.getBlockEntity(pos), null, net.minecraft.world.item.ItemStack.EMPTY);
        }
        level.setBlock(pos, fluid.createLegacyBlock(), 3);
    }

    // The fluid may go into a cell holding nothing in its way (air, or a block that doesn't stop movement), or the same fluid
    // flowing (not a source; going down, not one already falling).
    protected boolean canSpreadTo(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos fromPos, BlockState fromBlockState,
            net.minecraft.core.Direction direction, net.minecraft.core.BlockPos toPos, BlockState toBlockState, FluidState toFluidState, Fluid fluid) {
        if (!toFluidState.isEmpty()) {
            return isSame(toFluidState.getType()) && !toFluidState.isSource() && (direction != net.minecraft.core.Direction.DOWN || !toFluidState.isFalling());
        }
        // Minecraft also keeps fluids out of doors, signs, ladders and portals, and fills
        // waterloggable blocks.
        return toBlockState.isAir() || !toBlockState.blocksMotion() && !(toBlockState.getBlock() instanceof net.minecraft.world.level.block.EntityBlock);
    }
}
