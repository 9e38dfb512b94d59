// Stand-in for Minecraft's FireBlock: ordinary fire, which lives on solid ground or next to what burns.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends BaseFireBlock {
    public static final MapCodec<FireBlock> CODEC = simpleCodec(FireBlock::new);

    public FireBlock(Properties properties) {
        super(properties, 1.0F);
    }

    @Override
    protected MapCodec<? extends FireBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean canBurn(BlockState state) {
        // Minecraft's fire checks its own table of ignite odds here, but this stub asks
        // ignitedByLava instead, so which neighbours keep fire alive may differ.
        return state.ignitedByLava();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return true;
        for (Direction d : Direction.values()) if (canBurn(level.getBlockState(pos.relative(d)))) return true;
        return false;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }
}
