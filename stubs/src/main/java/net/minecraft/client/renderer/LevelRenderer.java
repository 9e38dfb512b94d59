// Stand-in for net.minecraft.client.renderer.LevelRenderer, which can't be had here.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
