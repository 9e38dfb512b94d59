// Stand-in for Minecraft's SaplingBlock: a sapling.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

/**
 * Unlike Minecraft's sapling, no stage property and no tree growth.
 */
public class SaplingBlock extends BushBlock {
    public static final MapCodec<SaplingBlock> CODEC = simpleCodec(SaplingBlock::new);

    public SaplingBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SaplingBlock> codec() {
        return CODEC;
    }
}
