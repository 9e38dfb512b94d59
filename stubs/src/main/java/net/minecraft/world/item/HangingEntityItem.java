// Stand-in for net.minecraft.world.item.HangingEntityItem, which can't be had here.
package net.minecraft.world.item;

public class HangingEntityItem {
}
