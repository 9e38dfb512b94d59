// Stand-in for net.minecraft.nbt.NbtIo, which can't be had here.
package net.minecraft.nbt;

public class NbtIo {
}
