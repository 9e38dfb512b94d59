// Stand-in for Minecraft's FlowerBlock: a flower.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

/**
 * Minecraft's constructor also takes a stew effect and its duration, while this stub's takes only
 * properties.
 */
public class FlowerBlock extends BushBlock {
    public static final MapCodec<FlowerBlock> CODEC = simpleCodec(FlowerBlock::new);

    public FlowerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends FlowerBlock> codec() {
        return CODEC;
    }
}
