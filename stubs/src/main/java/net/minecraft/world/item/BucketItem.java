// Stand-in for net.minecraft.world.item.BucketItem, which can't be had here.
package net.minecraft.world.item;

public class BucketItem {
}
