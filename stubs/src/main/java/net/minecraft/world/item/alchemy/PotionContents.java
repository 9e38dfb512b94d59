// Stand-in for net.minecraft.world.item.alchemy.PotionContents, which can't be had here.
package net.minecraft.world.item.alchemy;

public class PotionContents {
}
