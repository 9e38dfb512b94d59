// Stand-in for Minecraft's WebBlock: cobweb, which slows what moves through it.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Slows nothing, unlike Minecraft.
 */
public class WebBlock extends Block {
    public static final MapCodec<WebBlock> CODEC = simpleCodec(WebBlock::new);

    public WebBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends WebBlock> codec() {
        return CODEC;
    }
}
