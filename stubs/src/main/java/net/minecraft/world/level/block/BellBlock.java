// Stand-in for Minecraft's BellBlock: a bell.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stateless here; Minecraft's bell has facing, attachment, powered.
 */
public class BellBlock extends Block {
    public static final MapCodec<BellBlock> CODEC = simpleCodec(BellBlock::new);

    public BellBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BellBlock> codec() {
        return CODEC;
    }
}
