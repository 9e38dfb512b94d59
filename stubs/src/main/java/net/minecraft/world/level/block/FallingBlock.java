// Stand-in for Minecraft's FallingBlock: a block that falls when nothing holds it (sand, gravel).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FallingBlock extends Block {
    protected FallingBlock(Properties properties) {
        super(properties);
    }

    // Whether a falling block would drop through this state: air, fire, liquids and replaceable blocks.
    public static boolean isFree(BlockState state) {
        return state.isAir() || state.is(net.minecraft.tags.BlockTags.FIRE) || state.liquid() || state.canBeReplaced();
    }

    @Override
    protected abstract MapCodec<? extends FallingBlock> codec();
}
