// Stand-in for Minecraft's VineBlock: vines on the faces of blocks.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No face properties, unlike Minecraft.
 */
public class VineBlock extends Block {
    public static final MapCodec<VineBlock> CODEC = simpleCodec(VineBlock::new);

    public VineBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends VineBlock> codec() {
        return CODEC;
    }
}
