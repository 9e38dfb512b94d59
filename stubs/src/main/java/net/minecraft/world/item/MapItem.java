// Stand-in for net.minecraft.world.item.MapItem, which can't be had here.
package net.minecraft.world.item;

public class MapItem {
}
