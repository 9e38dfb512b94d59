// Stand-in for net.minecraft.world.item.MinecartItem, which can't be had here.
package net.minecraft.world.item;

public class MinecartItem {
}
