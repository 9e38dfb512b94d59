// Stand-in for net.minecraft.client.renderer.DimensionSpecialEffects, which can't be had here.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
}
