// Stand-in for net.minecraft.core.SectionPos, which can't be had here.
package net.minecraft.core;

public class SectionPos {
}
