// Stand-in for net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen, which can't be had here.
package net.minecraft.client.gui.screens.inventory;

public class EffectRenderingInventoryScreen<T> {
}
