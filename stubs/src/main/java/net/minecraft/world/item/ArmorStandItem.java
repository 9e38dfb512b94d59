// Stand-in for net.minecraft.world.item.ArmorStandItem, which can't be had here.
package net.minecraft.world.item;

public class ArmorStandItem {
}
