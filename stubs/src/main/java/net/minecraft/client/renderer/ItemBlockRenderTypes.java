// Stand-in for net.minecraft.client.renderer.ItemBlockRenderTypes, which can't be had here.
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
}
