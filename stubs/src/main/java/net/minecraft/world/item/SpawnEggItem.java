// Stand-in for net.minecraft.world.item.SpawnEggItem, which can't be had here.
package net.minecraft.world.item;

public class SpawnEggItem {
}
