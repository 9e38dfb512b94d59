// Stand-in for Minecraft's CarpetBlock: a thin carpet on the floor.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

public class CarpetBlock extends Block {
    public static final MapCodec<CarpetBlock> CODEC = simpleCodec(CarpetBlock::new);

    public CarpetBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CarpetBlock> codec() {
        return CODEC;
    }
}
