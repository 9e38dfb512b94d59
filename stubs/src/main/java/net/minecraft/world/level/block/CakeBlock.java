// Stand-in for Minecraft's CakeBlock: a cake.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No BITES property, unlike Minecraft's cake.
 */
public class CakeBlock extends Block {
    public static final MapCodec<CakeBlock> CODEC = simpleCodec(CakeBlock::new);

    public CakeBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CakeBlock> codec() {
        return CODEC;
    }
}
