// Stand-in for net.minecraft.world.item.FireChargeItem, which can't be had here.
package net.minecraft.world.item;

public class FireChargeItem {
}
