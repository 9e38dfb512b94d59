// Stand-in for net.minecraft.client.renderer.entity.layers.RenderLayer, which can't be had here.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T, U> {
}
