// Stand-in for net.minecraft.nbt.NbtAccounter, which can't be had here.
package net.minecraft.nbt;

public class NbtAccounter {
}
