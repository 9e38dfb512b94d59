// Stand-in for net.minecraft.core.GlobalPos, which can't be had here.
package net.minecraft.core;

public class GlobalPos {
}
