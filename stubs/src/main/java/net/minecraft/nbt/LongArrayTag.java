// Stand-in for net.minecraft.nbt.LongArrayTag, which can't be had here.
package net.minecraft.nbt;

public class LongArrayTag {
}
