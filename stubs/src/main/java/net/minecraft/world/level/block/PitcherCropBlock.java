// Stand-in for Minecraft's PitcherCropBlock: the pitcher plant crop.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's, this crop has no age property and never grows.
 */
public class PitcherCropBlock extends DoublePlantBlock {
    public static final MapCodec<PitcherCropBlock> CODEC = simpleCodec(PitcherCropBlock::new);

    public PitcherCropBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends PitcherCropBlock> codec() {
        return CODEC;
    }
}
