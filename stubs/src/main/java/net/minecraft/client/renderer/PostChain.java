// Stand-in for net.minecraft.client.renderer.PostChain, which can't be had here.
package net.minecraft.client.renderer;

public class PostChain {
}
