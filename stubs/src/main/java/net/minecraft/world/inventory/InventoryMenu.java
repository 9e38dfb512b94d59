// Stand-in for net.minecraft.world.inventory.InventoryMenu, which can't be had here.
package net.minecraft.world.inventory;

public class InventoryMenu {
}
