// Stand-in for net.minecraft.util.SmoothDouble, which can't be had here.
package net.minecraft.util;

public class SmoothDouble {
}
