// Stand-in for Minecraft's HangingRootsBlock: hanging roots.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Minecraft's hanging roots can be waterlogged and need a block above, but this stub has neither.
 */
public class HangingRootsBlock extends Block {
    public static final MapCodec<HangingRootsBlock> CODEC = simpleCodec(HangingRootsBlock::new);

    public HangingRootsBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HangingRootsBlock> codec() {
        return CODEC;
    }
}
