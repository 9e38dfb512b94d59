// Stand-in for net.minecraft.world.inventory.ClickType, which can't be had here.
package net.minecraft.world.inventory;

public class ClickType {
}
