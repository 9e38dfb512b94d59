// Stand-in for Minecraft's InfestedBlock: a block with a silverfish hiding in it, standing for its host block.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

public class InfestedBlock extends Block {
    private final Block hostBlock;

    public InfestedBlock(Block hostBlock, Properties properties) {
        super(properties);
        this.hostBlock = hostBlock;
    }

    @Override
    protected MapCodec<? extends InfestedBlock> codec() {
        return simpleCodec(p -> new InfestedBlock(hostBlock, p));
    }
}
