// Stand-in for net.minecraft.core.UUIDUtil, which can't be had here.
package net.minecraft.core;

public class UUIDUtil {
}
