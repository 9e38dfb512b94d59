// Stand-in for net.minecraft.resources.ResourceKey, which can't be had here.
package net.minecraft.resources;

public class ResourceKey<T> {
}
