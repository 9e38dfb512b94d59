// Stand-in for Minecraft's NetherPortalBlock: a nether portal block.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

public class NetherPortalBlock extends Block implements Portal {
    public static final MapCodec<NetherPortalBlock> CODEC = simpleCodec(NetherPortalBlock::new);

    public NetherPortalBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends NetherPortalBlock> codec() {
        return CODEC;
    }
}
