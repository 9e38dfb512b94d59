// Stand-in for net.minecraft.world.inventory.Slot, which can't be had here.
package net.minecraft.world.inventory;

public class Slot {
}
