// Stand-in for net.minecraft.world.item.UseAnim, which can't be had here.
package net.minecraft.world.item;

public class UseAnim {
}
