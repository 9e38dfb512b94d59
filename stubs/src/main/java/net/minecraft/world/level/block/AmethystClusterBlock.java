// Stand-in for net.minecraft.world.level.block.AmethystClusterBlock, which can't be had here.
package net.minecraft.world.level.block;

public class AmethystClusterBlock {
}
