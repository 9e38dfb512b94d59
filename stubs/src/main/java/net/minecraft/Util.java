// Stand-in for net.minecraft.Util, which can't be had here.
package net.minecraft;

public class Util {
}
