// Stand-in for net.minecraft.tags.ItemTags, which can't be had here.
package net.minecraft.tags;

public class ItemTags {
}
