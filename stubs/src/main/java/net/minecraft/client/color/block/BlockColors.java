// Stand-in for Minecraft's BlockColors: the block tints registered per block; untinted blocks answer -1.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, BlockColor> colors = new HashMap<>();

    public int getColor(BlockState state, BlockGetter level, BlockPos pos, int tintIndex) {
        // Nothing can be registered in this stub, so every block gives -1.
        BlockColor color = colors.get(state.getBlock());
        return color == null ? -1 : color.getColor(state, level, pos, tintIndex);
    }
}
