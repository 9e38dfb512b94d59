// Stand-in for Minecraft's TallGrassBlock: short grass or a fern.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

/**
 * Not bone-mealable here, unlike Minecraft.
 */
public class TallGrassBlock extends BushBlock {
    public static final MapCodec<TallGrassBlock> CODEC = simpleCodec(TallGrassBlock::new);

    public TallGrassBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends TallGrassBlock> codec() {
        return CODEC;
    }
}
