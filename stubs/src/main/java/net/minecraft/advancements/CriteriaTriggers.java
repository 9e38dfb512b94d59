// Stand-in for net.minecraft.advancements.CriteriaTriggers, which can't be had here.
package net.minecraft.advancements;

public class CriteriaTriggers {
}
