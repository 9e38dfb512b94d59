// Stand-in for net.minecraft.client.renderer.LightTexture, which can't be had here.
package net.minecraft.client.renderer;

public class LightTexture {
}
