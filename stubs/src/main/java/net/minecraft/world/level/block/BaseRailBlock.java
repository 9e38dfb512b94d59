// Stand-in for Minecraft's BaseRailBlock: a rail.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseRailBlock extends Block {
    protected BaseRailBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends BaseRailBlock> codec();
}
