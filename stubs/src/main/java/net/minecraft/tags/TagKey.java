// Stand-in for net.minecraft.tags.TagKey, which can't be had here.
package net.minecraft.tags;

public class TagKey<T> {
}
