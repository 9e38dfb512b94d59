// Stand-in for Minecraft's PistonBaseBlock: a piston (facing, extended or not) and the rule for which blocks a piston can move.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.BlockState;

public class PistonBaseBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty EXTENDED = BlockStateProperties.EXTENDED;
    private final boolean isSticky;

    public PistonBaseBlock(boolean isSticky, Properties properties) {
        super(properties);
        this.isSticky = isSticky;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EXTENDED, false));
    }

    @Override
    protected MapCodec<? extends PistonBaseBlock> codec() {
        return simpleCodec(p -> new PistonBaseBlock(isSticky, p));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, EXTENDED);
    }

    // Whether a piston facing pistonFacing can move the block one step in moveDirection (or break it, when allowed).
    public static boolean isPushable(BlockState state, Level level, BlockPos pos, Direction moveDirection, boolean allowDestroy, Direction pistonFacing) {
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() > level.getMaxBuildHeight() - 1 || !level.getWorldBorder().isWithinBounds(pos)) return false;
        if (state.isAir()) return true;
        if (state.is(Blocks.OBSIDIAN) || state.is(Blocks.CRYING_OBSIDIAN) || state.is(Blocks.RESPAWN_ANCHOR) || state.is(Blocks.REINFORCED_DEEPSLATE)) return false;
        if (moveDirection == Direction.DOWN && pos.getY() == level.getMinBuildHeight()) return false;
        if (moveDirection == Direction.UP && pos.getY() == level.getMaxBuildHeight() - 1) return false;
        if (state.getDestroySpeed(level, pos) == -1.0F) return false;
        switch (state.getPistonPushReaction()) {
            case BLOCK:
                return false;
            case DESTROY:
                return allowDestroy;
            case PUSH_ONLY:
                return moveDirection == pistonFacing;
            default:
                return !state.hasBlockEntity();
        }
    }
}
