// Stand-in for net.minecraft.world.level.ItemLike, which can't be had here.
package net.minecraft.world.level;

public class ItemLike {
}
