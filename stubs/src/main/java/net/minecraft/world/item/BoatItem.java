// Stand-in for net.minecraft.world.item.BoatItem, which can't be had here.
package net.minecraft.world.item;

public class BoatItem {
}
