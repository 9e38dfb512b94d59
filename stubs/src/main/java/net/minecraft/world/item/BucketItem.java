// Stand-in for Minecraft's BucketItem: the item for fluid buckets.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Properties properties) { super(properties); }
}
