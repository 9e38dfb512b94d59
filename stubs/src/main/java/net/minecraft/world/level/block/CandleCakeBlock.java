// Stand-in for Minecraft's CandleCakeBlock: a cake with a candle.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

public class CandleCakeBlock extends AbstractCandleBlock {
    public static final MapCodec<CandleCakeBlock> CODEC = simpleCodec(CandleCakeBlock::new);

    /**
     * Takes no candle block, unlike Minecraft's constructor.
     */
    public CandleCakeBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CandleCakeBlock> codec() {
        return CODEC;
    }
}
