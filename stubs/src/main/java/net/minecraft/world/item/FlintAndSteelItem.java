// Stand-in for net.minecraft.world.item.FlintAndSteelItem, which can't be had here.
package net.minecraft.world.item;

public class FlintAndSteelItem {
}
