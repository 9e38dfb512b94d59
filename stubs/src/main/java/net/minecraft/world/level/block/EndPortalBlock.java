// Stand-in for Minecraft's EndPortalBlock: the end portal.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

public class EndPortalBlock extends Block implements Portal {
    public static final MapCodec<EndPortalBlock> CODEC = simpleCodec(EndPortalBlock::new);

    public EndPortalBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends EndPortalBlock> codec() {
        return CODEC;
    }
}
