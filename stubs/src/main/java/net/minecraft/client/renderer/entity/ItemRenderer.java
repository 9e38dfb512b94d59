// Stand-in for net.minecraft.client.renderer.entity.ItemRenderer, which can't be had here.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}
