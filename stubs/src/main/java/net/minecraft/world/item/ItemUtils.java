// Stand-in for net.minecraft.world.item.ItemUtils, which can't be had here.
package net.minecraft.world.item;

public class ItemUtils {
}
