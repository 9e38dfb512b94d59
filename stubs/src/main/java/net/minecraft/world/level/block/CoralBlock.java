// Stand-in for Minecraft's CoralBlock: a coral block.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Never dies out of water here, unlike Minecraft's coral.
 */
public class CoralBlock extends Block {
    public static final MapCodec<CoralBlock> CODEC = simpleCodec(CoralBlock::new);

    public CoralBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CoralBlock> codec() {
        return CODEC;
    }
}
