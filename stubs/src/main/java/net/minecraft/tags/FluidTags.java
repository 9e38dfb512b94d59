// Stand-in for net.minecraft.tags.FluidTags, which can't be had here.
package net.minecraft.tags;

public class FluidTags {
}
