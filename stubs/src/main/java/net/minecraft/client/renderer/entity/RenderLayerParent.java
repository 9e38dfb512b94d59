// Stand-in for net.minecraft.client.renderer.entity.RenderLayerParent, which can't be had here.
package net.minecraft.client.renderer.entity;

public class RenderLayerParent<T, U> {
}
