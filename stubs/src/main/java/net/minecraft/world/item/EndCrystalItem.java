// Stand-in for net.minecraft.world.item.EndCrystalItem, which can't be had here.
package net.minecraft.world.item;

public class EndCrystalItem {
}
