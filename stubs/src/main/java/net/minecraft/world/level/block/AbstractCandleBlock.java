// Stand-in for Minecraft's AbstractCandleBlock: a candle-like block that can be lit.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Only the LIT property here, with no lighting, extinguishing or particles as in Minecraft.
 */
public abstract class AbstractCandleBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    protected AbstractCandleBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends AbstractCandleBlock> codec();
}
