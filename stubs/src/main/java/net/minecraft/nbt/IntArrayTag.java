// Stand-in for net.minecraft.nbt.IntArrayTag, which can't be had here.
package net.minecraft.nbt;

public class IntArrayTag {
}
