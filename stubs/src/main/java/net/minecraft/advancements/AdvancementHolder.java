// Stand-in for net.minecraft.advancements.AdvancementHolder, which can't be had here.
package net.minecraft.advancements;

public class AdvancementHolder {
}
