// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture, which can't be had here.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
