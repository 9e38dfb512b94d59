// Stand-in for net.minecraft.world.item.DiggerItem, which can't be had here.
package net.minecraft.world.item;

public class DiggerItem {
}
