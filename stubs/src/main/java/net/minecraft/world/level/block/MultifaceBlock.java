// Stand-in for Minecraft's MultifaceBlock: a block spread on several faces (glow lichen, sculk vein).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has no face properties.
 */
public abstract class MultifaceBlock extends Block {
    protected MultifaceBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends MultifaceBlock> codec();
}
