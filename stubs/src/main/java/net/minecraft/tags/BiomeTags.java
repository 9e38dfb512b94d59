// Stand-in for net.minecraft.tags.BiomeTags, which can't be had here.
package net.minecraft.tags;

public class BiomeTags {
}
