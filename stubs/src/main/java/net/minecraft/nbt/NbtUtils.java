// Stand-in for net.minecraft.nbt.NbtUtils, which can't be had here.
package net.minecraft.nbt;

public class NbtUtils {
}
