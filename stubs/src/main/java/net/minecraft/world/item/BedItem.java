// Stand-in for net.minecraft.world.item.BedItem, which can't be had here.
package net.minecraft.world.item;

public class BedItem {
}
