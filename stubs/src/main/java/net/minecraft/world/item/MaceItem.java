// Stand-in for net.minecraft.world.item.MaceItem, which can't be had here.
package net.minecraft.world.item;

public class MaceItem {
}
