// Stand-in for Minecraft's HugeMushroomBlock: a block of a huge mushroom.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This stub has no face properties, while Minecraft's has six booleans, one per side.
 */
public class HugeMushroomBlock extends Block {
    public static final MapCodec<HugeMushroomBlock> CODEC = simpleCodec(HugeMushroomBlock::new);

    public HugeMushroomBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HugeMushroomBlock> codec() {
        return CODEC;
    }
}
