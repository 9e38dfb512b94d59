// Stand-in for net.minecraft.client.renderer.entity.layers.CustomHeadLayer, which can't be had here.
package net.minecraft.client.renderer.entity.layers;

public class CustomHeadLayer {
}
