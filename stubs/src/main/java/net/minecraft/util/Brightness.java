// Stand-in for net.minecraft.util.Brightness, which can't be had here.
package net.minecraft.util;

public class Brightness {
}
