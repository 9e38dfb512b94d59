// Stand-in for net.minecraft.world.item.TridentItem, which can't be had here.
package net.minecraft.world.item;

public class TridentItem {
}
