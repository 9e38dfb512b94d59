// Stand-in for Minecraft's BedItem: the item form of a two-block bed-like block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BedItem extends BlockItem {
    public BedItem(Block block, Properties properties) { super(block, properties); }
}
