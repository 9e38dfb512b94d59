// Stand-in for net.minecraft.client.renderer.BiomeColors, which can't be had here.
package net.minecraft.client.renderer;

public class BiomeColors {
}
