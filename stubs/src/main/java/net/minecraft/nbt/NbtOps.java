// Stand-in for net.minecraft.nbt.NbtOps, which can't be had here.
package net.minecraft.nbt;

public class NbtOps {
}
