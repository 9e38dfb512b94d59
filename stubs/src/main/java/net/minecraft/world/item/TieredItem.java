// Stand-in for net.minecraft.world.item.TieredItem, which can't be had here.
package net.minecraft.world.item;

public class TieredItem {
}
