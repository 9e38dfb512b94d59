// Stand-in for net.minecraft.client.renderer.entity.layers.ItemInHandLayer, which can't be had here.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer<T, U> {
}
