// Stand-in for Minecraft's SolidBucketItem: the item for buckets of powder snow.
package net.minecraft.world.item;

public class SolidBucketItem extends BlockItem {
    public SolidBucketItem(net.minecraft.world.level.block.Block block, Properties properties) { super(block, properties); }
}
