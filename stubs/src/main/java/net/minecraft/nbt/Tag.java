// Stand-in for net.minecraft.nbt.Tag, which can't be had here.
package net.minecraft.nbt;

public class Tag {
}
