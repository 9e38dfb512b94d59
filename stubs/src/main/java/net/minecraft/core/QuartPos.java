// Stand-in for net.minecraft.core.QuartPos, which can't be had here.
package net.minecraft.core;

public class QuartPos {
}
