// Stand-in for Minecraft's SignBlock: a sign, carrying its text in a block entity.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Concrete here, unlike Minecraft's abstract SignBlock, and without its waterlogged property.
 */
public class SignBlock extends BaseEntityBlock {
    public static final MapCodec<SignBlock> CODEC = simpleCodec(SignBlock::new);

    public SignBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SignBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SignBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
