// Stand-in for net.minecraft.tags.EntityTypeTags, which can't be had here.
package net.minecraft.tags;

public class EntityTypeTags {
}
