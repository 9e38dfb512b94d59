// Stand-in for net.minecraft.util.Mth, which can't be had here.
package net.minecraft.util;

public class Mth {
}
