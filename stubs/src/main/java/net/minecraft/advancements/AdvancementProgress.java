// Stand-in for net.minecraft.advancements.AdvancementProgress, which can't be had here.
package net.minecraft.advancements;

public class AdvancementProgress {
}
