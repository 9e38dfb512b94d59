// Stand-in for net.minecraft.world.item.BoneMealItem, which can't be had here.
package net.minecraft.world.item;

public class BoneMealItem {
}
