// Stand-in for net.minecraft.world.inventory.DataSlot, which can't be had here.
package net.minecraft.world.inventory;

public class DataSlot {
}
