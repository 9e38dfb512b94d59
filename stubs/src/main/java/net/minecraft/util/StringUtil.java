// Stand-in for net.minecraft.util.StringUtil, which can't be had here.
package net.minecraft.util;

public class StringUtil {
}
