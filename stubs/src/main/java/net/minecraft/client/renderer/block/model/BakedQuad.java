// Stand-in for net.minecraft.client.renderer.block.model.BakedQuad, which can't be had here.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
