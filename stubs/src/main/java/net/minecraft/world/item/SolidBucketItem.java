// Stand-in for net.minecraft.world.item.SolidBucketItem, which can't be had here.
package net.minecraft.world.item;

public class SolidBucketItem {
}
