// Stand-in for net.minecraft.advancements.DisplayInfo, which can't be had here.
package net.minecraft.advancements;

public class DisplayInfo {
}
