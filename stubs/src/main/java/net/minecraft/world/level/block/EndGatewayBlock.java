// Stand-in for Minecraft's EndGatewayBlock: the end gateway, a portal block.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class EndGatewayBlock extends Block implements Portal {
    public static final MapCodec<EndGatewayBlock> CODEC = simpleCodec(EndGatewayBlock::new);

    public EndGatewayBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends EndGatewayBlock> codec() {
        return CODEC;
    }
}
