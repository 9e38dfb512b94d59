// Stand-in for net.minecraft.resources.ResourceLocation, which can't be had here.
package net.minecraft.resources;

public class ResourceLocation {
}
