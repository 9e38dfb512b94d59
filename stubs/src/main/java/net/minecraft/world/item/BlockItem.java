// Stand-in for net.minecraft.world.item.BlockItem, which can't be had here.
package net.minecraft.world.item;

public class BlockItem {
}
