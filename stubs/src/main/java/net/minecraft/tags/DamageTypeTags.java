// Stand-in for net.minecraft.tags.DamageTypeTags, which can't be had here.
package net.minecraft.tags;

public class DamageTypeTags {
}
