// Stand-in for net.minecraft.client.renderer.GameRenderer, which can't be had here.
package net.minecraft.client.renderer;

public class GameRenderer {
}
