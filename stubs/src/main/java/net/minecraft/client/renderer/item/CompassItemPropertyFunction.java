// Stand-in for net.minecraft.client.renderer.item.CompassItemPropertyFunction, which can't be had here.
package net.minecraft.client.renderer.item;

public class CompassItemPropertyFunction {
}
