// Stand-in for Minecraft's BlockItem: the item form of a block.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        if (block != null) BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    /** Places the block for the context; the stand-in leaves placing to the level. */
    public InteractionResult place(BlockPlaceContext context) {
        // TODO(data): check context.canPlace(), set the block state and shrink the stack once Level/BlockState have it
        return InteractionResult.FAIL;
    }

    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

}
