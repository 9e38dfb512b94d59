// Stand-in for Minecraft's ChestBlock: a chest, single or one half of a double chest.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class ChestBlock extends BaseEntityBlock {
    public static final MapCodec<ChestBlock> CODEC = simpleCodec(ChestBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * Minecraft's constructor also takes the block entity type supplier.
     */
    public ChestBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE).setValue(WATERLOGGED, false));
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    // Which way the other half of a double chest lies.
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    // The chest's container: both halves together for a double chest.
    public static net.minecraft.world.Container getContainer(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        return block.combine(state, level, pos, ignoreBlocked).apply(new DoubleBlockCombiner.Combiner<ChestBlockEntity, net.minecraft.world.Container>() {
            @Override
            public net.minecraft.world.Container acceptDouble(ChestBlockEntity first, ChestBlockEntity second) {
                return new net.minecraft.world.CompoundContainer(first, second);
            }

            @Override
            public net.minecraft.world.Container acceptSingle(ChestBlockEntity single) {
                return single;
            }

            @Override
            public net.minecraft.world.Container acceptNone() {
                return null;
            }
        });
    }

    // The chest at pos, with its other half when it is a double chest whose halves fit together.
    public DoubleBlockCombiner.NeighborCombineResult<ChestBlockEntity> combine(BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        return new DoubleBlockCombiner.NeighborCombineResult<>() {
            @Override
            public <T> T apply(DoubleBlockCombiner.Combiner<? super ChestBlockEntity, T> combiner) {
                if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity first)) return combiner.acceptNone();
                if (state.getValue(TYPE) == ChestType.SINGLE) return combiner.acceptSingle(first);
                BlockPos otherPos = pos.relative(getConnectedDirection(state));
                BlockState other = level.getBlockState(otherPos);
                // ignoreBlocked is ignored: Minecraft gives acceptNone for a chest blocked by a
                // cat or a solid block above, this never does.
                if (other.is(ChestBlock.this) && other.getValue(TYPE) != ChestType.SINGLE && other.getValue(TYPE) != state.getValue(TYPE)
                        && other.getValue(FACING) == state.getValue(FACING) && level.getBlockEntity(otherPos) instanceof ChestBlockEntity second) {
                    return state.getValue(TYPE) == ChestType.RIGHT ? combiner.acceptDouble(first, second) : combiner.acceptDouble(second, first);
                }
                return combiner.acceptSingle(first);
            }
        };
    }

    @Override
    protected MapCodec<? extends ChestBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TYPE, WATERLOGGED);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.defaultFluidState() : super.getFluidState(state);
    }
}
