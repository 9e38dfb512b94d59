// Stand-in for Minecraft's SoulFireBlock: blue fire, which lives only on soul soil and soul sand.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class SoulFireBlock extends BaseFireBlock {
    public static final MapCodec<SoulFireBlock> CODEC = simpleCodec(SoulFireBlock::new);

    public SoulFireBlock(Properties properties) {
        super(properties, 2.0F);
    }

    @Override
    protected MapCodec<? extends SoulFireBlock> codec() {
        return CODEC;
    }

    public static boolean canSurviveOnBlock(BlockState state) {
        // Minecraft tests the soul fire base blocks tag; this stub names just these two blocks, so
        // additions to that tag are ignored.
        return state.is(Blocks.SOUL_SOIL) || state.is(Blocks.SOUL_SAND);
    }

    @Override
    protected boolean canBurn(BlockState state) {
        return true;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return canSurviveOnBlock(level.getBlockState(pos.below()));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }
}
